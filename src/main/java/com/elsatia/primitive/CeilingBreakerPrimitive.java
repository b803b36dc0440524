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
 * Escape primitive that breaks a single thin solid block above the mob's
 * head. Targets only one-block ceilings: open at {@code feet + 1},
 * solid at {@code feet + 2}, open at {@code feet + 3}.
 *
 * <ul>
 *   <li>{@code canApply} -- requires a Mob with a thin solid ceiling.</li>
 *   <li>{@code tryEscape} -- checks protection, block entity and hardness,
 *       swings the mob's arm, and calls {@link Level#destroyBlock} with
 *       {@code dropItems=true}.</li>
 *   <li>{@code isDestructive=true}.</li>
 * </ul>
 *
 * <p>Safety gates applied to the ceiling block ({@code feet + 2}):
 * <ol>
 *   <li>No veto from the context's protection check.</li>
 *   <li>Not {@link BlockState#hasBlockEntity}
 *       (chest/spawner/furnace/etc.).</li>
 *   <li>Vanilla {@code getDestroySpeed} not negative (unbreakable) and
 *       not above the 3.0 hardness ceiling.</li>
 * </ol>
 *
 * <p>If {@link Level#destroyBlock} returns false, the primitive reports failure.
 */
public final class CeilingBreakerPrimitive implements EscapePrimitive {

    /** Hardness ceiling. Blocks above this stay. */
    public static final float DEFAULT_HARDNESS_CEILING = 3.0F;

    @Override
    public String name() {
        return "ceiling-breaker";
    }

    @Override
    public boolean isDestructive() {
        return true;
    }

    @Override
    public boolean canApply(LivingEntity entity, EscapeContext ctx) {
        // Entities that are not a Mob never qualify.
        if (!(entity instanceof Mob mob)) return false;
        // Only the geometry is checked here. Protection, block entity and hardness are checked in
        // tryEscape, so canApply returning true does not guarantee success.
        return hasBreakableThinCeiling(mob);
    }

    @Override
    public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob mob)) return false;
        // On a client level this returns false, so the world is only changed on the server.
        Level level = mob.level();
        if (!(level instanceof ServerLevel sl)) return false;
        // This is feet + 2, the same voxel that hasBreakableThinCeiling treats as the ceiling.
        BlockPos aboveHead = mob.blockPosition().above().above();

        // Re-check protection at the time of action.
        if (ctx.protection() != null && ctx.protection().isProtected(level, aboveHead)) {
            return false;
        }

        // The open/solid/open shape is not re-checked here, only protection, block entity and
        // hardness.
        BlockState aboveHeadState = sl.getBlockState(aboveHead);
        // BlockEntity guard.
        if (aboveHeadState.hasBlockEntity()) return false;

        float hardness = aboveHeadState.getDestroySpeed(sl, aboveHead);
        // Negative destroy speed marks an unbreakable block. A hardness of exactly 3.0 is still
        // allowed.
        if (hardness < 0 || hardness > DEFAULT_HARDNESS_CEILING) return false;

        // The arm swings before destroyBlock, so a failed destroy still shows the swing.
        mob.swing(Freedom.swingHand(mob));
        // Loot is always dropped here.
        boolean broke = sl.destroyBlock(aboveHead, true, mob);
        if (!broke) return false;

        // Rate-limited per-mob action log.
        if (Freedom.shouldLogAction("CeilingBreaker", mob)) {
            Freedom.logPrimitiveAction("CeilingBreaker", mob,
                "broke (" + aboveHead.getX() + "," + aboveHead.getY() + "," + aboveHead.getZ() + ")");
        }
        return true;
    }

    /**
     * Pre-check for {@link #canApply}. Inspects the three voxels above
     * the mob's feet: open at +1, solid at +2, open at +3. This implements
     * "thin solid ceiling above the head" -- one block of solid with
     * one block of clearance above and one block of clearance below.
     */
    private static boolean hasBreakableThinCeiling(Mob mob) {
        Level level = mob.level();
        BlockPos head = mob.blockPosition().above();               // +1
        BlockPos aboveHead = head.above();                          // +2
        BlockPos aboveCeiling = aboveHead.above();                  // +3

        BlockState headSt = level.getBlockState(head);
        BlockState aboveHeadSt = level.getBlockState(aboveHead);
        BlockState aboveCeilingSt = level.getBlockState(aboveCeiling);

        // Air or an empty collision shape both count as open, so non-colliding blocks do not block
        // the pattern.
        boolean headOpen = headSt.isAir() || headSt.getCollisionShape(level, head).isEmpty();
        // A ceiling must be non-air and have a non-empty collision shape.
        boolean ceilingSolid = !aboveHeadSt.isAir()
            && !aboveHeadSt.getCollisionShape(level, aboveHead).isEmpty();
        boolean ceilingIsThin = aboveCeilingSt.isAir()
            || aboveCeilingSt.getCollisionShape(level, aboveCeiling).isEmpty();

        return headOpen && ceilingSolid && ceilingIsThin;
    }
}
