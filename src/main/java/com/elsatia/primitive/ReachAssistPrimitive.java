package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.BlockProtectionPredicate;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared reach-assist climb: places a column of {@link ClimbScaffoldBlock} cells from the
 * mob's feetY up to one cell below the (optionally capped) stop Y, so the mob can climb
 * to a target above it.
 *
 * <p>Each reach is tracked per mob. {@link #serverTick} drives the mob up the column,
 * records arrival or a climb stall, tears the column down once the caller stops calling
 * {@link #tryReach} for more than {@link #GRACE_TICKS} ticks or the mob is gone, and drops
 * trackers whose column chunk stays unloaded longer than {@link #HARD_TIMEOUT_TICKS}.
 */
public final class ReachAssistPrimitive {

    /** Ticks without a {@link #tryReach} call after which the column is torn down. */
    public static final int GRACE_TICKS = 20;

    /** Hard timeout for reaches whose column chunk stays unloaded. 20 min of game time. */
    public static final long HARD_TIMEOUT_TICKS = 24000L;

    /**
     * Ticks without the mob's feetY rising (while still below {@code cappedStopY}) after
     * which the reach is marked {@link Result#UNREACHABLE}.
     */
    public static final int STALL_TICKS = 100;

    private ReachAssistPrimitive() {}

    /** Outcome of a {@link #tryReach} call. */
    public enum Result {
        /** Climb in progress — mob hasn't reached stopY yet. */
        REACHING,
        /** Mob's feetY >= the stop Y — at the target's altitude. */
        REACHED,
        /** A non-scaffold, non-air block stood in the column — caller must re-route. */
        BLOCKED,
        /** Mob reached the capped stop Y, which lies below the target's stop Y. */
        CAP_REACHED,
        /** A column cell is protected by the given predicate — caller must re-route. */
        PROTECTED,
        /** The target lies below the mob, or the climb stalled below {@code cappedStopY}
         *  for {@link #STALL_TICKS} ticks. */
        UNREACHABLE,
        /** Input gate failed (mob or target null, or level not server). */
        GATE_FAILED,
    }

    /**
     * Per-mob in-flight reach record. Tracks the column extent + the bottom origin so
     * {@link #serverTick} can walk the column top-down on teardown.
     */
    private record ReachRecord(
        ResourceKey<Level> dim,
        int columnX,
        int columnZ,
        int bottomY,
        int topBlockY,
        int cappedStopY,
        boolean capped,
        long firstPlacedTick,
        long lastCallTick,
        // Highest feetY observed + when it last rose — the climb-stall signal.
        int maxFeetY,
        long lastProgressTick,
        // The reach outcome, returned on every re-call.
        Result state) {}

    private static final Map<UUID, ReachRecord> REACHES = new ConcurrentHashMap<>();

    /**
     * Starts or continues a climb toward {@code target}. The column top is limited to
     * {@code maxColumnTopY}; cells are checked against {@code protection} (may be null).
     */
    public static Result tryReach(Mob mob, BlockPos target, int maxColumnTopY,
                                  BlockProtectionPredicate protection) {
        if (mob == null || target == null) return Result.GATE_FAILED;
        Level level = mob.level();
        if (!(level instanceof ServerLevel sLevel)) return Result.GATE_FAILED;

        BlockPos feet = mob.blockPosition();
        long now = sLevel.getGameTime();
        // The mob's feet must reach one cell below the target's Y. For example, feet at 64 and a
        // target at 70 give a stop Y of 69, so the column fills 64..68 and a mob standing on the
        // top cell has its feet at 69.
        int trueStopY = target.getY() - 1;
        // Strictly below only: when the stop Y equals feetY, the check further down returns
        // REACHED without placing anything.
        if (trueStopY < feet.getY()) return Result.UNREACHABLE;   // target is BELOW the mob

        // Clamp the climb's stop Y to the ceiling; report whether anything was clamped.
        int cappedStopY = Math.min(trueStopY, maxColumnTopY);
        // Capped only when the ceiling is strictly below the true stop. A ceiling of 66 in the
        // example above gives a stop Y of 66, a column of 64..65, and CAP_REACHED on arrival.
        boolean capped = cappedStopY < trueStopY;

        // Looked up before the height check so that an arrived re-call still refreshes the grace
        // clock of an existing column.
        ReachRecord rec = REACHES.get(mob.getUUID());

        // Already at / above the (capped) stop — REACHED or CAP_REACHED.
        if (feet.getY() >= cappedStopY) {
            // Re-call refreshes the grace so the column isn't torn down while
            // the caller still uses it.
            if (rec != null) REACHES.put(mob.getUUID(), withCall(rec, now));
            // Uses this call's cap, not the stored one, and wins over any stored state, so even a
            // record marked UNREACHABLE yields REACHED once the mob is high enough.
            return capped ? Result.CAP_REACHED : Result.REACHED;
        }

        // A reach is already in progress: refresh its grace and return its stored outcome.
        if (rec != null) {
            // An existing record is returned as-is, even if this call names a different target or
            // ceiling. The column is not rebuilt until the record is torn down.
            REACHES.put(mob.getUUID(), withCall(rec, now));
            return rec.state();
        }

        // No existing reach — would there be anything to place?
        int topBlockY = cappedStopY - 1;
        if (topBlockY < feet.getY()) {
            return Result.CAP_REACHED;
        }

        // Validate every cell in [feetY, topBlockY]; bail on the first failed cell.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(feet.getX(), feet.getY(), feet.getZ());
        // Every cell is checked before any is placed, so PROTECTED or BLOCKED leaves no partial
        // column and no record, and the next call re-validates from scratch.
        for (int y = feet.getY(); y <= topBlockY; y++) {
            mp.setY(y);
            if (protection != null && protection.isProtected(sLevel, mp)) {
                return Result.PROTECTED;
            }
            BlockState st = sLevel.getBlockState(mp);
            // Scaffold already standing in the column is accepted and reused rather than treated
            // as an obstacle.
            if (!st.isAir() && !ClimbScaffoldBlock.is(st)) {
                // Anything other than air or our own placed scaffold blocks the column.
                return Result.BLOCKED;
            }
        }

        // Commit the placement.
        BlockState climb = ClimbScaffoldBlock.placementState();
        for (int y = feet.getY(); y <= topBlockY; y++) {
            mp.setY(y);
            // Existing scaffold cells are skipped so they are not set and updated a second time.
            if (!ClimbScaffoldBlock.is(sLevel.getBlockState(mp))) {
                sLevel.setBlockAndUpdate(mp, climb);
            }
        }

        // Track the reach so serverTick can drive the climb and later walk the
        // column for teardown. The column starts at the mob's feet.
        REACHES.put(mob.getUUID(), new ReachRecord(
            sLevel.dimension(),
            feet.getX(), feet.getZ(),
            feet.getY(),       // bottomY
            topBlockY,
            cappedStopY, capped,
            now, now,
            feet.getY(),       // stall baseline: climb progress from the first lift
            now,               // lastProgressTick
            Result.REACHING));

        if (Freedom.shouldLogAction("ReachAssist", mob)) {
            Freedom.logPrimitiveAction("ReachAssist", mob,
                "column (" + feet.getX() + "," + feet.getY() + ".." + topBlockY + "," + feet.getZ() + ")"
                    + " stopY=" + cappedStopY + " target=(" + target.getX() + "," + target.getY() + "," + target.getZ() + ")"
                    + (capped ? " CAPPED" : ""));
        }
        return Result.REACHING;
    }

    private static ReachRecord withCall(ReachRecord r, long now) {
        // Refresh lastCallTick — the grace clock.
        return new ReachRecord(
            r.dim(), r.columnX(), r.columnZ(), r.bottomY(), r.topBlockY(),
            r.cappedStopY(), r.capped(), r.firstPlacedTick(), now,
            r.maxFeetY(), r.lastProgressTick(), r.state());
    }

    /**
     * Advances all tracked reaches: drops trackers of unloaded dimensions or long-unloaded
     * columns, tears down columns whose mob is gone or whose grace expired, and drives
     * REACHING mobs up the column until arrival or a stall.
     */
    public static void serverTick(MinecraftServer server) {
        // Entries are removed through the iterator and rewritten via setValue. ConcurrentHashMap
        // supports both during iteration without a ConcurrentModificationException.
        Iterator<Map.Entry<UUID, ReachRecord>> it = REACHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ReachRecord> entry = it.next();
            UUID uuid = entry.getKey();
            ReachRecord rec = entry.getValue();
            ServerLevel level = server.getLevel(rec.dim());
            // Only the tracker is dropped; blocks in that dimension are not touched.
            if (level == null) {
                // Dimension unloaded — drop tracker.
                it.remove();
                continue;
            }
            // Use the column top as the chunk-load sentinel: while it is unloaded, wait.
            BlockPos top = new BlockPos(rec.columnX(), rec.topBlockY(), rec.columnZ());
            // All cells share one (x, z), so the top cell's chunk stands for the whole column.
            // While it is unloaded, neither the grace nor the stall clock is checked.
            if (!level.isLoaded(top)) {
                // Hard timeout still applies — drop the tracker eventually.
                if (level.getGameTime() - rec.firstPlacedTick() > HARD_TIMEOUT_TICKS) {
                    Freedom.LOGGER.warn("[ReachAssist CLEANUP] chunk-unload hard-timeout for mob {} after {} ticks (column at {} still unloaded); dropping tracker entry without destroying blocks (chunk inaccessible; the per-block fuse clears them on reload).", uuid, level.getGameTime() - rec.firstPlacedTick(), top);
                    it.remove();
                }
                continue;
            }

            Entity entity = level.getEntity(uuid);
            // The lookup is by UUID in the record's dimension only, so a mob that changed
            // dimension also counts as gone.
            if (!(entity instanceof Mob mob) || !entity.isAlive()) {
                // Mob gone — tear down NOW.
                teardownColumn(level, rec);
                it.remove();
                continue;
            }

            long now = level.getGameTime();
            // Not called within GRACE_TICKS: the caller is done with the column — tear down.
            if (now - rec.lastCallTick() > GRACE_TICKS) {
                teardownColumn(level, rec);
                it.remove();
                continue;
            }

            // Settled records (REACHED/CAP_REACHED/UNREACHABLE) are left as-is.
            if (rec.state() != Result.REACHING) {
                continue;
            }

            BlockPos feet = mob.blockPosition();
            // Record climb progress for the stall check.
            int maxFeetY = rec.maxFeetY();
            long lastProgressTick = rec.lastProgressTick();
            // Only a new maximum counts as progress; falling back down neither resets nor extends
            // the stall clock.
            if (feet.getY() > maxFeetY) {
                maxFeetY = feet.getY();
                lastProgressTick = now;
            }

            // Arrived: at or above the stop Y and standing on something.
            if (feet.getY() >= rec.cappedStopY() && isSupported(level, feet)) {
                Result arrived = rec.capped() ? Result.CAP_REACHED : Result.REACHED;
                entry.setValue(withState(rec, arrived, maxFeetY, lastProgressTick));
                if (Freedom.shouldLogAction("ReachAssist", mob)) {
                    Freedom.logPrimitiveAction("ReachAssist", mob,
                        "arrived feetY=" + feet.getY() + " result=" + arrived);
                }
                continue;
            }

            // No vertical progress for STALL_TICKS — the column top is unreachable.
            if (now - lastProgressTick > STALL_TICKS) {
                entry.setValue(withState(rec, Result.UNREACHABLE, maxFeetY, lastProgressTick));
                Freedom.LOGGER.info("[ReachAssist OUTCOME] mob {} UNREACHABLE \u2014 no climb progress in {} ticks (stuck at feetY={}, stopY={})",
                    uuid, STALL_TICKS, feet.getY(), rec.cappedStopY());
                continue;
            }

            // Keep the mob centered on the column and jump while inside a scaffold cell.
            mob.getNavigation().stop();

            mob.moveTo(rec.columnX() + 0.5, mob.getY(), rec.columnZ() + 0.5);
            // The column starts at the feet cell, so the mob jumps from inside the scaffold. Once
            // its feet are above the top cell, it no longer jumps.
            if (ClimbScaffoldBlock.is(level.getBlockState(mob.blockPosition()))) {
                mob.getJumpControl().jump();
            }
            // Persist the (possibly advanced) climb state.
            entry.setValue(withState(rec, Result.REACHING, maxFeetY, lastProgressTick));
        }
    }

    /**
     * Is {@code feet} supported? True when standing on a reach-scaffold cell or on a block
     * whose top face is sturdy. Gates arrival so a mob still in the air is not reported as
     * arrived.
     */
    private static boolean isSupported(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState belowState = level.getBlockState(below);
        if (ClimbScaffoldBlock.is(belowState)) return true;
        return belowState.isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * lastCallTick is carried over unchanged, so ticking never extends the grace; only tryReach
     * does.
     */
    private static ReachRecord withState(ReachRecord r, Result state, int maxFeetY, long lastProgressTick) {
        return new ReachRecord(
            r.dim(), r.columnX(), r.columnZ(), r.bottomY(), r.topBlockY(),
            r.cappedStopY(), r.capped(), r.firstPlacedTick(), r.lastCallTick(),
            maxFeetY, lastProgressTick, state);
    }

    private static void teardownColumn(ServerLevel level, ReachRecord rec) {
        // Walk the column top-down, removing only our own scaffold cells.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(
            rec.columnX(), rec.topBlockY(), rec.columnZ());
        for (int y = rec.topBlockY(); y >= rec.bottomY(); y--) {
            mp.setY(y);
            if (!level.isLoaded(mp)) {
                // Lost the chunk mid-erase — bail.
                Freedom.LOGGER.warn("[ReachAssist CLEANUP] partial: chunk-unload mid-teardown at ({},{},{}); remaining cells clear via the per-block 15s fuse on reload.", mp.getX(), mp.getY(), mp.getZ());
                return;
            }
            // Only scaffold cells are removed; anything else now occupying the column is left in
            // place.
            if (ClimbScaffoldBlock.is(level.getBlockState(mp))) {
                // drop=false: no item drops.
                level.destroyBlock(mp, false);
            }
        }
    }

    /** Test-only: drop in-flight trackers between test methods. */
    public static void clearTrackersForTesting() {
        // Only the map is cleared; scaffold already placed in the world stays.
        REACHES.clear();
    }
}
