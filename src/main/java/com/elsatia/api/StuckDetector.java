package com.elsatia.api;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Spatial-displacement stuck detector. Tracks a per-Mob <em>anchor position</em>
 * and reports "stuck" when the mob hasn't moved at least
 * {@link #DEFAULT_MIN_PROGRESS_BLOCKS} blocks from that anchor for
 * {@link #DEFAULT_WINDOW_TICKS} ticks.
 *
 * <p>When a mob moves ≥ threshold from the anchor, the anchor snaps to the
 * current position and the timer resets. When a mob stays within threshold
 * of the anchor, the timer keeps accumulating from the original anchor-set
 * tick, so a mob oscillating in place is still detected.
 *
 * <p>Anchors are keyed by entity {@link UUID} and evicted by
 * {@link #serverTick(MinecraftServer)} once a mob has not been consulted for
 * {@link #INACTIVITY_PRUNE_TICKS}.
 */
public final class StuckDetector {

    /** Default window length in ticks — 3 seconds at 20 TPS. */
    public static final int DEFAULT_WINDOW_TICKS = 60;

    /**
     * Default minimum-displacement threshold in blocks. A mob that has moved
     * ≥ this from its anchor position since the anchor was set is making
     * progress; a mob whose displacement from the anchor is &lt; threshold
     * is considered not to be.
     */
    public static final double DEFAULT_MIN_PROGRESS_BLOCKS = 1.5;

    /**
     * Inactivity threshold after which a tracked UUID is evicted.
     * 200 ticks = 10 seconds at 20 TPS.
     */
    public static final long INACTIVITY_PRUNE_TICKS = 200L;

    private StuckDetector() {}

    /**
     * Per-UUID anchor history. {@code pos} is the reference point
     * displacement is measured from; {@code startTick} is when this
     * anchor was set; {@code lastTouchTick} is the most recent tick
     * the record was updated (used by the inactivity prune).
     */
    private record AnchorRecord(Vec3 pos, long startTick, long lastTouchTick) {}
    /**
     * Records are replaced with put(), never mutated, so readers always see a complete record.
     */
    private static final Map<UUID, AnchorRecord> ANCHORS = new ConcurrentHashMap<>();

    /**
     * True iff {@code mob} is currently stuck under the
     * {@link #DEFAULT_WINDOW_TICKS} / {@link #DEFAULT_MIN_PROGRESS_BLOCKS}
     * tuning.
     */
    public static boolean isStuck(Mob mob) {
        return isStuck(mob, DEFAULT_WINDOW_TICKS, DEFAULT_MIN_PROGRESS_BLOCKS);
    }

    /**
     * True iff {@code mob} hasn't moved at least {@code minProgress}
     * blocks from its anchor position for {@code windowTicks} ticks.
     * First call (no anchor on record) sets the anchor and returns
     * false. Calls with enough displacement snap the anchor and reset;
     * other calls accumulate the timer from the original anchor and
     * return true once it reaches {@code windowTicks}.
     *
     * <p>A null mob or one not in a {@link ServerLevel} is answered with
     * {@code false} and leaves the anchor untouched.
     */
    public static boolean isStuck(Mob mob, int windowTicks, double minProgress) {
        // Arguments are validated before the null-mob check, so invalid tuning throws even when
        // mob is null.
        if (windowTicks <= 0) {
            throw new IllegalArgumentException("windowTicks must be > 0; got " + windowTicks);
        }
        if (minProgress < 0.0) {
            throw new IllegalArgumentException("minProgress must be >= 0; got " + minProgress);
        }
        if (mob == null) return false;
        Level level = mob.level();
        // Game time comes from the ServerLevel; other levels have no anchor bookkeeping.
        if (!(level instanceof ServerLevel sl)) return false;
        UUID uuid = mob.getUUID();
        long now = sl.getGameTime();
        Vec3 currentPos = mob.position();

        AnchorRecord anchor = ANCHORS.get(uuid);
        if (anchor == null) {
            // Cold start: install an anchor at the mob's current position
            // so subsequent displacement comparisons have a reference.
            ANCHORS.put(uuid, new AnchorRecord(currentPos, now, now));
            return false;
        }

        // Squared distances avoid a square root. With minProgress 1.5 the threshold is 2.25, so a
        // move of (1, 0, 1) gives 2.0 and does not count as progress.
        double distSq = currentPos.distanceToSqr(anchor.pos());
        double thresholdSq = minProgress * minProgress;
        // With minProgress 0 every call counts as progress, so such a mob is never reported stuck.
        if (distSq >= thresholdSq) {
            // Real progress. Snap the anchor to the mob's current position
            // and reset the timer — future stuck-detection measures
            // displacement from here.
            ANCHORS.put(uuid, new AnchorRecord(currentPos, now, now));
            return false;
        }

        // Mob is within minProgress of its anchor. Keep the timer
        // accumulating from the anchor; update the touch tick
        // so inactivity-prune doesn't evict an actively-observed mob.
        ANCHORS.put(uuid, new AnchorRecord(anchor.pos(), anchor.startTick(), now));
        // Example: with an anchor set at tick 100 and a window of 60, this returns true from tick
        // 160 onward.
        return now - anchor.startTick() >= windowTicks;
    }

    /** Drop a single mob's anchor record. */
    public static void reset(Mob mob) {
        if (mob == null) return;
        ANCHORS.remove(mob.getUUID());
    }

    /**
     * Bulk prune, called once per server tick from
     * {@link com.elsatia.Freedom}. Removes every record that hasn't been
     * touched in the last {@link #INACTIVITY_PRUNE_TICKS}.
     */
    public static void serverTick(MinecraftServer server) {
        // Ages are measured against overworld time, while lastTouchTick came from the mob's own
        // level clock.
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        long now = overworld.getGameTime();
        // ConcurrentHashMap iterators are weakly consistent and support remove(), so pruning
        // alongside isStuck calls does not throw ConcurrentModificationException.
        Iterator<Map.Entry<UUID, AnchorRecord>> it = ANCHORS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, AnchorRecord> entry = it.next();
            AnchorRecord rec = entry.getValue();
            // Example: a record last touched at tick 500 goes at tick 700. The mob's next isStuck
            // call then cold-starts and returns false.
            if (now - rec.lastTouchTick() >= INACTIVITY_PRUNE_TICKS) {
                it.remove();
            }
        }
    }

    /**
     * Drops every tracked anchor. Also used on server stop.
     */
    public static void clearForTesting() {
        ANCHORS.clear();
    }

    /** Number of tracked anchors. */
    public static int trackedMobsForTesting() {
        return ANCHORS.size();
    }

    /**
     * Returns the number of ticks since the given mob's current anchor was
     * set, i.e. how long it has gone without moving at least the progress
     * threshold. Returns {@code -1} when the mob is null, not in a
     * {@link ServerLevel}, or has no anchor on record.
     */
    public static long ticksSinceProgressForTesting(Mob mob) {
        // -1 marks "unknown" so it can be told apart from a fresh anchor (0).
        if (mob == null) return -1L;
        if (!(mob.level() instanceof ServerLevel sl)) return -1L;
        AnchorRecord anchor = ANCHORS.get(mob.getUUID());
        if (anchor == null) return -1L;
        // This is 0 in the tick the anchor was set or snapped, so it differs from the -1 returned
        // for "unknown".
        return sl.getGameTime() - anchor.startTick();
    }
}
