/*
 * Lifts a mob stuck below a two-block wall by putting a climb scaffold in the cell at its feet and
 * standing the mob on top, then watches each placement until it can be judged and removed.
 * canApply and gateFailureReason run the same checks in the same order: one gives a yes/no answer,
 * the other names the first check that fails. tryEscape places the block and records it in a
 * static map keyed by mob UUID. serverTick must run once per server tick; it walks that map,
 * removes scaffolds whose mob is gone or has stayed off them long enough, and logs an outcome.
 */
package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;
import com.elsatia.block.ClimbScaffoldBlock;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Places a temporary climb scaffold under a mob facing a two-block-tall wall
 * so it can get over, and tracks the placement until the session ends.
 */
public final class JumpAssistPrimitive implements EscapePrimitive {

    /**
     * A mob must be off its scaffold for this many consecutive ticks before the session is judged
     * and the block removed.
     */
    public static final int GRACE_TICKS = 20;
    /**
     * Counted from the placement tick, not from when the chunk unloaded, so it caps a whole
     * session whose chunk is unloaded.
     */
    public static final long HARD_TIMEOUT_TICKS = 24000L;
    /**
     * The target must sit exactly this many blocks above the mob's feet cell, which is the height
     * of the wall being climbed.
     */
    public static final int REQUIRED_Y_DELTA = 2;

    /**
     * offTicks counts consecutive ticks the mob has spent off the scaffold and goes back to 0
     * whenever it stands on it again.
     */
    private record PlacementRecord(ResourceKey<Level> dim, BlockPos pos, long placedTick, int offTicks) {}

    /**
     * Static, so it is shared by every instance and every dimension, and each mob can have at most
     * one placement. The ConcurrentHashMap lets serverTick remove and replace entries through its
     * iterator while tryEscape adds new ones.
     */
    private static final Map<UUID, PlacementRecord> PLACEMENTS = new ConcurrentHashMap<>();

    @Override public String name() { return "jump-assist"; }

    @Override
    public boolean canApply(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob)) return false;
        if (ctx.targetPos() == null) return false;
        // A mob already tracked gets no second scaffold until serverTick drops its entry.
        if (PLACEMENTS.containsKey(entity.getUUID())) return false;

        Level level = entity.level();
        BlockPos feet = entity.blockPosition();
        // Refuse when more than 2 cardinals are solid — that's an enclosure,
        // not a single-wall pit.
        if (ClimbAssistPrimitive.solidCardinalCount(level, feet) > 2) return false;
        // Feet cell must be passable.
        if (!isPassable(level, feet)) return false;
        // Fluid in any block other than a water or lava block means a waterlogged block, and the
        // mob is refused.
        BlockState feetState = level.getBlockState(feet);
        if (!feetState.getFluidState().isEmpty()
            && !feetState.is(Blocks.WATER)
            && !feetState.is(Blocks.LAVA)) return false;

        BlockPos target = ctx.targetPos();
        int deltaY = target.getY() - feet.getY();
        if (deltaY != REQUIRED_Y_DELTA) return false; // only exactly two-block climbs are handled here.

        int dx = target.getX() - feet.getX();
        int dz = target.getZ() - feet.getZ();
        if (dx == 0 && dz == 0) return false; // direction undefined.
        Direction dir = ClimbAssistPrimitive.pickDirection(dx, dz);

        // Wall = two solid blocks at dir at slot 0 AND slot 1 (the wall has
        // height 2). Clearance = two passable blocks at dir+above(2) AND
        // dir+above(3) (the wall-top + 1 above).
        if (!isTwoBlockWall(level, feet, dir)) return false;

        // Example: feet at y=64 with wall cells at y=64 and y=65 gives wallTop at y=66 beside the
        // mob. That cell and the one above it must be open for the mob to stand there.
        BlockPos wallTop = feet.relative(dir).above(2);
        if (!isPassable(level, wallTop)) return false;
        if (!isPassable(level, wallTop.above())) return false;
        return true;
    }

    @Override
    public String gateFailureReason(LivingEntity entity, EscapeContext ctx) {
        // A non-Mob yields null, the same value as a pass, because this primitive never applies to
        // such entities.
        if (!(entity instanceof Mob)) return null;
        if (ctx.targetPos() == null) return "noTargetPos";
        if (PLACEMENTS.containsKey(entity.getUUID())) return "alreadyPlaced";

        Level level = entity.level();
        BlockPos feet = entity.blockPosition();
        int cardinals = ClimbAssistPrimitive.solidCardinalCount(level, feet);
        if (cardinals > 2) return "cardinals=" + cardinals + "/4(fullPit)";
        if (!isPassable(level, feet)) return "feetOccupied";
        BlockState feetState = level.getBlockState(feet);
        if (!feetState.getFluidState().isEmpty()
            && !feetState.is(Blocks.WATER)
            && !feetState.is(Blocks.LAVA)) return "waterloggedHost";
        BlockPos target = ctx.targetPos();
        int deltaY = target.getY() - feet.getY();
        // For example, a target at y=65 with feet at y=64 returns "yDelta=1(!=2)".
        if (deltaY != REQUIRED_Y_DELTA) return "yDelta=" + deltaY + "(!=2)";
        int dx = target.getX() - feet.getX();
        int dz = target.getZ() - feet.getZ();
        if (dx == 0 && dz == 0) return "targetDirectlyAbove";
        Direction dir = ClimbAssistPrimitive.pickDirection(dx, dz);
        if (!isTwoBlockWall(level, feet, dir)) return "noTwoBlockWall";
        BlockPos wallTop = feet.relative(dir).above(2);
        if (!isPassable(level, wallTop) || !isPassable(level, wallTop.above())) return "wallTopBlocked";
        return null;
    }

    private static boolean isTwoBlockWall(Level level, BlockPos feet, Direction dir) {
        BlockPos side = feet.relative(dir);
        return isSolid(level, side) && isSolid(level, side.above());
    }

    /**
     * isSolid and isPassable are exact opposites: a block counts as solid only when it is not air
     * and has a non-empty collision shape.
     */
    private static boolean isSolid(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        return !st.isAir() && !st.getCollisionShape(level, pos).isEmpty();
    }

    private static boolean isPassable(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        return st.isAir() || st.getCollisionShape(level, pos).isEmpty();
    }

    @Override
    public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob mob)) return false;
        if (PLACEMENTS.containsKey(mob.getUUID())) return false;
        if (ctx.targetPos() == null) return false;
        Level level = mob.level();
        if (!(level instanceof ServerLevel sLevel)) return false;

        BlockPos feet = mob.blockPosition();
        // The mob is moved up one cell onto the scaffold, so the cell above its head must be open
        // too.
        BlockPos head = feet.above();
        BlockPos aboveHead = head.above();
        if (!isPassable(level, head)) return false;
        if (!isPassable(level, aboveHead)) return false;
        // Protection gate: never place into a protected position.
        if (ctx.protection() != null && ctx.protection().isProtected(level, feet)) return false;
        // Refuse if the stand cell is waterlogged.
        BlockState feetState = level.getBlockState(feet);
        if (!feetState.getFluidState().isEmpty() && !feetState.is(Blocks.WATER) && !feetState.is(Blocks.LAVA)) return false;

        // Stopping the path first keeps the navigator from pulling the mob off the new block.
        mob.getNavigation().stop();
        // Replaces whatever is in the feet cell, including water or lava, with the scaffold.
        level.setBlockAndUpdate(feet, ClimbScaffoldBlock.placementState());
        // Centres the mob on top of the placed block, one block above its old feet, and the next
        // line clears its momentum.
        mob.moveTo(feet.getX() + 0.5, feet.getY() + 1, feet.getZ() + 0.5);
        mob.setDeltaMovement(0, 0, 0);

        long nowTick = sLevel.getGameTime();
        // Recorded only after the block exists; serverTick uses the stored dimension and position
        // to find the scaffold again.
        PLACEMENTS.put(mob.getUUID(), new PlacementRecord(level.dimension(), feet, nowTick, 0));

        BlockPos target = ctx.targetPos();
        int dx = target.getX() - feet.getX();
        int dz = target.getZ() - feet.getZ();
        // Here the direction is only used in the log line.
        Direction dir = ClimbAssistPrimitive.pickDirection(dx, dz);
        if (Freedom.shouldLogAction("JumpAssist", mob)) {
            Freedom.logPrimitiveAction("JumpAssist", mob, "climb-scaffold at ("
                + feet.getX() + "," + feet.getY() + "," + feet.getZ() + ") dir=" + dir.getName()
                + " target=(" + target.getX() + "," + target.getY() + "," + target.getZ() + ")");
        }
        return true;
    }

    /** Advances every tracked placement once per server tick and removes finished ones. */
    public static void serverTick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PlacementRecord>> it = PLACEMENTS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            UUID uuid = entry.getKey();
            PlacementRecord rec = entry.getValue();
            ServerLevel level = server.getLevel(rec.dim());
            // The dimension is no longer available, so the entry is dropped without a log or a
            // block removal.
            if (level == null) { it.remove(); continue; }
            // Chunk-unload grace — while the chunk is unloaded, freeze state.
            // If it stays unloaded past the hard-timeout, drop the tracking
            // entry without an OUTCOME log.
            if (!level.isLoaded(rec.pos())) {
                if (level.getGameTime() - rec.placedTick() > HARD_TIMEOUT_TICKS) {
                    Freedom.LOGGER.warn("[JumpAssist CLEANUP] chunk-unload hard-timeout for villager {} after {} ticks (chunk at {} still unloaded); removing tracker entry without destroying block (chunk inaccessible).",
                        uuid, level.getGameTime() - rec.placedTick(), rec.pos());
                    it.remove();
                }
                continue;
            }
            // Column destroyed externally — drop tracking.
            if (!ClimbScaffoldBlock.is(level.getBlockState(rec.pos()))) {
                // The cell no longer holds the scaffold, so nothing is destroyed.
                logOutcome(uuid, rec, level, "BROKEN_EXTERNALLY");
                it.remove();
                continue;
            }
            Entity entity = level.getEntity(uuid);
            if (entity == null || !entity.isAlive()) {
                logOutcome(uuid, rec, level, "VILLAGER_GONE");
                // Passing false removes the scaffold without dropping items.
                level.destroyBlock(rec.pos(), false);
                it.remove();
                continue;
            }
            boolean onColumn = isStandingOnColumn(level, entity, rec.pos());
            if (onColumn) {
                // The record is rewritten only when the counter is non-zero, so a mob that stays
                // on its scaffold costs nothing extra each tick.
                if (rec.offTicks() > 0) {
                    entry.setValue(new PlacementRecord(rec.dim(), rec.pos(), rec.placedTick(), 0));
                }
                continue;
            }
            // One tick back on the column resets the count, so only an unbroken run of GRACE_TICKS
            // ticks ends the session.
            int newOff = rec.offTicks() + 1;
            if (newOff >= GRACE_TICKS) {
                // Measured from the scaffold's top cell. With the scaffold at y=64 and a wall top
                // at y=66, a mob standing on the wall gives 66−65=1 (SUCCESS_SINGLE), one at y=65
                // gives 0 (FAIL_NOPROGRESS), and one back at y=64 gives −1 (FAIL_FELLBACK).
                int deltaY = entity.blockPosition().getY() - (rec.pos().getY() + 1);
                String outcome = classifyOutcome(deltaY);
                Freedom.LOGGER.info("[JumpAssist OUTCOME] villager {} session {} pos={} finalY={} deltaY={} durationTicks={}",
                    uuid, outcome, rec.pos(), entity.blockPosition().getY(), deltaY, level.getGameTime() - rec.placedTick());
                level.destroyBlock(rec.pos(), false);
                it.remove();
            } else {
                entry.setValue(new PlacementRecord(rec.dim(), rec.pos(), rec.placedTick(), newOff));
            }
        }
    }

    /**
     * Counts as on the column only when the mob's feet cell is directly above pos and that cell
     * still holds a scaffold.
     */
    private static boolean isStandingOnColumn(ServerLevel level, Entity entity, BlockPos pos) {
        // Requires BOTH the mob directly above AND our column still occupying
        // that cell.
        BlockPos feetBelow = entity.blockPosition().below();
        if (!feetBelow.equals(pos)) return false;
        return ClimbScaffoldBlock.is(level.getBlockState(pos));
    }

    private static String classifyOutcome(int deltaY) {
        if (deltaY >= 1) return "SUCCESS_SINGLE";
        if (deltaY == 0) return "FAIL_NOPROGRESS";
        return "FAIL_FELLBACK";
    }

    private static void logOutcome(UUID uuid, PlacementRecord rec, ServerLevel level, String reason) {
        Freedom.LOGGER.info("[JumpAssist OUTCOME] villager {} session {} pos={} durationTicks={}",
            uuid, reason, rec.pos(), level.getGameTime() - rec.placedTick());
    }

    /** Test-only accessor for resetting the runtime tracker between test runs. */
    public static void clearTrackersForTesting() { PLACEMENTS.clear(); }
}
