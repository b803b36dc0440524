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
import net.minecraft.world.level.block.state.BlockState;

/**
 * Escape primitive that places {@link ClimbScaffoldBlock} cells at a trapped mob's feet and
 * head when it stands in a narrow pit with open sky, so it can climb out. Placed towers are
 * tracked per mob and torn down by {@link #serverTick} once the mob stops using them.
 *
 * <h2>Gate (in the order {@link #gateFailureReason} reports it)</h2>
 * <ol>
 *   <li>Entity must be a {@link Mob}.</li>
 *   <li>No fluid at the feet.</li>
 *   <li>All four cardinals at feet level must be solid.</li>
 *   <li>{@code feet + 2} must not be solid (open sky).</li>
 *   <li>Sturdy floor directly below the feet.</li>
 *   <li>No step-up escape, unless the mob already stands on a {@link ClimbScaffoldBlock}.</li>
 *   <li>When standing on a {@link ClimbScaffoldBlock}: no walkable cardinal neighbour.</li>
 *   <li>Head Y must not exceed {@link EscapeContext#maxColumnTopY} when that is non-null.</li>
 *   <li>Feet, head and {@code feet + 2} must be open (air or no collision shape).</li>
 *   <li>Feet and head must not be protected.</li>
 * </ol>
 *
 * <p>With the JVM property {@code -Dfreedom.scaffoldstack.shadow=true} the gates run as usual
 * but {@link #tryEscape} only logs the would-be placement and returns {@code false}.
 */
public final class ScaffoldStackPrimitive implements EscapePrimitive {

    /**
     * Ticks a mob may spend off its tower before the tower is destroyed.
     */
    public static final int GRACE_TICKS = 20;

    /**
     * If a tower's top stays in an unloaded chunk for longer than this many ticks after the
     * first placement, the tracker entry is dropped without touching the blocks.
     * 24000 ticks = 20 minutes.
     */
    public static final long HARD_TIMEOUT_TICKS = 24_000L;

    /**
     * Shadow mode: the full gate chain runs, but the placement is suppressed and the
     * gate-pass is logged at {@code [ScaffoldStack SHADOW]} instead.
     *
     * <p>JVM property {@code freedom.scaffoldstack.shadow}; default false.
     */
    public static final boolean SHADOW_MODE = Boolean.parseBoolean(
            System.getProperty("freedom.scaffoldstack.shadow", "false"));

    /**
     * One tower record per mob UUID. serverTick removes entries and calls setValue on them while
     * iterating, and on this concurrent map both write through to the map.
     */
    private static final Map<UUID, TowerRecord> TOWERS = new ConcurrentHashMap<>();

    /**
     * Records are immutable, so every update, including the offTicks counter, replaces the whole
     * record. top is the head cell of the latest placement. firstPlacedY is the feet Y of the
     * first placement.
     */
    private record TowerRecord(ResourceKey<Level> dim, BlockPos top,
                               int firstPlacedY, long firstPlacedTick, int offTicks) {
    }

    @Override
    public String name() {
        return "scaffold-stack";
    }

    @Override
    public boolean canApply(LivingEntity entity, EscapeContext ctx) {
        // Only the Mob, fluid, pit, floor and step-up gates are checked here. The ledge, column
        // cap, open-cell and protection gates are checked only in tryEscape, so true here does not
        // promise a placement.
        if (!(entity instanceof Mob)) return false;
        Level level = entity.level();
        BlockPos feet = entity.blockPosition();
        if (!level.getFluidState(feet).isEmpty()) return false;
        return isNarrowPitWithOpenSky(level, feet);
    }

    /**
     * Diagnostic: which gate step blocks this entity? Mirrors {@link #tryEscape}'s gate order.
     * Returns {@code null} if all gates pass (or the entity is not a {@link Mob}), otherwise
     * the reason.
     */
    @Override
    public String gateFailureReason(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob)) return null;
        Level level = entity.level();
        BlockPos feet = entity.blockPosition();
        if (!level.getFluidState(feet).isEmpty()) return "fluidAtFeet";
        int cardinals = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (isSolid(level, feet.relative(d))) cardinals++;
        }
        if (cardinals < 4) return "cardinals=" + cardinals + "/4";
        if (isSolid(level, feet.above().above())) return "noOpenSky";
        BlockPos belowFeet = feet.below();
        if (!level.getBlockState(belowFeet).isFaceSturdy(level, belowFeet, Direction.UP)) return "nonSturdyFloor";
        if (!ClimbScaffoldBlock.is(level.getBlockState(belowFeet)) && hasStepUpEscape(level, feet)) return "stepUpAvail";
        // This returns false unless the mob stands on a ClimbScaffold, so off a tower this gate
        // never fails.
        if (hasAdjacentEscapeLedge(level, feet)) return "lateralEscapeAvail";
        BlockPos head = feet.above();
        Integer cap = ctx.maxColumnTopY();
        if (cap != null && head.getY() > cap) return "columnCapReached";
        BlockPos aboveHead = head.above();
        // isOpen is the exact negation of isSolid, so aboveHead cannot fail here once the open-sky
        // gate has passed. Feet and head are the new checks.
        if (!isOpen(level, feet) || !isOpen(level, head) || !isOpen(level, aboveHead)) return "occupied";
        if (ctx.protection() != null) {
            if (ctx.protection().isProtected(level, feet)) return "protected:feet";
            if (ctx.protection().isProtected(level, head)) return "protected:head";
        }
        return null;
    }

    /**
     * Open = air or a block without a collision shape (e.g. grass, torch).
     */
    private static boolean isOpen(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        // This is the exact negation of isSolid: every cell is either open or solid, never both.
        return st.isAir() || st.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Above the feet only feet + 2 is checked here. The head cell is required to be open later, by
     * tryEscape.
     */
    public static boolean isNarrowPitWithOpenSky(Level level, BlockPos feet) {
        // All four cardinals solid
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (!isSolid(level, feet.relative(d))) return false;
        }

        // (a) Sky-access: feet+2 must not be solid.
        BlockPos aboveHead = feet.above().above();
        // Any collision shape at feet + 2 counts as solid and closes the sky, even a partial one
        // such as a slab.
        if (isSolid(level, aboveHead)) return false;
        // (b) Sturdy floor: not over a hole.
        BlockPos belowFeet = feet.below();
        // The block below must present a sturdy top face, so a mob over a hole or over a partial
        // block fails.
        if (!level.getBlockState(belowFeet).isFaceSturdy(level, belowFeet, Direction.UP)) return false;
        // (c) The step-up check is skipped when the mob already stands on a scaffold tower.
        if (!ClimbScaffoldBlock.is(level.getBlockState(belowFeet)) && hasStepUpEscape(level, feet)) return false;

        return true;
    }

    /**
     * Returns true if any of the four horizontal cardinals at feet level is solid while the
     * two cells above it are not solid, i.e. the mob could step up onto that wall and walk away.
     */
    private static boolean hasStepUpEscape(Level level, BlockPos feet) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos wallTop = feet.relative(d);
            if (!isSolid(level, wallTop)) continue;
            BlockPos stepFeet = wallTop.above();
            BlockPos stepHead = stepFeet.above();
            // Example: a wall at Y 64 with nothing solid at 65 and 66 is a step-up escape. A slab
            // at 65 blocks it, because any collision shape counts as solid.
            if (!isSolid(level, stepFeet) && !isSolid(level, stepHead)) return true;
        }
        return false;
    }

    private static boolean isSolid(Level level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        // Partial shapes such as slabs and fences count as solid. Blocks without a collision
        // shape, such as grass and torches, do not.
        return !st.isAir() && !st.getCollisionShape(level, pos).isEmpty();
    }

    @Override
    public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
        // The pit, floor and step-up gates are not repeated here. They are checked only in
        // canApply and gateFailureReason.
        if (!(entity instanceof Mob mob)) return false;
        Level lvl = mob.level();
        // A client-side level returns false before anything is placed or tracked, because tracking
        // needs the server game time.
        if (!(lvl instanceof ServerLevel sLevel)) return false;

        BlockPos feet = mob.blockPosition();
        BlockPos head = feet.above();
        BlockPos aboveHead = head.above();

        // Already on a tower with a walkable neighbour: let the mob walk off instead.
        if (hasAdjacentEscapeLedge(lvl, feet)) return false;

        // Column cap: no placement above maxColumnTopY; no cap when null.
        Integer maxColumnTopY = ctx.maxColumnTopY();
        // Example: with a cap of 70, feet at 69 put the head cell at 70 and pass. Feet at 70 would
        // put it at 71 and are refused, so no placed cell goes above the cap.
        if (maxColumnTopY != null && head.getY() > maxColumnTopY) return false;

        // Feet, head and the cell above the head must all be open.
        BlockState feetSt = lvl.getBlockState(feet);
        BlockState headSt = lvl.getBlockState(head);
        BlockState aboveHeadSt = lvl.getBlockState(aboveHead);
        boolean feetOpen = feetSt.isAir() || feetSt.getCollisionShape(lvl, feet).isEmpty();
        boolean headOpen = headSt.isAir() || headSt.getCollisionShape(lvl, head).isEmpty();
        boolean aboveHeadOpen = aboveHeadSt.isAir() || aboveHeadSt.getCollisionShape(lvl, aboveHead).isEmpty();
        if (!feetOpen || !headOpen || !aboveHeadOpen) return false;

        if (ctx.protection() != null) {
            // Only the two cells that receive blocks are checked for protection. aboveHead only
            // has to be open.
            if (ctx.protection().isProtected(lvl, feet) || ctx.protection().isProtected(lvl, head)) return false;
        }

        // Shadow mode: gate-passes logged but no placement.
        if (SHADOW_MODE) {
            // Placement, navigation stop, tracking and the snap are all skipped, so no tower
            // record is ever created in shadow mode.
            Freedom.LOGGER.info(
                    "[ScaffoldStack SHADOW] would fire for {} (uuid={}) at {} feet=({},{},{})",
                    mob.getType().getDescriptionId(), mob.getUUID(), mob.blockPosition(),
                    feet.getX(), feet.getY(), feet.getZ());
            return false;
        }

        mob.getNavigation().stop();

        // Place at feet and head, skipping cells that already hold a ClimbScaffold;
        // the head cell is also skipped when it holds fluid.
        BlockState climbState = ClimbScaffoldBlock.placementState();
        // The feet cell is filled while the mob stands in it. serverTick counts being inside a
        // ClimbScaffold cell at the column's XZ as using the column.
        if (!ClimbScaffoldBlock.is(feetSt)) {
            lvl.setBlockAndUpdate(feet, climbState);
        }
        // Fluid at the feet is already refused by canApply, so only the head cell is tested for
        // fluid here.
        if (!ClimbScaffoldBlock.is(headSt) && headSt.getFluidState().isEmpty()) {
            lvl.setBlockAndUpdate(head, climbState);
        }

        // Start a fresh tower record only if none exists; an existing record keeps its
        // firstPlacedY and firstPlacedTick, gets the new top and has its offTicks reset.
        final long nowTick = sLevel.getGameTime();
        // compute replaces the record atomically per UUID. If the mob is now at another XZ, top
        // moves to the new column, and serverTick's cleanup then follows only that column.
        TOWERS.compute(mob.getUUID(), (k, existing) -> {
            if (existing == null) {
                // firstPlacedY is the feet Y, one below the head cell that is stored as top.
                return new TowerRecord(lvl.dimension(), head, feet.getY(), nowTick, 0);
            }
            return new TowerRecord(lvl.dimension(), head, existing.firstPlacedY(),
                    existing.firstPlacedTick(), 0);
        });
        if (Freedom.shouldLogAction("ScaffoldStack", mob)) {
            Freedom.logPrimitiveAction("ScaffoldStack", mob, "climb-scaffold at (" + feet.getX() + "," + feet.getY() + "," + feet.getZ() + ")");
        }

        // Centering snap (xz only; Y is kept).
        mob.moveTo(feet.getX() + 0.5, mob.getY(), feet.getZ() + 0.5);

        return true;
    }

    /**
     * Each call adds one to offTicks for a mob that is off its tower, so GRACE_TICKS assumes one
     * call per server tick.
     */
    public static void serverTick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, TowerRecord>> it = TOWERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TowerRecord> entry = it.next();
            UUID uuid = entry.getKey();
            TowerRecord tracker = entry.getValue();

            ServerLevel level = server.getLevel(tracker.dim());
            // The tower's dimension is not available, so the record is dropped and its blocks are
            // left alone.
            if (level == null) {
                it.remove();
                continue;
            }

            // Tower top not loaded: leave the blocks alone; drop the tracker only after the
            // hard timeout.
            if (!level.isLoaded(tracker.top())) {
                // The timeout counts from the first placement, not from when the chunk unloaded. A
                // tower first placed more than 24000 ticks ago is dropped on its first unloaded
                // check.
                if (level.getGameTime() - tracker.firstPlacedTick() > HARD_TIMEOUT_TICKS) {
                    Freedom.LOGGER.warn(
                            "[ScaffoldStack CLEANUP] chunk-unload hard-timeout for villager {} "
                                    + "after {} ticks (chunk at {} still unloaded); removing tracker "
                                    + "entry without destroying block (chunk inaccessible).",
                            uuid, level.getGameTime() - tracker.firstPlacedTick(), tracker.top());
                    it.remove();
                }
                continue; // tracker survives; checked again next tick
            }

            BlockState topState = level.getBlockState(tracker.top());
            if (!ClimbScaffoldBlock.is(topState)) {
                // Top was broken externally. Log the outcome and clean any remaining
                // contiguous scaffolding below (only ClimbScaffold blocks are removed).
                logOutcome(uuid, tracker, level, "TOWER_BROKEN_EXTERNALLY");
                destroyContiguousDownward(level, tracker.top().below());
                it.remove();
                continue;
            }

            // The lookup searches only the tower's dimension, so a mob that changed dimension
            // counts as gone.
            Entity entity = level.getEntity(uuid);
            // Mob gone or dead: clean up the tower.
            if (entity == null || !entity.isAlive()) {
                logOutcome(uuid, tracker, level, "VILLAGER_GONE");
                destroyContiguousDownward(level, tracker.top());
                it.remove();
                continue;
            }

            boolean usingColumn = isUsingColumn(level, entity, tracker.top());
            if (usingColumn) {
                // Mob is using the column: reset offTicks, and make it jump while it is
                // inside a ClimbScaffold cell.
                if (entity instanceof Mob climber && ClimbScaffoldBlock.is(level.getBlockState(climber.blockPosition()))) {
                    // The jump is requested only while the mob is inside a cell. A mob standing on
                    // top of the column gets none.
                    climber.getJumpControl().jump();
                }
                entry.setValue(new TowerRecord(tracker.dim(), tracker.top(), tracker.firstPlacedY(),
                        tracker.firstPlacedTick(), 0));
                continue;
            }

            // Mob is alive but not on the tower. Increment offTicks. When it reaches
            // GRACE, log outcome + destroy + remove tracker.
            int newOffTicks = tracker.offTicks() + 1;
            // This counts consecutive ticks off the column. With GRACE_TICKS 20, the 20th such
            // tick in a row tears the tower down, and one tick back on the column resets the
            // count.
            if (newOffTicks >= GRACE_TICKS) {
                int currentY = entity.blockPosition().getY();
                // Example: a tower started with feet at Y 64 and the mob ends at Y 67, so deltaY
                // is 3 and the outcome is SUCCESS_MULTI. Ending at Y 63 gives FAIL_FELLBACK.
                int deltaY = currentY - tracker.firstPlacedY();
                String outcome = classifyOutcome(deltaY);
                Freedom.LOGGER.info(
                        "[ScaffoldStack OUTCOME] villager {} session {} startY={} finalY={} deltaY={} durationTicks={}",
                        uuid, outcome, tracker.firstPlacedY(), currentY, deltaY,
                        level.getGameTime() - tracker.firstPlacedTick());
                destroyContiguousDownward(level, tracker.top());
                it.remove();
            } else {
                // Replace the tracker via the entry (safe while iterating).
                entry.setValue(new TowerRecord(tracker.dim(), tracker.top(),
                        tracker.firstPlacedY(), tracker.firstPlacedTick(), newOffTicks));
            }
        }
    }

    /**
     * True if the block below the entity's feet is a {@link ClimbScaffoldBlock} in the tracked
     * column: same XZ as {@code top}, not above {@code top}, and within the contiguous
     * ClimbScaffold run that ends at {@code top}.
     */
    private static boolean isOnTower(ServerLevel level, Entity entity, BlockPos top) {
        BlockPos feetBelow = entity.blockPosition().below();
        // Only the block directly below the feet at the column's exact XZ counts. Standing on a
        // neighbouring cell does not.
        if (feetBelow.getX() != top.getX() || feetBelow.getZ() != top.getZ()) return false;
        if (feetBelow.getY() > top.getY()) return false;
        if (!ClimbScaffoldBlock.is(level.getBlockState(feetBelow))) return false;

        // Walk down from top to find the bottom of the contiguous column.
        int baseY = top.getY();
        // If every cell down to the min build height is ClimbScaffold, the loop never breaks and
        // baseY stays at top's Y. Then only standing directly on top counts.
        int floor = level.getMinBuildHeight();
        // Y 0 is a placeholder, because the loop sets Y before each read.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(top.getX(), 0, top.getZ());
        for (int y = top.getY() - 1; y >= floor; y--) {
            mp.setY(y);
            if (!ClimbScaffoldBlock.is(level.getBlockState(mp))) {
                baseY = y + 1;
                break;
            }
        }
        // Example: ClimbScaffold at Y 62..65 with top 65 and air at 61 gives baseY 62. A mob on
        // the cell at 63 is on the tower. A mob on an isolated cell at 58, below the gap, is not.
        return feetBelow.getY() >= baseY;
    }

    /**
     * True if the entity is inside a ClimbScaffold cell at the column's XZ, or standing on the
     * tracked column (see {@link #isOnTower}).
     */
    private static boolean isUsingColumn(ServerLevel level, Entity entity, BlockPos top) {
        BlockPos feet = entity.blockPosition();
        if (feet.getX() == top.getX() && feet.getZ() == top.getZ()) {
            if (ClimbScaffoldBlock.is(level.getBlockState(feet))) return true; // direct inside-cell
            return isOnTower(level, entity, top);
        }
        return isOnTower(level, entity, top);
    }

    /** Classify session outcome by net vertical displacement.
     *
     *  <ul>
     *    <li>{@code deltaY >= 3} — SUCCESS_MULTI.
     *    <li>{@code deltaY >= 1} — SUCCESS_SINGLE.
     *    <li>{@code deltaY == 0} — FAIL_NOPROGRESS.
     *    <li>{@code deltaY <  0} — FAIL_FELLBACK.
     *  </ul>
     *
     *  @param deltaY net Y change from session start to grace-timer fire */
    private static String classifyOutcome(int deltaY) {
        if (deltaY >= 3) return "SUCCESS_MULTI";
        if (deltaY >= 1) return "SUCCESS_SINGLE";
        if (deltaY == 0) return "FAIL_NOPROGRESS";
        return "FAIL_FELLBACK";
    }

    /** Outcome log for the abnormal-end paths. */
    private static void logOutcome(UUID uuid, TowerRecord tracker, ServerLevel level, String reason) {
        Freedom.LOGGER.info(
                "[ScaffoldStack OUTCOME] villager {} session {} startY={} top={} durationTicks={}",
                uuid, reason, tracker.firstPlacedY(), tracker.top(),
                level.getGameTime() - tracker.firstPlacedTick());
    }

    private static void destroyContiguousDownward(ServerLevel level, BlockPos start) {
        int floor = level.getMinBuildHeight();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(start.getX(), start.getY(), start.getZ());
        // The floor bound ends the walk at the min build height even if scaffold runs that deep.
        while (mp.getY() >= floor) {
            if (!level.isLoaded(mp)) {
                // Mid-walk halt: a downward cell is in an unloaded chunk. Stop here; the
                // cells below are left in place and not retried.
                Freedom.LOGGER.warn(
                        "[ScaffoldStack CLEANUP] partial: chunk-unload mid-walk at ({},{},{}); "
                                + "halting cleanup walk. Tower cells below this point remain in the "
                                + "unloaded chunk (vanilla scaffolding with normal break behavior) and "
                                + "will not be retried by this primitive — manual removal is optional, "
                                + "not required.",
                        mp.getX(), mp.getY(), mp.getZ());
                return;
            }
            // The walk stops at the first cell that is not ClimbScaffold, so other blocks under
            // the column are never removed.
            if (!ClimbScaffoldBlock.is(level.getBlockState(mp))) return;
            // With false, no items are dropped for removed cells.
            level.destroyBlock(mp, false);
            mp.move(Direction.DOWN);
        }
    }

    // --- Test-only hooks ---

    /** Drop the in-flight tower registry. */
    public static void clearTrackersForTesting() {
        TOWERS.clear();
    }

    /** Test-only accessor for the private isOnTower. */
    public static boolean isOnTowerForTesting(ServerLevel level, Entity entity, BlockPos top) {
        return isOnTower(level, entity, top);
    }

    /** Test-only seed of a synthetic tower record. */
    public static void seedTowerForTesting(ServerLevel level, UUID uuid, BlockPos top, int firstPlacedY) {
        // The record is seeded with the current game time and offTicks 0, as a fresh placement
        // would be.
        TOWERS.put(uuid, new TowerRecord(level.dimension(), top, firstPlacedY, level.getGameTime(), 0));
    }

    // --- Ledge helpers ---

    /**
     * Returns true if the mob stands on a {@link ClimbScaffoldBlock} and a cardinal-adjacent
     * cell at feet level is walkable ground (open feet and head cells over a sturdy floor),
     * so it can walk off the tower sideways.
     */
    private static boolean hasAdjacentEscapeLedge(Level level, BlockPos feet) {
        // This applies only on top of a ClimbScaffold. On ordinary ground it always reports no
        // ledge.
        if (!ClimbScaffoldBlock.is(level.getBlockState(feet.below()))) return false;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Example: pit walls are solid up to Y 65. Once the mob's feet reach Y 66 on the
            // tower, a wall top at 65 with open cells at 66 and 67 is walkable, and placement
            // stops.
            if (isWalkableGround(level, feet.relative(d))) return true;
        }
        return false;
    }

    private static boolean isWalkableGround(Level level, BlockPos pos) {
        BlockState feetSt = level.getBlockState(pos);
        BlockState headSt = level.getBlockState(pos.above());
        BlockState groundSt = level.getBlockState(pos.below());
        boolean feetOpen = feetSt.isAir() || feetSt.getCollisionShape(level, pos).isEmpty();
        boolean headOpen = headSt.isAir() || headSt.getCollisionShape(level, pos.above()).isEmpty();
        // A neighbour over a hole or over a block without a sturdy top face is not walkable.
        boolean groundSturdy = groundSt.isFaceSturdy(level, pos.below(), Direction.UP);
        return feetOpen && headOpen && groundSturdy;
    }
}
