package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Last-resort survival primitive for mobs standing in lava: places
 * cobblestone at the mob's feet and lifts the mob onto it.
 */
public final class LavaPillarPrimitive implements EscapePrimitive {
    /**
     * Cobblestone is never removed: nothing here tracks or destroys it.
     */
    @Override public String name() { return "lava-pillar"; }

    @Override
    public boolean canApply(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob)) return false;
        BlockPos feet = entity.blockPosition();
        Level level = entity.level();
        // Require lava fluid and a lava block in the feet cell.
        if (!level.getFluidState(feet).is(FluidTags.LAVA)) return false;
        BlockState feetState = level.getBlockState(feet);
        if (!feetState.is(Blocks.LAVA)) return false;
        return true;
    }

    @Override
    public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob mob)) return false;
        Level level = mob.level();
        // Only the server level is changed.
        if (!(level instanceof ServerLevel)) return false;

        BlockPos feet = mob.blockPosition();
        BlockPos head = feet.above();
        BlockPos aboveHead = head.above();

        // Don't build when the mob stands on cobblestone next to walkable
        // ground; let it walk out instead.
        if (hasAdjacentEscapeLedge(level, feet)) {
            // Cobblestone below (for example, from an earlier pillar) plus open ground next to it
            // means the mob can walk out. Stacking another block would only raise it.
            return false;
        }

        BlockState headSt = level.getBlockState(head);
        BlockState aboveHeadSt = level.getBlockState(aboveHead);
        // Open means air or no collision shape, the same rule JumpAssistPrimitive uses.
        boolean headPassable = headSt.isAir() || headSt.getCollisionShape(level, head).isEmpty();
        boolean aboveHeadPassable = aboveHeadSt.isAir() || aboveHeadSt.getCollisionShape(level, aboveHead).isEmpty();
        if (!headPassable || !aboveHeadPassable) return false;

        // Belt-and-suspenders: even last-resort mechanisms respect protection zones.
        if (ctx.protection() != null && ctx.protection().isProtected(level, feet)) return false;

        mob.getNavigation().stop();
        // Replaces the lava at the feet; the mob then stands one block higher.
        level.setBlockAndUpdate(feet, Blocks.COBBLESTONE.defaultBlockState());
        mob.moveTo(feet.getX() + 0.5, feet.getY() + 1, feet.getZ() + 0.5);
        mob.setDeltaMovement(0, 0, 0);
        if (Freedom.shouldLogAction("LavaPillar", mob)) {
            Freedom.logPrimitiveAction("LavaPillar", mob, "cobble at ("
                + feet.getX() + "," + feet.getY() + "," + feet.getZ() + ")");
        }
        return true;
    }

    /**
     * Returns true if there is cobblestone directly below the feet and at
     * least one horizontal neighbour is walkable open ground.
     */
    private static boolean hasAdjacentEscapeLedge(Level level, BlockPos feet) {
        if (!level.getBlockState(feet.below()).is(Blocks.COBBLESTONE)) {
            return false;
        }
        // Checks only the four cardinal neighbours; diagonals are never considered.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (isWalkableGround(level, feet.relative(d))) {
                return true;
            }
        }
        return false;
    }

    /** Open two-tall cell without lava, standing on a floor with a sturdy top face. */
    private static boolean isWalkableGround(Level level, BlockPos pos) {
        BlockState feetSt = level.getBlockState(pos);
        BlockState headSt = level.getBlockState(pos.above());
        BlockState groundSt = level.getBlockState(pos.below());

        // Lava has no collision shape, but walking into it is no escape from it.
        boolean feetOpen = (feetSt.isAir() || feetSt.getCollisionShape(level, pos).isEmpty())
                && !feetSt.getFluidState().is(FluidTags.LAVA);
        boolean headOpen = headSt.isAir() || headSt.getCollisionShape(level, pos.above()).isEmpty();

        // The ground's top face must be sturdy to stand on
        boolean groundSturdy = groundSt.isFaceSturdy(level, pos.below(), Direction.UP);
        return feetOpen && headOpen && groundSturdy;
    }
}
