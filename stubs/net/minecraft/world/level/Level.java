// Stand-in of the game's net.minecraft.world.level.Level: a map of block states (an unset cell is
// air) between build heights -64 and 320, a game clock, scheduled block ticks and the entities in
// it. Nothing moves, flows or falls unless code makes it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("minecraft:overworld");
    public static final ResourceKey<Level> NETHER = ResourceKey.create("minecraft:the_nether");

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private long gameTime;

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    @Override
    public boolean isLoaded(BlockPos pos) {
        return pos.getY() >= getMinBuildHeight() && pos.getY() < getMaxBuildHeight();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Sets a cell and calls the placed block's placement hook. Returns false outside the build
     * heights or when the cell already holds that state. The flags are not modelled.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isLoaded(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock eb) blockEntities.put(key, eb.newBlockEntity(key, state));
        state.onPlace(this, key, old, false);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /**
     * Breaks a block, leaving air or the fluid it held. With drops, the block's item appears as an
     * item entity at the cell's centre. Returns false for air, or when the cell does not change (a
     * fluid block, which leaves itself).
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) {
            Item item = state.dropItem();
            if (item != null) {
                addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item)));
            }
        }
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Schedules a block tick; a tick already pending for that block at that cell is kept. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        for (ScheduledTick t : scheduledTicks) {
            if (t.pos().equals(pos) && t.block() == block) return;
        }
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** Advances the clock one tick and runs the block ticks now due whose block is still there. */
    protected void advanceTime() {
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> t.due() <= gameTime && due.add(t));
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick((ServerLevel) this, t.pos(), random);
        }
    }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** The entities still in this level, oldest first. */
    protected List<Entity> entities() {
        entities.removeIf(e -> !e.isAlive());
        return List.copyOf(entities);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) out.add(type.cast(e));
        }
        return out;
    }

    /** True when no block's collision box in the cells the box touches overlaps it. */
    public boolean noCollision(Entity entity, AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    p.set(x, y, z);
                    VoxelShape shape = getBlockState(p).getCollisionShape(this, p);
                    if (!shape.isEmpty() && shape.bounds().move(x, y, z).intersects(box)) return false;
                }
            }
        }
        return true;
    }
}
