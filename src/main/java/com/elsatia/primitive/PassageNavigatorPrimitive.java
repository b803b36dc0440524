/*
 * Sends a mob walking to the patrol target in its escape context, using its own path navigation,
 * without changing any block. canApply admits only mobs whose context has a patrol target and a
 * source that is null or "Defender", and whose horizontal Manhattan distance to the target lies
 * from 2 to 96. gateFailureReason repeats those checks and names the first one that fails.
 * tryEscape then submits the path.
 */
package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class PassageNavigatorPrimitive implements EscapePrimitive {

    public static final int MIN_HORIZONTAL_DISTANCE = 2;
    public static final int MAX_HORIZONTAL_DISTANCE = 96;
    private static final double PATHFIND_SPEED = 0.9;

    @Override public String name() { return "passage-navigator"; }

    @Override
    public boolean canApply(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob)) {
            return false;
        }
        if (!isContextEligible(ctx)) {
            return false;
        }
        // Example: feet at (0,64,0) and target at (3,70,−4) give 3+4=7, which is in range; the Y
        // difference is ignored.
        return isManhattanInRange(entity.blockPosition(), ctx.patrolTarget());
    }

    @Override
    public String gateFailureReason(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob)) {
            return null;
        }
        if (ctx.patrolTarget() == null) {
            return "noPatrolTarget";
        }
        String src = ctx.source();
        // A null source passes; only a named source other than "Defender" is refused.
        if (src != null && !"Defender".equals(src)) {
            return "notDefenderSource";
        }
        BlockPos feet = entity.blockPosition();
        BlockPos pt = ctx.patrolTarget();
        int manhattan = Math.abs(pt.getX() - feet.getX()) + Math.abs(pt.getZ() - feet.getZ());
        if (manhattan < MIN_HORIZONTAL_DISTANCE) {
            return "tooClose=" + manhattan;
        }
        if (manhattan > MAX_HORIZONTAL_DISTANCE) {
            return "tooFar=" + manhattan;
        }
        return null;
    }

    /**
     * Package-private and static, so the context gate can be checked without an entity; a null
     * context fails instead of throwing.
     */
    static boolean isContextEligible(EscapeContext ctx) {
        if (ctx == null) {
            return false;
        }
        if (ctx.patrolTarget() == null) {
            return false;
        }
        String src = ctx.source();
        if (src != null && !"Defender".equals(src)) {
            return false;
        }
        return true;
    }

    static boolean isManhattanInRange(BlockPos feet, BlockPos patrolTarget) {
        if (feet == null || patrolTarget == null) {
            return false;
        }
        int dx = patrolTarget.getX() - feet.getX();
        int dz = patrolTarget.getZ() - feet.getZ();
        int manhattan = Math.abs(dx) + Math.abs(dz);
        if (manhattan < MIN_HORIZONTAL_DISTANCE) {
            return false;
        }
        if (manhattan > MAX_HORIZONTAL_DISTANCE) {
            return false;
        }
        return true;
    }

    @Override
    public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob mob)) {
            return false;
        }
        // Source and distance are not checked again here, so callers rely on canApply having
        // passed.
        BlockPos pt = ctx.patrolTarget();
        if (pt == null) {
            return false;
        }
        
        // Vanilla LivingEntity doesn't have navigation, but Mob does.
        mob.getNavigation().stop();
        // Aims at the centre of the target block's column at its Y. moveTo reports whether a path
        // was started, and that becomes the result.
        boolean submitted = mob.getNavigation().moveTo(pt.getX() + 0.5, pt.getY(), pt.getZ() + 0.5, PATHFIND_SPEED);

        if (submitted) {
            if (Freedom.shouldLogAction("PassageNavigator", mob)) {
                Freedom.logPrimitiveAction("PassageNavigator", mob,
                    "patrolTarget=(" + pt.getX() + "," + pt.getY() + "," + pt.getZ() + ")");
            }
            return true;
        }
        // No path could be made, so the escape counts as not taken and nothing is logged.
        return false;
    }
}
