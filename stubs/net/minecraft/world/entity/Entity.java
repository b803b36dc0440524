// Stand-in of the game's net.minecraft.world.entity.Entity: position, yaw, box, velocity, tags and
// identity. There is no physics: an entity moves only when code moves it.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Set<String> getTags() {
        return tags;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /** The horizontal facing nearest to the yaw. */
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public AABB getBoundingBox() {
        double half = type.getWidth() / 2;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + type.getEyeHeight(), z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        this.deltaMovement = new Vec3(dx, dy, dz);
    }

    /**
     * Does nothing in this stub; the game sets the fall distance back to zero, which this stub
     * does not keep.
     */
    public void resetFallDistance() {
    }

    /**
     * The flag is dropped here; the game stores it so that gravity stops pulling the entity.
     */
    public void setNoGravity(boolean noGravity) {
    }

    /**
     * Worked out from the blocks on every call; the game returns a flag it updates once per tick.
     */
    public boolean isInWater() {
        return touchesFluid(FluidTags.WATER);
    }

    public boolean isInLava() {
        return touchesFluid(FluidTags.LAVA);
    }

    /** Fire is not modelled. */
    public boolean isOnFire() {
        return false;
    }

    /** True when a fluid of the tag in a cell the box touches rises above the box's bottom. */
    private boolean touchesFluid(TagKey<Fluid> tag) {
        AABB box = getBoundingBox().deflate(0.001);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int bx = (int) Math.floor(box.minX); bx < Math.ceil(box.maxX); bx++) {
            for (int by = (int) Math.floor(box.minY); by < Math.ceil(box.maxY); by++) {
                for (int bz = (int) Math.floor(box.minZ); bz < Math.ceil(box.maxZ); bz++) {
                    FluidState fs = level.getFluidState(p.set(bx, by, bz));
                    if (fs.is(tag) && by + fs.getOwnHeight() >= box.minY) return true;
                }
            }
        }
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    /**
     * Only marks the entity; the level drops it when it next lists its entities, whereas the game
     * removes it from the level at once.
     */
    public void discard() {
        this.removed = true;
    }
}
