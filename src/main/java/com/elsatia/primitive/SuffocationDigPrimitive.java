package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The SUFFOCATION_DIG stuck-resolver primitive: the mob has a solid block at head height (or the
 * cell above it). Break the head blocker (or the block above, when the head cell is clear) if it's
 * diggable (not a BlockEntity, hardness in budget), then LIFT the mob one block.
 */
public final class SuffocationDigPrimitive implements EscapePrimitive {

    /** Hardness ceiling for the dug block; harder or unbreakable blocks are refused. */
    public static final float DEFAULT_HARDNESS_CEILING = 3.0F;

    @Override
    public String name() {
        return "suffocation-dig";
    }

    @Override
    public boolean isDestructive() {
        return true;
    }

    @Override
    public boolean canApply(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob)) return false;
        Level level = entity.level();
        // blockPosition() is the feet cell, so head is feet+1 and head.above() is feet+2.
        BlockPos head = entity.blockPosition().above();
        // Fires when either of the two "above-feet" cells (head or feet+2) has a solid collision shape.
        return isSolid(level, head) || isSolid(level, head.above());
    }

    @Override
    public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob mob)) return false;
        Level level = mob.level();
        if (!(level instanceof ServerLevel sl)) return false;
        BlockPos feet = mob.blockPosition();
        BlockPos head = feet.above();
        BlockPos aboveHead = head.above();
        // Pick the BLOCKER cell — feet+1 if SOLID, else feet+2.
        BlockPos toDig;
        if (isSolid(level, head)) toDig = head;
        else if (isSolid(level, aboveHead)) toDig = aboveHead;
        else return false; // no blocker at head or feet+2
        // Protection is checked before the state is read, so a protected blocker is refused
        // whatever it is.
        if (ctx.protection() != null && ctx.protection().isProtected(level, toDig)) return false;
        BlockState toDigState = sl.getBlockState(toDig);
        if (toDigState.hasBlockEntity()) return false;
        float hardness = toDigState.getDestroySpeed(sl, toDig);
        // A negative destroy speed marks an unbreakable block. The ceiling is inclusive, so
        // hardness 3.0 still digs.
        if (hardness < 0 || hardness > DEFAULT_HARDNESS_CEILING) return false;
        mob.swing(Freedom.swingHand(mob));
        // The block drops its items and the mob is passed as the breaker. On a false return
        // nothing was removed and the mob is not moved.
        boolean broke = sl.destroyBlock(toDig, true, mob);
        if (!broke) return false;
        // Lift the mob one block; one block is dug per activation.
        mob.getNavigation().stop();
        // The mob is lifted one whole block from its feet cell and centred on X/Z, whichever cell
        // was dug. For example, feet (10,64,-3) moves to (10.5,65,-2.5).
        mob.moveTo(feet.getX() + 0.5, feet.getY() + 1, feet.getZ() + 0.5);
        // Velocity is cleared so earlier motion doesn't carry the mob off the lifted spot.
        mob.setDeltaMovement(0, 0, 0);
        if (Freedom.shouldLogAction("SuffocationDig", mob)) {
            Freedom.logPrimitiveAction("SuffocationDig", mob,
                    "dug (" + toDig.getX() + "," + toDig.getY() + "," + toDig.getZ() + ") lifted to Y=" + (feet.getY() + 1));
        }
        return true;
    }

    private static boolean isSolid(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        // Blocks without a collision shape, such as plants, never count as blockers.
        return !st.isAir() && !st.getCollisionShape(level, pos).isEmpty();
    }
}
