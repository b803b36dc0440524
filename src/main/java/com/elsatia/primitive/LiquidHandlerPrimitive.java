/*
 * Plans and runs per-mob sessions that neutralize a water or lava hazard by pouring gravel into a
 * small body, sealing a few source blocks, or walling in the landing of a fall. tryHandle is the
 * entry point: with no session it floods or traces the liquid, picks a strategy and stores an
 * immutable HandleRecord in a shared static map keyed by the mob's UUID; with a session it only
 * refreshes that record's last-call tick and returns its stored Result. serverTick walks the map,
 * drops or tears down sessions whose level, anchor chunk, mob or caller polling is gone, and moves
 * each HANDLING session one step through its strategy's phases. Records are replaced, not mutated,
 * through withCall, advance and full constructor calls. A session ends only when serverTick
 * removes it or the testing clear runs, so a caller sees a terminal Result for as long as it keeps
 * polling.
 */
package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.ClimbScaffoldBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Liquid handler: gives a mob the means to neutralize a water/lava hazard. Three strategies:
 *
 * <ol>
 *   <li>{@link Strategy#FILL}: a small, bounded body is poured full of gravel from a dry rim.</li>
 *   <li>{@link Strategy#PLUG}: the body's few source blocks are sealed, either from a climb
 *       column built beside the primary source or from a nearby reach stand.</li>
 *   <li>{@link Strategy#ISOLATE}: the landing of a waterfall is walled in so the flow
 *       cannot spread further.</li>
 * </ol>
 *
 * One session per mob, advanced from {@link #serverTick}; {@link #tryHandle} plans a
 * session and afterwards only refreshes its liveness stamp and reports its state.
 */
public final class LiquidHandlerPrimitive {

    /** Ticks without a tryHandle call before a live session is torn down. */
    public static final int GRACE_TICKS = 20;

    /** Unloaded-anchor sessions are dropped after this many ticks since planning. */
    public static final long HARD_TIMEOUT_TICKS = 24_000L;

    /** Stall timeout: ticks without a new best-progress mark → UNREACHABLE. */
    public static final int STALL_TICKS = 100;

    /** Horizontal distance considered "arrived" for the approach phases. */
    public static final double APPROACH_ARRIVAL_DIST = 3.0;

    /** Default bound for the liquid body flood scan. */
    public static final int MAX_REGION_SCAN = 256;
    /** Largest body the FILL strategy will pour. */
    public static final int MAX_FILL_CELLS = 64;
    /** Largest source cluster the PLUG strategy will seal. */
    public static final int MAX_PLUG_SOURCES = 4;
    /** Chebyshev radius around the primary source within which co-sources are sealed. */
    public static final int PLUG_CLUSTER_RADIUS = 4;

    /** Ticks a residual (unverified) terminal session is retained before it is torn down. */
    private static final int RESIDUAL_RETRY_TICKS = 60;

    /** Interval for re-emitting a held terminal session's log line. */
    private static final int HELD_LOG_INTERVAL_TICKS = 200;

    /** Minimum run of full falling liquid above a landing cell. */
    public static final int ISOLATE_FALL_MIN = 3;
    /** Largest landing footprint the ISOLATE strategy will wall in. */
    public static final int ISOLATE_FOOTPRINT_MAX = 4;

    /** Maximum wall cells the ISOLATE cut may place. */
    public static final int DEFAULT_MAX_ISOLATE_WALL_BLOCKS = 24;

    /** Horizontal reach for placing an isolate wall cell. */
    private static final double ISOLATE_PLACE_REACH = 4.0;

    /** DESCEND lowers y by this much per tick. */
    private static final double DESCEND_DRIVE = 0.15;

    /** Water ASCEND lift per tick. */
    private static final double ASCEND_DRIVE = 0.15;

    /**
     * Holds only static state and static methods, so it is never instantiated.
     */
    private LiquidHandlerPrimitive() {}

    /**
     * HANDLING is the only state serverTick keeps driving; any other value is terminal, and the
     * session is then held as it stands until serverTick removes it. Whatever value is stored is
     * what tryHandle returns on every later call while that session lives.
     */
    public enum Result {
        /** Session work pending. */
        HANDLING,
        /** The hazard was filled or its sources sealed. */
        NEUTRALIZED,
        /** A placement could not be made. */
        BLOCKED,
        /** The climb column would exceed the caller's {@code maxColumnTopY}. */
        CAP_REACHED,
        /** A needed cell is protected. */
        PROTECTED,
        /** No workable plan, or the session stalled. */
        UNREACHABLE,
        /** Preconditions not met (no mob/target, not a server level, target not a liquid). */
        GATE_FAILED,
        /** The fall landing was walled in and containment verified. */
        ISOLATED
    }

    /**
     * Chosen once at planning and never changed; drive dispatches on it to the matching driver,
     * and teardown acts only for PLUG.
     */
    private enum Strategy { FILL, PLUG, ISOLATE }

    /**
     * FILL goes APPROACH then POUR; a climb PLUG goes APPROACH, ASCEND, SEAL, DESCEND; a reach
     * PLUG goes APPROACH then SEAL; ISOLATE goes APPROACH, BUILD, VERIFY, or starts in VERIFY when
     * it has no walls. A terminal state keeps the phase it was reached in, which the held log and
     * stall lines report.
     */
    private enum Phase { APPROACH, POUR, ASCEND, SEAL, DESCEND, BUILD, VERIFY }

    /** Lowest Y first, then x, then z. */
    private static final Comparator<BlockPos> FILL_ORDER = Comparator
            .<BlockPos>comparingInt(Vec3i::getY)
            .thenComparingInt(Vec3i::getX)
            .thenComparingInt(Vec3i::getZ);

    /** One live session per mob. */
    private static final Map<UUID, HandleRecord> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Column fields differ per strategy: a climb PLUG uses the open side's x,z from floorY up to
     * one below the primary source; a reach PLUG uses the stand's x,z with bottom at the stand's y
     * and top one below it, an empty range; ISOLATE uses the first wall's x,z with bottom at the
     * landing plane and top one below it; FILL leaves them all zero.
     */
    private record HandleRecord(
            ResourceKey<Level> dim,
            Strategy strategy,
            BlockPos target,            // FILL/PLUG: the liquid target / primary source; ISOLATE: the landing
            List<BlockPos> fillCells,   // FILL: cells to pour; PLUG: sources to seal; ISOLATE: wall cells
            int fillIndex,              // cursor into fillCells
            BlockPos rim,               // FILL: approach target; PLUG/ISOLATE: the original liquid target
            int colX, int colZ,
            int colBottomY, int colTopY,
            boolean reachSeal,          // PLUG only: seal from a reach stand instead of a climb column
            List<BlockPos> trimmed,     // PLUG: co-sources left out of the seal list; ISOLATE: enclosed region
            boolean residualFeed,       // terminal state is retried after RESIDUAL_RETRY_TICKS
            int floorY,                 // the mob's y at session start
            long firstPlacedTick,       // planning tick
            long lastCallTick,          // liveness clock (tryHandle calls)
            Phase phase,
            double bestProgress,        // best value of the current phase's progress metric
            long lastProgressTick,
            Result state
    ) {}

    /**
     * Overload that uses MAX_REGION_SCAN (256) as the flood bound for the liquid body.
     */
    public static Result tryHandle(Mob mob, BlockPos liquidTarget, int maxColumnTopY,
                                   BlockProtectionPredicate protection) {
        return tryHandle(mob, liquidTarget, maxColumnTopY, protection, MAX_REGION_SCAN);
    }

    /**
     * Start or continue a liquid-handling session for a mob targeting a liquid cell.
     * When a session exists, only its liveness stamp is refreshed and its state returned;
     * otherwise a strategy is planned.
     */
    public static Result tryHandle(Mob mob, BlockPos liquidTarget, int maxColumnTopY,
                                   BlockProtectionPredicate protection,
                                   int regionScanBound) {
        // A null mob or target is rejected before any session lookup, so no session is read or
        // refreshed for it.
        if (mob == null || liquidTarget == null) return Result.GATE_FAILED;
        // Sessions exist only on server levels; the pattern binding supplies the ServerLevel used
        // for game time, the scans and planning.
        if (!(mob.level() instanceof ServerLevel sLevel)) return Result.GATE_FAILED;
        long now = sLevel.getGameTime();

        // An existing session wins over any new target: liquidTarget, the cap and the predicate
        // are ignored until serverTick removes that session, and only lastCallTick is refreshed so
        // the grace check keeps it alive.
        HandleRecord rec = SESSIONS.get(mob.getUUID());
        if (rec != null) {
            SESSIONS.put(mob.getUUID(), withCall(rec, now));
            // withCall keeps the state field unchanged, so the old record's state is the one now
            // stored.
            return rec.state();
        }

        // The testing flags describe only the most recent planning attempt, so they are cleared
        // here and left alone on polled calls.
        lastPlanUsedTraceForTesting = false;
        lastAscendUsedLiftForTesting = false;

        // A plan is built only from a loaded water or lava block; declinePlan stores no session,
        // so the next call plans again from scratch.
        if (!sLevel.isLoaded(liquidTarget) || !isLiquid(sLevel.getBlockState(liquidTarget))) {
            return declinePlan(mob, Result.GATE_FAILED, "staleTarget(nonLiquid)");
        }

        // floorY is the block y of the mob's feet at planning time; it becomes a climb column's
        // bottom, the floor test for open sides, the rim height window and DESCEND's end height.
        int floorY = mob.blockPosition().getY();
        // Six-direction flood of the connected liquid; null means the body has more than
        // regionScanBound cells, e.g. with the default 256 the discovery of a 257th connected cell
        // aborts the scan.
        Set<BlockPos> body = floodLiquid(sLevel, liquidTarget, regionScanBound);
        if (body == null) {
            // Body too large to flood: trace upstream to its source cluster instead.
            TraceResult tr = traceSourceCluster(sLevel, liquidTarget, traceBudget(maxColumnTopY, floorY));
            // A non-empty cluster means the walk upstream reached a source; the sources within
            // PLUG_CLUSTER_RADIUS of it decide between PLUG and ISOLATE.
            if (tr.cluster() != null && !tr.cluster().isEmpty()) {
                // More than MAX_PLUG_SOURCES (4) sources are not sealed, so only walling in a fall
                // landing is tried before declining.
                if (tr.cluster().size() > MAX_PLUG_SOURCES) {
                    String[] isoReason = new String[2];
                    Result iso = tryPlanIsolate(sLevel, mob, liquidTarget, floorY, protection, now, isoReason);
                    if (iso == Result.HANDLING) return iso;
                    // Any isolate reason other than exactly noFall, including lavaFall and
                    // noFall(scanTruncated), is named in the logged decline together with the
                    // landing when one was found.
                    if (!"noFall".equals(isoReason[0])) {
                        return declinePlan(mob, Result.UNREACHABLE,
                                "floodOverBound(sources=" + tr.cluster().size() + ")+isolateDeclined("
                                        + isoReason[0] + ")" + isoLanding(isoReason));
                    }
                    return declinePlan(mob, Result.UNREACHABLE,
                            "floodOverBound(sources=" + tr.cluster().size() + ")");
                }
                // Single-slot out parameter; tryPlanPlug writes it only on the path where it
                // returns null.
                String[] reasonOut = new String[1];
                Result plug = tryPlanPlug(sLevel, mob, tr.cluster(), liquidTarget, floorY, maxColumnTopY,
                        protection, now, reasonOut);
                // Only a plug planned from an upstream trace sets this testing flag; one planned
                // from a flooded body leaves it false.
                if (plug == Result.HANDLING) {
                    lastPlanUsedTraceForTesting = true;
                    return plug;
                }
                // A plug that failed, with or without a Result, still falls back to ISOLATE before
                // the plan is declined.
                String[] isoReason = new String[2];
                Result iso = tryPlanIsolate(sLevel, mob, liquidTarget, floorY, protection, now, isoReason);
                if (iso == Result.HANDLING) return iso;
                // A null plug means no source had an open side or a reach stand, so its reason
                // string is logged; otherwise the plug's own Result (PROTECTED, UNREACHABLE,
                // CAP_REACHED or BLOCKED) is what the caller receives.
                if (plug == null) {
                    return declinePlan(mob, Result.UNREACHABLE,
                            "floodOverBound(" + reasonOut[0] + ")+isolateDeclined(" + isoReason[0] + ")"
                                    + isoLanding(isoReason));
                }
                return declinePlan(mob, plug,
                        "floodOverBound(plugDeclined)+isolateDeclined(" + isoReason[0] + ")"
                                + isoLanding(isoReason));
            }
            // An exhausted trace budget still tries ISOLATE; traceLeftLiquid, traceDeadEnd and any
            // other outcome without a cluster go straight to UNREACHABLE.
            if ("traceBudgetExhausted".equals(tr.reason())) {
                String[] isoReason = new String[2];
                Result iso = tryPlanIsolate(sLevel, mob, liquidTarget, floorY, protection, now, isoReason);
                if (iso == Result.HANDLING) return iso;
                return declinePlan(mob, Result.UNREACHABLE,
                        "floodOverBound(" + tr.reason() + ")+isolateDeclined(" + isoReason[0] + ")"
                                + isoLanding(isoReason));
            }
            return declinePlan(mob, Result.UNREACHABLE, "floodOverBound(" + tr.reason() + ")");
        }

        // Here the body fits the bound. The rim is the standable cell nearest the mob beside an
        // open-topped body column and within one block of floorY; null means FILL has nowhere to
        // stand.
        BlockPos rim = findFillRim(sLevel, body, mob.blockPosition(), floorY);
        // Sources are gathered in the body set's iteration order; tryPlanPlug sorts its own copy,
        // so this order does not decide the plan.
        List<BlockPos> sources = new ArrayList<>();
        for (BlockPos c : body) {
            if (sLevel.getBlockState(c).getFluidState().isSource()) {
                sources.add(c.immutable());
            }
        }
        // Everything that is not a source counts as flowing, e.g. a 12-cell body with 3 sources
        // gives 9 flowing.
        int flowing = body.size() - sources.size();

        // Plug is consulted when there is no fill rim or the body is mostly flowing liquid.
        String[] plugReason = new String[1];
        Result plug = null;
        boolean plugConsulted = false;
        // With 3 sources and 9 flowing, 9 > 3 * 2, so PLUG is tried even though a usable rim
        // exists; with 3 sources and 6 flowing and a rim it is skipped. A body with 0 or more than
        // 4 sources never consults PLUG here.
        if (!sources.isEmpty() && sources.size() <= MAX_PLUG_SOURCES
                && (rim == null || flowing > sources.size() * 2)) {
            plugConsulted = true;
            plug = tryPlanPlug(sLevel, mob, sources, liquidTarget, floorY, maxColumnTopY, protection, now,
                    plugReason);
            if (plug == Result.HANDLING) return plug;
            // From tryPlanPlug, UNREACHABLE comes only from a block entity in a seal cell, so
            // planning stops without trying ISOLATE or FILL.
            if (plug == Result.UNREACHABLE) {
                return declinePlan(mob, plug, "plugVetoed(beSource)");
            }
        }

        String[] isoReason = new String[2];
        // ISOLATE is tried after PLUG and before FILL; the second slot receives the landing
        // coordinates for the log whenever a landing was found.
        Result iso = tryPlanIsolate(sLevel, mob, liquidTarget, floorY, protection, now, isoReason);
        if (iso == Result.HANDLING) return iso;

        // Any decline reason other than exactly noFall counts as fall-fed, which includes
        // lavaFall, footprintOverCap, planner declines and a truncated landing scan.
        boolean fallFed = !"noFall".equals(isoReason[0]);
        String isoSuffix = fallFed ? "+isolateDeclined(" + isoReason[0] + ")" : "";
        String isoLandingField = fallFed ? isoLanding(isoReason) : "";
        if (fallFed && rim != null && body.size() <= MAX_FILL_CELLS) {
            // A fall-fed body refills, so filling it is not attempted.
            String head = !plugConsulted ? "fallFed"
                    : plug == null ? "plugDeclined(" + plugReason[0] + ")" : "plugDeclined(" + plug + ")";
            // A plug failure's own Result is reported; when PLUG returned null or was never
            // consulted the decline is UNREACHABLE.
            Result flavor = plug != null ? plug : Result.UNREACHABLE;
            return declinePlan(mob, flavor, head + isoSuffix + "noFillFallback" + isoLandingField);
        }
        // Reached only when the fall-fed case above did not apply; a plug failure is then reported
        // as-is whenever FILL cannot run, i.e. no rim or more than MAX_FILL_CELLS (64) cells.
        if (plug != null && (rim == null || body.size() > MAX_FILL_CELLS)) {
            return declinePlan(mob, plug,
                    "plugDeclined(" + plug + ")" + isoSuffix + "noFillFallback" + isoLandingField);
        }
        // FILL needs a rim and at most 64 body cells.
        if (rim != null && body.size() <= MAX_FILL_CELLS) {
            List<BlockPos> cells = new ArrayList<>(body);
            // Lowest y first, then x, then z; with the pour cursor moving at most one placement
            // per tick, every cell of a lower layer is poured before any cell above it.
            cells.sort(FILL_ORDER);
            List<BlockPos> pourable = new ArrayList<>();
            for (BlockPos c : cells) {
                // Protected cells and cells holding a block entity are left out of the plan, so
                // FILL can end NEUTRALIZED while those cells are still liquid.
                if ((protection != null && protection.isProtected(sLevel, c))
                        || sLevel.getBlockEntity(c) != null) {
                    continue;
                }
                pourable.add(c);
            }
            // Every body cell was excluded, so nothing could be poured.
            if (pourable.isEmpty()) {
                return declinePlan(mob, Result.PROTECTED, "allFillCellsProtected");
            }
            // FILL record: target is the original liquid cell (also serverTick's load anchor), rim
            // is the approach point, the column fields are unused zeros, and bestProgress starts
            // at negative infinity so the first APPROACH tick always counts as a gain.
            SESSIONS.put(mob.getUUID(), new HandleRecord(sLevel.dimension(), Strategy.FILL,
                    liquidTarget.immutable(), List.copyOf(pourable), 0, rim, 0, 0, 0, 0, false, List.of(), false,
                    floorY, now, now, Phase.APPROACH, Double.NEGATIVE_INFINITY, now, Result.HANDLING));
            if (Freedom.shouldLogAction("LiquidHandler", mob)) {
                Freedom.logPrimitiveAction("LiquidHandler", mob,
                        "plan=FILL cells=" + pourable.size() + " rim=(" + rim.getX() + "," + rim.getY()
                                + "," + rim.getZ() + ")");
            }
            return Result.HANDLING;
        }
        // Reached when FILL is not possible and no plug Result exists; the reason names the
        // missing rim or the oversized body, plus whichever plug and isolate declines occurred.
        String plugSuffix = plugReason[0] == null ? "" : "+plugDeclined(" + plugReason[0] + ")";
        return declinePlan(mob, Result.UNREACHABLE,
                (rim == null ? "noRim(sources=" + sources.size() + ",flowing=" + flowing + ")"
                        : "bodyOverFillCap=" + body.size() + "(sources=" + sources.size() + ")")
                        + plugSuffix + isoSuffix + isoLandingField);
    }

    /**
     * Logs the decline when the action throttle allows it and returns the given Result unchanged;
     * no session is stored.
     */
    private static Result declinePlan(Mob mob, Result result, String reason) {
        if (Freedom.shouldLogAction("LiquidHandlerDecline", mob)) {
            Freedom.logPrimitiveAction("LiquidHandlerDecline", mob, "result=" + result + " reason=" + reason);
        }
        return result;
    }

    /**
     * cluster is non-null only when a source was reached, and reason is then null; otherwise
     * reason names where the walk stopped.
     */
    private record TraceResult(List<BlockPos> cluster, String reason) {}

    /**
     * The budget is the climb span plus 20, floored at TRACE_MAX_STEPS; e.g. floorY 60 with cap
     * 100 gives 40 + 4 + 16 = 60, raised to 64, while cap 150 gives 110.
     */
    private static int traceBudget(int maxColumnTopY, int floorY) {
        return Math.max(TRACE_MAX_STEPS, maxColumnTopY - floorY + 4 + 16);
    }

    /**
     * Test hooks: whether the latest plan came from an upstream trace, and whether ASCEND used the
     * direct water lift since the latest planning attempt.
     */
    public static volatile boolean lastPlanUsedTraceForTesting = false;
    public static volatile boolean lastAscendUsedLiftForTesting = false;
    /**
     * Smallest trace budget, applied whatever the column height.
     */
    private static final int TRACE_MAX_STEPS = 64;
    /**
     * Largest horizontal nudge per tick, in blocks, applied by maybeAssistApproach.
     */
    private static final double ASSIST_STEP = 0.22;
    /**
     * maybeAssistApproach does nothing when the target is farther than this horizontally.
     */
    private static final double ASSIST_RANGE = 8.0;

    /** Walks upstream (up, or toward the fullest neighbour) until a source is found. */
    private static TraceResult traceSourceCluster(ServerLevel level, BlockPos start, int budget) {
        // Each step moves one cell, so the budget bounds both the path length and the number of
        // cells visited.
        BlockPos cur = start.immutable();
        for (int step = 0; step < budget; step++) {
            BlockState st = level.getBlockState(cur);
            // Every move below lands on a liquid cell, so this can only fail on the first step,
            // for a dry start.
            if (!isLiquid(st)) {
                return new TraceResult(null, "traceLeftLiquid");
            }
            // Reaching a source ends the walk; the cluster is gathered around it within
            // PLUG_CLUSTER_RADIUS.
            if (st.getFluidState().isSource()) {
                return new TraceResult(collectClusterSources(level, cur), null);
            }
            // A source beside the current cell is taken before any move upward.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = cur.relative(d);
                if (!level.isLoaded(n)) continue;
                BlockState ns = level.getBlockState(n);
                if (isLiquid(ns) && ns.getFluidState().isSource()) {
                    return new TraceResult(collectClusterSources(level, n), null);
                }
            }
            // Liquid directly overhead is followed upward first, so a fall is climbed before any
            // sideways move.
            BlockPos above = cur.above();
            if (level.isLoaded(above) && isLiquid(level.getBlockState(above))) {
                cur = above.immutable();
                continue;
            }
            // Otherwise the walk moves to the horizontal neighbour holding strictly more liquid
            // than the current cell, climbing the level gradient toward its feed; equal levels do
            // not count, so a flat run with no higher neighbour ends in traceDeadEnd.
            BlockPos best = null;
            int bestAmt = st.getFluidState().getAmount();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = cur.relative(d);
                if (!level.isLoaded(n)) continue;
                BlockState ns = level.getBlockState(n);
                if (!isLiquid(ns)) continue;
                int amt = ns.getFluidState().getAmount();
                if (amt > bestAmt) {
                    bestAmt = amt;
                    best = n.immutable();
                }
            }
            if (best == null) {
                return new TraceResult(null, "traceDeadEnd");
            }
            cur = best;
        }
        // The budget ran out before a source was found, e.g. on a fall or flowing run longer than
        // the budget.
        return new TraceResult(null, "traceBudgetExhausted");
    }

    /**
     * waterLanding is the highest water landing found; lavaLandingSeen marks a qualifying lava
     * landing met at a height above any water landing found so far; truncated means the budget
     * ended the search with cells still queued.
     */
    private record LandingScan(@Nullable BlockPos waterLanding, boolean lavaLandingSeen, boolean truncated) {}

    /** Searches the connected liquid, highest cells first, for the highest water landing under a fall. */
    private static LandingScan findFirstLandingPlane(ServerLevel level, BlockPos start, int budget) {
        // A dry start reports no landing and no truncation, which tryPlanIsolate logs as noFall.
        if (!isLiquid(level.getBlockState(start))) {
            return new LandingScan(null, false, false);
        }
        Set<BlockPos> seen = new HashSet<>();
        // Max-heap on y, so among the queued cells the highest is examined next.
        PriorityQueue<BlockPos> queue = new PriorityQueue<>((a, b) -> Integer.compare(b.getY(), a.getY()));
        seen.add(start.immutable());
        queue.add(start.immutable());
        BlockPos bestWater = null;
        boolean lavaSeen = false;
        // The budget limits cells discovered rather than cells examined; the search stops once
        // more than budget cells have been discovered.
        while (!queue.isEmpty() && seen.size() <= budget) {
            BlockPos p = queue.poll();
            BlockState st = level.getBlockState(p);
            // A cell is tested only when it is higher than the best water landing so far, so a
            // lava landing is flagged only when met above it.
            if ((bestWater == null || p.getY() > bestWater.getY()) && isLandingCell(level, p, st)) {
                if (st.is(Blocks.LAVA)) {
                    lavaSeen = true;
                } else {
                    bestWater = p.immutable();
                }
            }
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (!seen.contains(n) && level.isLoaded(n) && isLiquid(level.getBlockState(n))) {
                    seen.add(n.immutable());
                    queue.add(n.immutable());
                }
            }
        }
        // truncated is true exactly when the loop stopped with cells still queued, i.e. the budget
        // ended the search.
        return new LandingScan(bestWater, lavaSeen, !queue.isEmpty());
    }

    /**
     * A landing is a source with a fall of at least ISOLATE_FALL_MIN directly above it, or a
     * flowing cell whose loaded cell below is not liquid and whose run counted from itself reaches
     * that length; an unloaded cell below does not disqualify it.
     */
    private static boolean isLandingCell(ServerLevel level, BlockPos p, BlockState st) {
        boolean standing = st.getFluidState().isSource();
        if (!standing) {
            BlockPos below = p.below();
            if (level.isLoaded(below) && isLiquid(level.getBlockState(below))) {
                return false;
            }
        }
        return fallRunFrom(level, standing ? p.above() : p) >= ISOLATE_FALL_MIN;
    }

    /** Counts full, non-source liquid cells upward from {@code c}, capped at ISOLATE_FALL_MIN. */
    private static int fallRunFrom(ServerLevel level, BlockPos c) {
        // Example: upward amounts 8, 8, 5 give 3, because the third cell is counted before the
        // loop stops; 8, 5 give 2; a source or dry cell at the start gives 0. The result never
        // exceeds ISOLATE_FALL_MIN.
        int run = 0;
        while (level.isLoaded(c)) {
            BlockState cs = level.getBlockState(c);
            FluidState fs = cs.getFluidState();
            if (!isLiquid(cs) || fs.isSource()) break;
            run++;
            if (fs.getAmount() < 8 || run >= ISOLATE_FALL_MIN) break;
            c = c.above();
        }
        return run;
    }

    /**
     * Horizontal flood from the landing over liquid cells that also have a fall above; it returns
     * null as soon as a fifth such cell is found, so a footprint holds one to
     * ISOLATE_FOOTPRINT_MAX cells.
     */
    @Nullable
    private static Set<BlockPos> collectFootprint(ServerLevel level, BlockPos landing) {
        Set<BlockPos> fp = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        fp.add(landing.immutable());
        queue.add(landing.immutable());
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                if (!fp.contains(n) && level.isLoaded(n) && isLiquid(level.getBlockState(n))
                        && hasFallAbove(level, n)) {
                    // The cap is checked before adding, so with 4 cells collected the next match
                    // aborts the whole footprint.
                    if (fp.size() >= ISOLATE_FOOTPRINT_MAX) {
                        return null;
                    }
                    BlockPos ni = n.immutable();
                    fp.add(ni);
                    queue.add(ni);
                }
            }
        }
        return fp;
    }

    /**
     * Footprint neighbours need the full run starting one cell above them, unlike a flowing
     * landing, which counts from itself.
     */
    private static boolean hasFallAbove(ServerLevel level, BlockPos pos) {
        return fallRunFrom(level, pos.above()) >= ISOLATE_FALL_MIN;
    }

    /**
     * Appends the landing coordinates to a decline reason only when the two-slot array was used
     * and a landing was recorded.
     */
    private static String isoLanding(String[] isoReason) {
        return isoReason.length > 1 && isoReason[1] != null ? " landing=(" + isoReason[1] + ")" : "";
    }

    /**
     * Adapts the live level to IsolationPlanner's cell queries; every query reports an unloaded
     * cell as not solid, not placeable and not liquid, and isProtected reports false when no
     * predicate was given.
     */
    private static IsolationPlanner.CellReader plannerReader(ServerLevel level, BlockProtectionPredicate protection) {
        return new IsolationPlanner.CellReader() {
            @Override
            public boolean isSolid(BlockPos pos) {
                if (!level.isLoaded(pos)) return false;
                BlockState st = level.getBlockState(pos);
                // Solid means a non-liquid block with a sturdy top face, so a block whose top face
                // is not sturdy counts as open.
                return !LiquidHandlerPrimitive.isLiquid(st) && st.isFaceSturdy(level, pos, Direction.UP);
            }

            @Override
            public boolean isProtected(BlockPos pos) {
                return protection != null && protection.isProtected(level, pos);
            }

            @Override
            public boolean isPlaceable(BlockPos pos) {
                // A wall may go only into air or liquid, and never into a cell holding a block
                // entity.
                if (level.isLoaded(pos) && level.getBlockEntity(pos) == null) {
                    BlockState st = level.getBlockState(pos);
                    return st.isAir() || LiquidHandlerPrimitive.isLiquid(st);
                }
                return false;
            }

            @Override
            public boolean isLiquid(BlockPos pos) {
                return level.isLoaded(pos) && LiquidHandlerPrimitive.isLiquid(level.getBlockState(pos));
            }
        };
    }

    /** Returns HANDLING when an ISOLATE session was started, otherwise null with the reason in reasonOut[0]. */
    @Nullable
    private static Result tryPlanIsolate(ServerLevel sLevel, Mob mob, BlockPos liquidTarget, int floorY,
                                         BlockProtectionPredicate protection, long now, String[] reasonOut) {
        // The landing search has its own budget of 1024 cells, independent of regionScanBound.
        LandingScan scan = findFirstLandingPlane(sLevel, liquidTarget, 1024);
        BlockPos landing = scan.waterLanding();
        if (landing == null) {
            // Lava takes priority over truncation when naming why no water landing was found.
            reasonOut[0] = scan.lavaLandingSeen() ? "lavaFall"
                    : scan.truncated() ? "noFall(scanTruncated)" : "noFall";
            return null;
        }
        // Only callers passing a two-slot array receive the landing coordinates, which is how
        // isoLanding gets them.
        if (reasonOut.length > 1) {
            reasonOut[1] = landing.getX() + "," + landing.getY() + "," + landing.getZ();
        }
        // null means more than ISOLATE_FOOTPRINT_MAX cells sit under the fall.
        Set<BlockPos> footprint = collectFootprint(sLevel, landing);
        if (footprint == null) {
            reasonOut[0] = "footprintOverCap";
            return null;
        }
        IsolationPlanner.CellReader reader = plannerReader(sLevel, protection);
        // The planner receives the footprint, the landing plane's y and a cap of
        // DEFAULT_MAX_ISOLATE_WALL_BLOCKS (24); any decline reason it reports ends the attempt
        // with that reason.
        IsolationPlanner.Cut cut = IsolationPlanner.compute(reader, footprint, landing.getY(),
                DEFAULT_MAX_ISOLATE_WALL_BLOCKS);
        if (cut.declineReason() != null) {
            reasonOut[0] = cut.declineReason();
            return null;
        }
        // The enclosed region is stored in the record's trimmed field; APPROACH, BUILD and VERIFY
        // test the mob and the liquid against it.
        Set<BlockPos> region = IsolationPlanner.region(footprint, cut.k(), landing.getY());
        // buildOrder arranges the wall cells given the mob's block position.
        List<BlockPos> walls = IsolationPlanner.buildOrder(reader, cut.walls(), mob.blockPosition());
        // The partition keeps buildOrder's sequence inside both groups and only moves occupied
        // cells to the end.
        if (walls.stream().anyMatch(w -> mobIntersectsCell(mob, w))) {
            // Cells the mob currently stands in are built last.
            List<BlockPos> reordered = new ArrayList<>();
            List<BlockPos> occupied = new ArrayList<>();
            for (BlockPos w : walls) {
                (mobIntersectsCell(mob, w) ? occupied : reordered).add(w);
            }
            reordered.addAll(occupied);
            walls = reordered;
        }
        // The first wall is the approach anchor; with no walls the landing is used and the session
        // starts directly in VERIFY.
        BlockPos anchor = walls.isEmpty() ? landing : walls.get(0);
        // ISOLATE record: target is the landing (also serverTick's load anchor), rim keeps the
        // original target, colBottomY is the landing plane used for approach and egress heights,
        // and colTopY one below it leaves an empty column range.
        SESSIONS.put(mob.getUUID(), new HandleRecord(sLevel.dimension(), Strategy.ISOLATE, landing.immutable(),
                List.copyOf(walls), 0, liquidTarget.immutable(), anchor.getX(), anchor.getZ(), landing.getY(),
                landing.getY() - 1, false, List.copyOf(region), false, floorY, now, now,
                walls.isEmpty() ? Phase.VERIFY : Phase.APPROACH, Double.NEGATIVE_INFINITY, now, Result.HANDLING));
        // Logged unthrottled, unlike the FILL and PLUG plan lines.
        Freedom.logPrimitiveActionUnthrottled("LiquidHandler", mob,
                "plan=ISOLATE walls=" + walls.size() + " free=" + cut.freeSides() + " k=" + cut.k()
                        + " ringCost=" + cut.ringCost() + " landing=(" + landing.getX() + "," + landing.getY()
                        + "," + landing.getZ() + ")");
        return Result.HANDLING;
    }

    /** Sources in the liquid connected to {@code seed} within PLUG_CLUSTER_RADIUS (Chebyshev). */
    private static List<BlockPos> collectClusterSources(ServerLevel level, BlockPos seed) {
        // Breadth-first search over loaded liquid in six directions, confined to a 9-wide cube
        // centred on the seed; sources reached through liquid are returned in discovery order, the
        // seed first when it is itself a source.
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        BlockPos s = seed.immutable();
        seen.add(s);
        queue.add(s);
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            if (level.getBlockState(p).getFluidState().isSource() && isLiquid(level.getBlockState(p))) {
                found.add(p);
            }
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (!seen.contains(n) && level.isLoaded(n)
                        && Math.max(Math.abs(n.getX() - s.getX()),
                        Math.max(Math.abs(n.getY() - s.getY()), Math.abs(n.getZ() - s.getZ())))
                        <= PLUG_CLUSTER_RADIUS
                        && isLiquid(level.getBlockState(n))) {
                    BlockPos ni = n.immutable();
                    seen.add(ni);
                    queue.add(ni);
                }
            }
        }
        return found;
    }

    /** Returns HANDLING when a PLUG session was started, a failure Result, or null (reason in reasonOut[0]). */
    private static Result tryPlanPlug(ServerLevel sLevel, Mob mob, List<BlockPos> sourcesIn, BlockPos origin,
                                      int floorY, int maxColumnTopY, BlockProtectionPredicate protection, long now,
                                      String[] reasonOut) {
        // Sorting a copy gives a fixed order for the height test and for ties below: the first of
        // several equally near sources wins.
        List<BlockPos> sources = new ArrayList<>(sourcesIn);
        sources.sort(FILL_ORDER);
        Set<BlockPos> sourceSet = new HashSet<>(sources);
        BlockPos primary = null;
        OpenSide side = null;
        BlockPos reachStand = null;
        double bestD = Double.MAX_VALUE;
        BlockPos mobPos = mob.blockPosition();

        // Sources at more than one y make the plan multi-height.
        boolean multiHeight = false;
        for (BlockPos src : sources) {
            if (src.getY() != sources.get(0).getY()) {
                multiHeight = true;
                break;
            }
        }
        // Sources at several heights prefer a reach stand; otherwise the climb column comes first.
        if (multiHeight) {
            // In each pass the source nearest the mob by squared block distance that has a usable
            // stand or side becomes primary; bestD only drops when one is found, so a failed pass
            // leaves the next pass starting from scratch.
            for (BlockPos src : sources) {
                BlockPos stand = findPlugReachStand(sLevel, src, sourceSet, maxColumnTopY);
                if (stand == null) continue;
                double d = src.distSqr(mobPos);
                if (d < bestD) {
                    bestD = d;
                    primary = src;
                    reachStand = stand;
                }
            }
        }
        // Open-side pass: a climb column beside the source.
        if (primary == null) {
            for (BlockPos src : sources) {
                OpenSide s = findPlugOpenSide(sLevel, src, floorY, sourceSet);
                if (s == null) continue;
                double d = src.distSqr(mobPos);
                if (d < bestD) {
                    bestD = d;
                    primary = src;
                    side = s;
                }
            }
        }
        // A same-height cluster with no open side falls back to a reach stand; a multi-height
        // cluster has already tried stands first, so they are not searched twice.
        if (primary == null && !multiHeight) {
            for (BlockPos src : sources) {
                BlockPos stand = findPlugReachStand(sLevel, src, sourceSet, maxColumnTopY);
                if (stand == null) continue;
                double d = src.distSqr(mobPos);
                if (d < bestD) {
                    bestD = d;
                    primary = src;
                    reachStand = stand;
                }
            }
        }
        // noOpenSide covers both kinds of search failing for every source.
        if (primary == null) {
            reasonOut[0] = "noOpenSide";
            return null;
        }

        // Sources more than PLUG_CLUSTER_RADIUS (4) from the primary on any axis are not sealed
        // but kept as trimmed, and residualFeedReason later reports them if they are still live
        // sources.
        List<BlockPos> sealList = new ArrayList<>(sources.size());
        List<BlockPos> trimmed = new ArrayList<>();
        for (BlockPos src : sources) {
            if (Math.max(Math.abs(src.getX() - primary.getX()),
                    Math.max(Math.abs(src.getY() - primary.getY()), Math.abs(src.getZ() - primary.getZ())))
                    > PLUG_CLUSTER_RADIUS) {
                trimmed.add(src);
                continue;
            }
            sealList.add(src);
        }
        // Only the seal list is checked: a protected source fails the whole plan as PROTECTED, a
        // block entity as UNREACHABLE, which tryHandle's flooded path reports as a veto.
        for (BlockPos src : sealList) {
            if (protection != null && protection.isProtected(sLevel, src)) return Result.PROTECTED;
            if (sLevel.getBlockEntity(src) != null) return Result.UNREACHABLE;
        }

        int colX;
        int colZ;
        int colBottomY;
        int colTopY;
        // A reach plan builds no column: bottom is the stand's y and top one below it, so healRung
        // and teardown find no cells to act on.
        if (reachStand != null) {
            colX = reachStand.getX();
            colZ = reachStand.getZ();
            colBottomY = reachStand.getY();
            colTopY = colBottomY - 1;
        } else {
            // A climb column sits at the open side's x,z and rises from floorY to one below the
            // primary, so standing on its top rung puts the feet at the source's height; e.g.
            // floorY 64 and source y 70 give rungs 64..69.
            colX = side.x();
            colZ = side.z();
            colBottomY = floorY;
            colTopY = primary.getY() - 1;
            // The column top must not exceed the caller's maxColumnTopY.
            if (colTopY > maxColumnTopY) return Result.CAP_REACHED;
            List<BlockPos> toPlace = new ArrayList<>();
            // Validates the column with the protection predicate; this list is discarded and
            // scanColumn runs again on arrival before any rung is placed.
            Result colCheck = scanColumn(sLevel, protection, colX, colZ, colBottomY, colTopY, toPlace);
            if (colCheck != null) return colCheck;
        }

        // PLUG record: target is the primary source (also serverTick's load anchor), rim keeps the
        // original liquid target for the residual re-trace, and reachSeal selects the branch in
        // every later phase.
        SESSIONS.put(mob.getUUID(), new HandleRecord(sLevel.dimension(), Strategy.PLUG, primary.immutable(),
                List.copyOf(sealList), 0, origin.immutable(), colX, colZ, colBottomY, colTopY, reachStand != null,
                List.copyOf(trimmed), false, floorY, now, now, Phase.APPROACH, Double.NEGATIVE_INFINITY, now,
                Result.HANDLING));
        if (Freedom.shouldLogAction("LiquidHandler", mob)) {
            Freedom.logPrimitiveAction("LiquidHandler", mob,
                    "plan=PLUG sources=" + sealList.size() + " mode=" + (reachStand != null ? "reach" : "climb")
                            + (reachStand != null && multiHeight ? " route=multiHeight" : "")
                            + (trimmed.isEmpty() ? "" : " trimmed=" + trimmed.size())
                            + " primary=(" + primary.getX() + "," + primary.getY() + "," + primary.getZ()
                            + ") col=(" + colX + "," + colBottomY + ".." + colTopY + "," + colZ + ")");
        }
        return Result.HANDLING;
    }

    /**
     * Only the water and lava blocks count; a block of any other type holding fluid is not treated
     * as liquid by this check.
     */
    private static boolean isLiquid(BlockState st) {
        return st.is(Blocks.WATER) || st.is(Blocks.LAVA);
    }

    /**
     * Places gravel only into a loaded water or lava block without a block entity and reports
     * whether it did; flag 3 sends neighbour updates and syncs clients.
     */
    private static boolean fillCell(ServerLevel level, BlockPos cell) {
        if (!level.isLoaded(cell)) return false;
        if (level.getBlockEntity(cell) != null) return false;
        BlockState st = level.getBlockState(cell);
        if (!st.is(Blocks.WATER) && !st.is(Blocks.LAVA)) return false;
        level.setBlock(cell, Blocks.GRAVEL.defaultBlockState(), 3);
        return true;
    }

    /**
     * The pour cursor advances only after a placement, so a failed placement retries the same cell
     * on the next tick.
     */
    static int nextPourIndex(int idx, boolean placed) {
        return placed ? idx + 1 : idx;
    }

    /** Connected liquid around {@code start}, or null when it exceeds {@code maxCells}. */
    private static Set<BlockPos> floodLiquid(ServerLevel level, BlockPos start, int maxCells) {
        // The start cell enters the set without a liquid test; callers check it first.
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        BlockPos s = start.immutable();
        seen.add(s);
        queue.add(s);
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (!seen.contains(n) && level.isLoaded(n) && isLiquid(level.getBlockState(n))) {
                    // Checked before adding, so the set can hold exactly maxCells but no more;
                    // e.g. with 256 collected the next new liquid neighbour returns null.
                    if (seen.size() >= maxCells) return null;
                    seen.add(n.immutable());
                    queue.add(n);
                }
            }
        }
        return seen;
    }

    /** Closest standable cell beside an open-topped body column, within one block of the floor. */
    private static BlockPos findFillRim(ServerLevel level, Set<BlockPos> body, BlockPos mobPos, int floorY) {
        // For each open-topped body cell, each horizontal neighbour outside the body is tried at
        // its own height and one above; a candidate must be within one block of floorY, loaded and
        // standable, and the nearest to the mob by squared distance in long arithmetic wins, the
        // first found on ties.
        BlockPos best = null;
        long bestScore = Long.MAX_VALUE;
        for (BlockPos cell : body) {
            if (!columnOpenTop(level, body, cell)) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos sideways = cell.relative(d);
                if (body.contains(sideways)) continue;
                for (int dy = 0; dy <= 1; dy++) {
                    BlockPos r = sideways.above(dy);
                    if (!body.contains(r) && Math.abs(r.getY() - floorY) <= 1 && level.isLoaded(r)
                            && isStandable(level, r)) {
                        long dx = r.getX() - mobPos.getX();
                        long ddy = r.getY() - mobPos.getY();
                        long dz = r.getZ() - mobPos.getZ();
                        long score = dx * dx + ddy * ddy + dz * dz;
                        if (score < bestScore) {
                            bestScore = score;
                            best = r.immutable();
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Finds the highest body cell in the same x,z column by scanning the whole body, then tests
     * the cell above it: open means air, liquid, a climb block, or a block whose bottom face is
     * not sturdy. An unloaded cell there is treated as closed.
     */
    private static boolean columnOpenTop(ServerLevel level, Set<BlockPos> body, BlockPos cell) {
        int topY = cell.getY();
        for (BlockPos b : body) {
            if (b.getX() == cell.getX() && b.getZ() == cell.getZ() && b.getY() > topY) {
                topY = b.getY();
            }
        }
        BlockPos above = new BlockPos(cell.getX(), topY + 1, cell.getZ());
        if (!level.isLoaded(above)) return false;
        BlockState st = level.getBlockState(above);
        return st.isAir() || isLiquid(st) || ClimbScaffoldBlock.is(st)
                || !st.isFaceSturdy(level, above, Direction.DOWN);
    }

    /**
     * Air at feet and head over a block with a sturdy top face; loading is not checked here, so
     * callers test the feet cell first.
     */
    private static boolean isStandable(ServerLevel level, BlockPos pos) {
        BlockState feet = level.getBlockState(pos);
        if (!feet.isAir()) return false;
        BlockPos below = pos.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return false;
        BlockPos head = pos.above();
        return level.getBlockState(head).isAir();
    }

    /**
     * The x,z of a climb column; its height comes from floorY and the primary source.
     */
    private record OpenSide(int x, int z) {}

    /** A horizontal neighbour of the source with clear head room and a sturdy floor at floorY - 1. */
    private static OpenSide findPlugOpenSide(ServerLevel level, BlockPos source, int floorY, Set<BlockPos> sealSet) {
        // Directions are tried in horizontal plane order and the first match wins, not the one
        // nearest the mob. The cell beside the source must be air, a climb block or water and not
        // a seal cell, its head cell air or a climb block, and the floor under floorY in that
        // column sturdy, since the column is built from floorY upward.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos at = source.relative(d);
            if (level.isLoaded(at) && !sealSet.contains(at) && isAirOrClimbOrWater(level, at)) {
                BlockPos head = at.above();
                BlockState headSt = level.getBlockState(head);
                if (!headSt.isAir() && !ClimbScaffoldBlock.is(headSt)) continue;
                BlockPos floor = new BlockPos(at.getX(), floorY - 1, at.getZ());
                if (level.isLoaded(floor) && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                    return new OpenSide(at.getX(), at.getZ());
                }
            }
        }
        return null;
    }

    /** Closest standable cell near the source, facing one of its exposed faces and not poured on. */
    private static BlockPos findPlugReachStand(ServerLevel level, BlockPos source, Set<BlockPos> sealSet,
                                               int maxColumnTopY) {
        // Exposed faces are the source's six sides whose loaded neighbour is air, liquid or a
        // climb block and is not another seal cell; with none the source cannot be reached from
        // any stand.
        List<Direction> exposedDirs = new ArrayList<>(6);
        for (Direction d : Direction.values()) {
            BlockPos n = source.relative(d);
            if (level.isLoaded(n) && !sealSet.contains(n)) {
                BlockState st = level.getBlockState(n);
                if (st.isAir() || isLiquid(st) || ClimbScaffoldBlock.is(st)) {
                    exposedDirs.add(d);
                }
            }
        }
        if (exposedDirs.isEmpty()) return null;

        // Columns (x,z packed into a long) holding a source are never stood in.
        Set<Long> sourceColumns = new HashSet<>(sealSet.size());
        // clusterTopY is the highest seal cell's y, the top of the overhead scan below.
        int clusterTopY = source.getY();
        for (BlockPos s : sealSet) {
            // x goes in the upper 32 bits and z in the lower 32 through the mask, so a negative z
            // does not spill into the x half.
            sourceColumns.add(((long) s.getX() << 32) ^ (s.getZ() & 0xffffffffL));
            clusterTopY = Math.max(clusterTopY, s.getY());
        }

        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Candidates lie in the 5 by 5 square around the source column, excluding the centre, from
        // one above to two below the source, upper layers first; the first found keeps ties on
        // distance.
        for (int dy = 1; dy >= -2; dy--) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    int cx = source.getX() + dx;
                    int cz = source.getZ() + dz;
                    // Also skips stands whose feet would be above maxColumnTopY.
                    if (sourceColumns.contains(((long) cx << 32) ^ (cz & 0xffffffffL))
                            || source.getY() + dy > maxColumnTopY) {
                        continue;
                    }
                    mp.set(cx, source.getY() + dy, cz);
                    if (!level.isLoaded(mp) || sealSet.contains(mp) || !isStandable(level, mp)) continue;
                    // The stand must lie on the side an exposed face opens toward: any exposed
                    // vertical face accepts every candidate, and a horizontal face needs a
                    // positive dot product with the offset; e.g. an east face (stepX 1) accepts dx
                    // 2, dz -1 but rejects dx -1, dz 2.
                    boolean facing = false;
                    for (Direction d : exposedDirs) {
                        if (d.getAxis().isVertical() || d.getStepX() * dx + d.getStepZ() * dz > 0) {
                            facing = true;
                            break;
                        }
                    }
                    if (!facing) continue;
                    // A stand is rejected when its column holds liquid anywhere from two above the
                    // feet, just over the head, up to one above the cluster's top.
                    boolean pouredOn = false;
                    int standY = source.getY() + dy;
                    for (int y = standY + 2; y <= clusterTopY + 1; y++) {
                        mp.setY(y);
                        if (level.isLoaded(mp) && isLiquid(level.getBlockState(mp))) {
                            pouredOn = true;
                            break;
                        }
                    }
                    if (pouredOn) continue;
                    // The overhead scan moved mp's y, so it is reset to the stand before measuring
                    // the distance to the source.
                    mp.set(cx, standY, cz);
                    double d = mp.distSqr(source);
                    if (d < bestD) {
                        bestD = d;
                        best = mp.immutable();
                    }
                }
            }
        }
        return best;
    }

    /**
     * Lava is excluded, so open sides and DESCEND moves do not accept lava cells.
     */
    private static boolean isAirOrClimbOrWater(ServerLevel level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        return st.isAir() || ClimbScaffoldBlock.is(st) || st.is(Blocks.WATER);
    }

    /** Collects the column cells needing a climb block; returns a failure Result or null when clear. */
    private static Result scanColumn(ServerLevel level, BlockProtectionPredicate protection, int x, int z,
                                     int bottomY, int topY, List<BlockPos> toPlace) {
        // Bottom to top: a protected cell fails at once, an existing climb block is kept, air or
        // water is queued for a rung, and anything else, lava included, yields BLOCKED. toPlace
        // may already be partly filled when a failure is returned.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int y = bottomY; y <= topY; y++) {
            mp.set(x, y, z);
            if (protection != null && protection.isProtected(level, mp)) return Result.PROTECTED;
            BlockState st = level.getBlockState(mp);
            if (ClimbScaffoldBlock.is(st)) continue;
            if (!st.isAir() && !st.is(Blocks.WATER)) return Result.BLOCKED;
            toPlace.add(mp.immutable());
        }
        return null;
    }

    /**
     * Records are immutable, so refreshing the liveness stamp needs a full copy; every other field
     * is carried over.
     */
    private static HandleRecord withCall(HandleRecord r, long now) {
        return new HandleRecord(r.dim(), r.strategy(), r.target(), r.fillCells(), r.fillIndex(), r.rim(),
                r.colX(), r.colZ(), r.colBottomY(), r.colTopY(), r.reachSeal(), r.trimmed(), r.residualFeed(),
                r.floorY(), r.firstPlacedTick(), now, r.phase(), r.bestProgress(), r.lastProgressTick(), r.state());
    }

    /**
     * Copy with a new phase, cursor, state and progress fields; lastCallTick and residualFeed are
     * preserved, so only tryHandle moves the liveness clock.
     */
    private static HandleRecord advance(HandleRecord r, Phase phase, int fillIndex, Result state,
                                        double bestProgress, long lastProgressTick) {
        return new HandleRecord(r.dim(), r.strategy(), r.target(), r.fillCells(), fillIndex, r.rim(),
                r.colX(), r.colZ(), r.colBottomY(), r.colTopY(), r.reachSeal(), r.trimmed(), r.residualFeed(),
                r.floorY(), r.firstPlacedTick(), r.lastCallTick(), phase, bestProgress, lastProgressTick, state);
    }

    /**
     * Each session is visited once per call; ConcurrentHashMap's iterator allows removal during
     * the loop, and setValue on its entries writes the new record back into the map.
     */
    public static void serverTick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, HandleRecord>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, HandleRecord> entry = it.next();
            UUID uuid = entry.getKey();
            HandleRecord rec = entry.getValue();

            ServerLevel level = server.getLevel(rec.dim());
            // A dimension no longer present drops the session without touching any blocks.
            if (level == null) { it.remove(); continue; }

            // While the work anchor is unloaded no progress is made; only the hard timeout runs.
            BlockPos anchor = rec.target();
            if (!level.isLoaded(anchor)) {
                // The hard timeout counts from planning, not from the last call: a session planned
                // at tick 1000 is dropped once game time passes 25000 while its anchor stays
                // unloaded. No teardown runs on this path, and the grace check is not reached
                // while unloaded.
                if (level.getGameTime() - rec.firstPlacedTick() > HARD_TIMEOUT_TICKS) {
                    Freedom.LOGGER.warn("[LiquidHandler CLEANUP] chunk-unload hard-timeout for mob {} after {} ticks (work anchor {} still unloaded); dropping tracker without destroying blocks (the per-block fuse clears any column on reload).",
                            uuid, level.getGameTime() - rec.firstPlacedTick(), anchor);
                    it.remove();
                }
                continue;
            }

            Entity entity = level.getEntity(uuid);
            // A missing or dead mob ends the session and removes a PLUG session's climb column.
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                teardown(level, rec);
                it.remove();
                continue;
            }

            long now = level.getGameTime();
            // The caller must call tryHandle at least every GRACE_TICKS (20) ticks: a last call at
            // tick 500 keeps the session through tick 520 and tears it down at 521. This runs
            // before the terminal handling, so held terminal sessions expire the same way.
            if (now - rec.lastCallTick() > GRACE_TICKS) {
                teardown(level, rec);
                it.remove();
                continue;
            }

            // Terminal sessions are not driven any further.
            if (rec.state() != Result.HANDLING) {
                // Residual terminals are torn down 60 ticks after their failure stamp, which lets
                // the next tryHandle plan afresh; other terminals stay until polling lapses or the
                // mob dies.
                if (rec.residualFeed() && now - rec.lastProgressTick() > RESIDUAL_RETRY_TICKS) {
                    teardown(level, rec);
                    it.remove();
                    continue;
                }
                long heldFor = now - rec.lastProgressTick();
                // Successful terminals stay silent; failed ones log each time the held time is a
                // multiple of 200, e.g. 200, 400 and 600 ticks after the stamp.
                if (rec.state() != Result.ISOLATED && rec.state() != Result.NEUTRALIZED && heldFor > 0L
                        && heldFor % HELD_LOG_INTERVAL_TICKS == 0L) {
                    BlockPos feet = mob.blockPosition();
                    Freedom.LOGGER.info("[LiquidHandler HELD] mob {} result={} phase={} pos=({},{},{}) heldTicks={} \u2014 terminal session held while polled; re-target, raise the cap, or clear the obstruction (non-residual terminals never self-expire)",
                            mob.getUUID(), rec.state(), rec.phase(), feet.getX(), feet.getY(), feet.getZ(),
                            heldFor);
                }
                continue;
            }

            // drive returns a new record, which replaces the old one in the map.
            entry.setValue(drive(level, mob, rec, now));
        }
    }

    /**
     * Each strategy's driver handles only its own phases and returns the record unchanged for any
     * other phase.
     */
    private static HandleRecord drive(ServerLevel level, Mob mob, HandleRecord rec, long now) {
        return switch (rec.strategy()) {
            case FILL -> driveFill(level, mob, rec, now);
            case PLUG -> drivePlug(level, mob, rec, now);
            case ISOLATE -> driveIsolate(level, mob, rec, now);
        };
    }

    /**
     * FILL walks to the rim, then pours one cell per tick.
     */
    private static HandleRecord driveFill(ServerLevel level, Mob mob, HandleRecord rec, long now) {
        BlockPos rim = rec.rim();
        switch (rec.phase()) {
            case APPROACH -> {
                // Arrival uses horizontal distance to the rim's block centre only; height is
                // ignored.
                double dx = rim.getX() + 0.5 - mob.getX();
                double dz = rim.getZ() + 0.5 - mob.getZ();
                double horiz = Math.sqrt(dx * dx + dz * dz);
                // The mob must also be clear of every fill cell, since POUR does not place into a
                // cell the mob overlaps.
                if (horiz < APPROACH_ARRIVAL_DIST && !mobIntersectsAnyCell(mob, rec.fillCells())) {
                    mob.getNavigation().stop();
                    return advance(rec, Phase.POUR, rec.fillIndex(), Result.HANDLING, Double.NEGATIVE_INFINITY, now);
                }
                // No closer approach for more than STALL_TICKS (100) since the last gain gives
                // UNREACHABLE, held without a residual retry.
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, "APPROACH", now);
                }
                mob.getNavigation().moveTo(rim.getX() + 0.5, rim.getY(), rim.getZ() + 0.5, 1.0);
                maybeAssistApproach(level, mob, rim.getX() + 0.5, rim.getZ() + 0.5);
                // Progress is the negative distance, so getting closer raises it; e.g. 5.2 then
                // 4.9 gives -5.2 then -4.9, a gain that restamps lastProgressTick.
                double progress = -horiz;
                boolean gained = progress > rec.bestProgress();
                return advance(rec, Phase.APPROACH, rec.fillIndex(), Result.HANDLING,
                        Math.max(progress, rec.bestProgress()), gained ? now : rec.lastProgressTick());
            }
            case POUR -> {
                // Cells already dry, by this pour or otherwise, are skipped, and skipping counts
                // as progress because the cursor moves.
                int startIdx = rec.fillIndex();
                int idx = startIdx;
                List<BlockPos> cells = rec.fillCells();
                // Skip cells that are no longer liquid.
                while (idx < cells.size() && !isLiquid(level.getBlockState(cells.get(idx)))) {
                    idx++;
                }
                // NEUTRALIZED once the cursor passes the last listed cell; cells excluded at
                // planning are not rechecked.
                if (idx >= cells.size()) {
                    Freedom.logPrimitiveActionUnthrottled("LiquidHandler", mob,
                            "NEUTRALIZED FILL cells=" + cells.size());
                    return advance(rec, Phase.POUR, idx, Result.NEUTRALIZED, rec.bestProgress(), now);
                }
                BlockPos cell = cells.get(idx);
                boolean mobInCell = mobIntersectsCell(mob, cell);
                // The stall test runs before pouring and measures time since the cursor last
                // moved.
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, mobInCell ? "POUR (cursor held: mob standing in fill cell)" : "POUR",
                            now);
                }
                // While the mob overlaps the cell it is sent back toward the rim and the cursor
                // holds.
                if (mobInCell) {
                    mob.getNavigation().moveTo(rim.getX() + 0.5, rim.getY(), rim.getZ() + 0.5, 1.0);
                    maybeAssistApproach(level, mob, rim.getX() + 0.5, rim.getZ() + 0.5);
                }
                // At most one gravel block is placed per tick.
                boolean placed = !mobInCell && fillCell(level, cell);
                int nextIdx = nextPourIndex(idx, placed);
                boolean progressed = nextIdx > startIdx;
                return advance(rec, Phase.POUR, nextIdx, Result.HANDLING, rec.bestProgress(),
                        progressed ? now : rec.lastProgressTick());
            }
            default -> {
                return rec;
            }
        }
    }

    /**
     * feet is read once before any movement this tick and is used for ASCEND's progress and the
     * SEAL and DESCEND checks.
     */
    private static HandleRecord drivePlug(ServerLevel level, Mob mob, HandleRecord rec, long now) {
        BlockPos feet = mob.blockPosition();
        switch (rec.phase()) {
            case APPROACH -> {
                double dx = rec.colX() + 0.5 - mob.getX();
                double dz = rec.colZ() + 0.5 - mob.getZ();
                double horiz = Math.sqrt(dx * dx + dz * dz);
                // Arrival is within 3 blocks horizontally of the column or stand.
                if (horiz < APPROACH_ARRIVAL_DIST) {
                    // A climb plug needs only the distance; a reach plug also needs the mob out of
                    // water and lava, outside every seal cell, and within 1.5 blocks of the
                    // stand's y.
                    boolean reachArrived = !rec.reachSeal()
                            || (!mob.isInWater() && !mob.isInLava()
                            && !mobIntersectsAnyCell(mob, rec.fillCells())
                            && Math.abs(mob.getY() - rec.colBottomY()) <= 1.5);
                    if (reachArrived) {
                        if (!rec.reachSeal()) {
                            List<BlockPos> toPlace = new ArrayList<>();
                            // The column is rescanned without the predicate, so only a cell that
                            // turned non-air, non-water and non-climb since planning can fail it,
                            // as BLOCKED.
                            Result colCheck = scanColumn(level, null, rec.colX(), rec.colZ(), rec.colBottomY(),
                                    rec.colTopY(), toPlace);
                            if (colCheck != null) {
                                mob.getNavigation().stop();
                                // The failure is marked residual and stamped now, so serverTick
                                // tears it down after 60 ticks and a later call can plan again.
                                return new HandleRecord(rec.dim(), rec.strategy(), rec.target(), rec.fillCells(),
                                        rec.fillIndex(), rec.rim(), rec.colX(), rec.colZ(), rec.colBottomY(),
                                        rec.colTopY(), rec.reachSeal(), rec.trimmed(), true, rec.floorY(),
                                        rec.firstPlacedTick(), rec.lastCallTick(), Phase.APPROACH,
                                        rec.bestProgress(), now, colCheck);
                            }
                            // All rungs are placed in one tick, bottom to top, each with a block
                            // update.
                            BlockState climb = ClimbScaffoldBlock.placementState();
                            for (BlockPos p : toPlace) {
                                level.setBlockAndUpdate(p, climb);
                            }
                        }
                        mob.getNavigation().stop();
                        // A reach plug goes straight to SEAL; a climb plug climbs first.
                        return advance(rec, rec.reachSeal() ? Phase.SEAL : Phase.ASCEND, rec.fillIndex(),
                                Result.HANDLING, Double.NEGATIVE_INFINITY, now);
                    }
                }
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, "APPROACH", now);
                }
                // Navigation aims at the column's bottom y at its x,z centre.
                mob.getNavigation().moveTo(rec.colX() + 0.5, rec.colBottomY(), rec.colZ() + 0.5, 1.0);
                maybeAssistApproach(level, mob, rec.colX() + 0.5, rec.colZ() + 0.5);
                double progress = -horiz;
                boolean gained = progress > rec.bestProgress();
                return advance(rec, Phase.APPROACH, rec.fillIndex(), Result.HANDLING,
                        Math.max(progress, rec.bestProgress()), gained ? now : rec.lastProgressTick());
            }
            case ASCEND -> {
                // Up once the feet block is at or above the primary source's y, on the column's
                // x,z, and over a climb block or sturdy top face.
                if (feet.getY() >= rec.target().getY() && feet.getX() == rec.colX() && feet.getZ() == rec.colZ()
                        && isSupported(level, feet)) {
                    return advance(rec, Phase.SEAL, rec.fillIndex(), Result.HANDLING, Double.NEGATIVE_INFINITY, now);
                }
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, "ASCEND", now);
                }
                // Navigation is stopped and the mob is teleported to the column centre at its
                // current height, so the climb stays in the column.
                mob.getNavigation().stop();
                mob.moveTo(rec.colX() + 0.5, mob.getY(), rec.colZ() + 0.5);
                BlockPos onColumn = mob.blockPosition();
                // Replaces air or water at the mob's feet cell with a rung when that cell lies
                // inside the column.
                healRung(level, rec, onColumn);
                // The jump is issued only while the feet are inside a climb block.
                if (ClimbScaffoldBlock.is(level.getBlockState(onColumn))) {
                    mob.getJumpControl().jump();
                    if (mob.isInWater()) {
                        // Jumping alone does not climb in water; lift the mob directly.
                        double lift = Math.min(mob.getY() + ASCEND_DRIVE, rec.target().getY());
                        // The lift is skipped when the raised bounding box would collide.
                        if (level.noCollision(mob, mob.getBoundingBox().move(0.0, lift - mob.getY(), 0.0))) {
                            mob.moveTo(rec.colX() + 0.5, lift, rec.colZ() + 0.5);
                            mob.setDeltaMovement(0.0, 0.0, 0.0);
                            mob.resetFallDistance();
                            lastAscendUsedLiftForTesting = true;
                        }
                    }
                }
                // Progress is the feet block's y, so the stall clock resets only when the mob
                // reaches a new highest block row.
                double progress = feet.getY();
                boolean gained = progress > rec.bestProgress();
                return advance(rec, Phase.ASCEND, rec.fillIndex(), Result.HANDLING,
                        Math.max(progress, rec.bestProgress()), gained ? now : rec.lastProgressTick());
            }
            case SEAL -> {
                List<BlockPos> seals = rec.fillCells();
                int idx = rec.fillIndex();
                // A climb plug keeps the rung under the mob's feet in place while it seals.
                if (!rec.reachSeal()) {
                    healRung(level, rec, feet.below());
                }
                // Every listed seal has been handled; before finishing, new sources beside the
                // seals are looked for.
                if (idx >= seals.size()) {
                    // New sources formed next to the seals are appended and sealed too.
                    List<BlockPos> minted = findMintedSources(level, seals);
                    // Minted sources are appended after the existing seals while idx stays at the
                    // old size, so the cursor now points at the first of them and they are sealed
                    // on the following ticks.
                    if (!minted.isEmpty()) {
                        for (BlockPos m : minted) {
                            // A block entity in a minted source cannot be sealed and ends the
                            // session as a plain stall, without residual retry.
                            if (level.getBlockEntity(m) != null) {
                                return stall(rec, mob, "SEAL (unsealable minted source)", now);
                            }
                        }
                        List<BlockPos> extended = new ArrayList<>(seals);
                        extended.addAll(minted);
                        return new HandleRecord(rec.dim(), rec.strategy(), rec.target(), List.copyOf(extended), idx,
                                rec.rim(), rec.colX(), rec.colZ(), rec.colBottomY(), rec.colTopY(), rec.reachSeal(),
                                rec.trimmed(), rec.residualFeed(), rec.floorY(), rec.firstPlacedTick(),
                                rec.lastCallTick(), Phase.SEAL, rec.bestProgress(), now, Result.HANDLING);
                    }
                    // A reach plug has no descent, so it verifies here.
                    if (rec.reachSeal()) {
                        String residual = residualFeedReason(level, rec);
                        // An empty reason means a cell to check is unloaded; the session waits
                        // without progress and stalls after 100 ticks.
                        if (residual != null && residual.isEmpty()) {
                            if (now - rec.lastProgressTick() > STALL_TICKS) {
                                return stall(rec, mob, "SEAL (unverifiable: unloaded cell)", now);
                            }
                            return advance(rec, Phase.SEAL, idx, Result.HANDLING, rec.bestProgress(),
                                    rec.lastProgressTick());
                        }
                        // A residual reason ends the session as UNREACHABLE, marked for retry
                        // after 60 ticks.
                        if (residual != null) {
                            return stallResidual(rec, mob, "SEAL", residual, now);
                        }
                        Freedom.logPrimitiveActionUnthrottled("LiquidHandler", mob,
                                "NEUTRALIZED PLUG (reach) sealed sources=" + seals.size());
                        return advance(rec, Phase.SEAL, idx, Result.NEUTRALIZED, rec.bestProgress(), now);
                    }
                    // A climb plug verifies only after descending.
                    Freedom.logPrimitiveActionUnthrottled("LiquidHandler", mob,
                            "sealed sources=" + seals.size() + " -> DESCEND");
                    return advance(rec, Phase.DESCEND, rec.fillIndex(), Result.HANDLING, Double.NEGATIVE_INFINITY,
                            now);
                }
                // The mob's own box blocks sealing the cell it overlaps; the cursor holds without
                // progress and stalls after 100 ticks.
                boolean mobInSealCell = mobIntersectsCell(mob, seals.get(idx));
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob,
                            mobInSealCell ? "SEAL (cursor held: mob standing in source cell)" : "SEAL", now);
                }
                if (mobInSealCell) {
                    return advance(rec, Phase.SEAL, idx, Result.HANDLING, rec.bestProgress(),
                            rec.lastProgressTick());
                }
                BlockPos sealAt = seals.get(idx);
                // The outcome decides the cursor: PLUGGED, ALREADY_SOLID and NOT_LIQUID_SOURCE
                // advance it, GATE_FAILED retries next tick without progress, and any other
                // outcome ends the session as BLOCKED without residual retry.
                SourcePlugPrimitive.Result r = SourcePlugPrimitive.tryPlug(level, sealAt,
                        SourcePlugPrimitive.defaultSealState());
                if (r != SourcePlugPrimitive.Result.PLUGGED && r != SourcePlugPrimitive.Result.ALREADY_SOLID
                        && r != SourcePlugPrimitive.Result.NOT_LIQUID_SOURCE) {
                    if (r == SourcePlugPrimitive.Result.GATE_FAILED) {
                        return advance(rec, Phase.SEAL, idx, Result.HANDLING, rec.bestProgress(),
                                rec.lastProgressTick());
                    }
                    return advance(rec, Phase.SEAL, idx, Result.BLOCKED, rec.bestProgress(), now);
                }
                // Outcomes that advance without PLUGGED are logged; the completion check re-reads
                // every seal cell.
                if (r != SourcePlugPrimitive.Result.PLUGGED) {
                    Freedom.LOGGER.info("[LiquidHandler SEAL-SKIP] entity={} uuid={} pos=({},{},{}) result={} (counted sealed; completion re-verifies)",
                            mob.getType().getDescriptionId(), mob.getUUID(),
                            sealAt.getX(), sealAt.getY(), sealAt.getZ(), r);
                }
                // Advancing the cursor counts as progress.
                return advance(rec, Phase.SEAL, idx + 1, Result.HANDLING, rec.bestProgress(), now);
            }
            case DESCEND -> {
                // Down once on the column's x,z with the mob's y within 0.1 of floorY; fall
                // distance is cleared before verifying.
                if (feet.getX() == rec.colX() && feet.getZ() == rec.colZ() && mob.getY() <= rec.floorY() + 0.1) {
                    mob.resetFallDistance();
                    // Same verification as reach SEAL: unloaded cells wait, a residual reason
                    // retries, and null means NEUTRALIZED. The climb column stays until serverTick
                    // tears the session down.
                    String residual = residualFeedReason(level, rec);
                    if (residual != null && residual.isEmpty()) {
                        if (now - rec.lastProgressTick() > STALL_TICKS) {
                            return stall(rec, mob, "DESCEND (unverifiable: unloaded cell)", now);
                        }
                        return advance(rec, Phase.DESCEND, rec.fillIndex(), Result.HANDLING, rec.bestProgress(),
                                rec.lastProgressTick());
                    }
                    if (residual != null) {
                        return stallResidual(rec, mob, "DESCEND", residual, now);
                    }
                    Freedom.logPrimitiveActionUnthrottled("LiquidHandler", mob,
                            "NEUTRALIZED PLUG feetY=" + feet.getY());
                    return advance(rec, Phase.DESCEND, rec.fillIndex(), Result.NEUTRALIZED, rec.bestProgress(), now);
                }
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, "DESCEND", now);
                }
                // Descent is driven directly: each tick lowers the target by 0.15 at most and
                // never below floorY; e.g. from y 64.1 with floorY 64 the target is 64.0.
                mob.getNavigation().stop();
                // Missing rungs at the current feet cell are restored on the way down.
                healRung(level, rec, mob.blockPosition());
                double newY = Math.max(rec.floorY(), mob.getY() - DESCEND_DRIVE);
                BlockPos destFeet = BlockPos.containing(rec.colX() + 0.5, newY, rec.colZ() + 0.5);
                // The mob moves only when the destination feet and head cells are air, climb or
                // water; otherwise it stays, and progress stops once newY no longer improves.
                if (isAirOrClimbOrWater(level, destFeet) && isAirOrClimbOrWater(level, destFeet.above())) {
                    mob.moveTo(rec.colX() + 0.5, newY, rec.colZ() + 0.5);
                    mob.setDeltaMovement(0.0, 0.0, 0.0);
                    mob.resetFallDistance();
                }
                // Progress is the negative target height, so going down counts as a gain.
                double progress = -newY;
                boolean gained = progress > rec.bestProgress();
                return advance(rec, Phase.DESCEND, rec.fillIndex(), Result.HANDLING,
                        Math.max(progress, rec.bestProgress()), gained ? now : rec.lastProgressTick());
            }
            default -> {
                return rec;
            }
        }
    }

    /**
     * ISOLATE walks to the first wall, builds the walls in list order, then verifies containment.
     */
    private static HandleRecord driveIsolate(ServerLevel level, Mob mob, HandleRecord rec, long now) {
        switch (rec.phase()) {
            case APPROACH -> {
                double dx = rec.colX() + 0.5 - mob.getX();
                double dz = rec.colZ() + 0.5 - mob.getZ();
                double horiz = Math.sqrt(dx * dx + dz * dz);
                // The mob must be outside the enclosed region before building starts.
                if (horiz < APPROACH_ARRIVAL_DIST && !mobIntersectsAnyCell(mob, rec.trimmed())) {
                    mob.getNavigation().stop();
                    return advance(rec, Phase.BUILD, rec.fillIndex(), Result.HANDLING, Double.NEGATIVE_INFINITY,
                            now);
                }
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, "APPROACH", now);
                }
                // Navigation aims at the anchor column at the landing plane's y.
                mob.getNavigation().moveTo(rec.colX() + 0.5, rec.colBottomY(), rec.colZ() + 0.5, 1.0);
                maybeAssistApproach(level, mob, rec.colX() + 0.5, rec.colZ() + 0.5);
                double progress = -horiz;
                boolean gained = progress > rec.bestProgress();
                return advance(rec, Phase.APPROACH, rec.fillIndex(), Result.HANDLING,
                        Math.max(progress, rec.bestProgress()), gained ? now : rec.lastProgressTick());
            }
            case BUILD -> {
                List<BlockPos> walls = rec.fillCells();
                int idx = rec.fillIndex();
                // Every wall has been handled, so verification starts with fresh progress.
                if (idx >= walls.size()) {
                    return advance(rec, Phase.VERIFY, idx, Result.HANDLING, Double.NEGATIVE_INFINITY, now);
                }
                BlockPos w = walls.get(idx);
                // An unloaded wall cell holds the cursor without progress and becomes a residual
                // failure after 100 ticks.
                if (!level.isLoaded(w)) {
                    if (now - rec.lastProgressTick() > STALL_TICKS) {
                        return stallResidual(rec, mob, "BUILD", "transient hold: wall cell unloaded", now);
                    }
                    return advance(rec, Phase.BUILD, idx, Result.HANDLING, rec.bestProgress(),
                            rec.lastProgressTick());
                }
                BlockState st = level.getBlockState(w);
                // A cell already holding any non-air, non-liquid block is accepted and counts as
                // progress; VERIFY later requires it to have a sturdy top.
                if (!st.isAir() && !isLiquid(st)) {
                    return advance(rec, Phase.BUILD, idx + 1, Result.HANDLING, rec.bestProgress(), now);
                }
                // Placement needs the mob outside both the region and this wall cell.
                if (!mobIntersectsAnyCell(mob, rec.trimmed()) && !mobIntersectsCell(mob, w)) {
                    // A block entity in the cell holds the cursor and becomes a residual failure
                    // after 100 ticks.
                    if (level.getBlockEntity(w) != null) {
                        if (now - rec.lastProgressTick() > STALL_TICKS) {
                            return stallResidual(rec, mob, "BUILD",
                                    "transient hold: wall cell obstructed (block entity)", now);
                        }
                        return advance(rec, Phase.BUILD, idx, Result.HANDLING, rec.bestProgress(),
                                rec.lastProgressTick());
                    }
                    double wx = w.getX() + 0.5 - mob.getX();
                    double wz = w.getZ() + 0.5 - mob.getZ();
                    double dist = Math.sqrt(wx * wx + wz * wz);
                    // Reach is 4 blocks horizontally to the cell centre and 2 blocks between the
                    // mob's y and the cell's y.
                    if (dist <= ISOLATE_PLACE_REACH && Math.abs(mob.getY() - w.getY()) <= 2.0) {
                        // Any living entity other than the mob in the cell holds placement and
                        // becomes a residual failure after 100 ticks.
                        if (!wallCellClearOfOthers(level, mob, w)) {
                            if (now - rec.lastProgressTick() > STALL_TICKS) {
                                return stallResidual(rec, mob, "BUILD",
                                        "transient hold: wall cell occupied by another entity", now);
                            }
                            return advance(rec, Phase.BUILD, idx, Result.HANDLING, rec.bestProgress(),
                                    rec.lastProgressTick());
                        }
                        // Walls use the same seal state as PLUG, placed with a block update.
                        level.setBlockAndUpdate(w, SourcePlugPrimitive.defaultSealState());
                        return advance(rec, Phase.BUILD, idx + 1, Result.HANDLING, rec.bestProgress(), now);
                    }
                    // Out of reach: a plain stall after 100 ticks without a gain, otherwise walk
                    // to the cell.
                    if (now - rec.lastProgressTick() > STALL_TICKS) {
                        return stall(rec, mob, "BUILD", now);
                    }
                    mob.getNavigation().moveTo(w.getX() + 0.5, w.getY(), w.getZ() + 0.5, 1.0);
                    maybeAssistApproach(level, mob, w.getX() + 0.5, w.getZ() + 0.5);
                    // Each remaining wall weighs 64 blocks, so a placement outweighs any distance
                    // change under 64 blocks; e.g. 5 walls left at 3.5 blocks gives -323.5, and
                    // after one placement 4 left at 10 blocks gives -266, still a gain.
                    double progress = -(walls.size() - idx) * 64.0 - dist;
                    boolean gained = progress > rec.bestProgress();
                    return advance(rec, Phase.BUILD, idx, Result.HANDLING, Math.max(progress, rec.bestProgress()),
                            gained ? now : rec.lastProgressTick());
                }
                // The mob is inside the region or this wall cell: after 100 ticks it becomes a
                // residual failure, otherwise it is steered toward the nearest egress.
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stallResidual(rec, mob, "BUILD", "transient mob position: mob in the work line or cup",
                            now);
                }
                BlockPos egress = findIsolateEgress(level, rec, mob);
                if (egress != null) {
                    driveToEgress(level, mob, egress, rec.colBottomY());
                }
                // The egress walk does not restamp progress, so the 100-tick clock keeps running.
                return advance(rec, Phase.BUILD, idx, Result.HANDLING, rec.bestProgress(), rec.lastProgressTick());
            }
            case VERIFY -> {
                // Checks in order: every wall cell, the space over the contour, the flood test of
                // the region, then the mob's position; any unloaded cell waits without progress
                // until a residual failure after 100 ticks.
                List<BlockPos> region = rec.trimmed();
                Set<BlockPos> regionSet = new HashSet<>(region);
                for (BlockPos w : rec.fillCells()) {
                    if (!level.isLoaded(w)) {
                        if (now - rec.lastProgressTick() > STALL_TICKS) {
                            return stallResidual(rec, mob, "VERIFY", "transient hold: wall cell unloaded", now);
                        }
                        return advance(rec, Phase.VERIFY, rec.fillIndex(), Result.HANDLING, rec.bestProgress(),
                                rec.lastProgressTick());
                    }
                    BlockState st = level.getBlockState(w);
                    // A wall counts only as a non-liquid, non-air block with a sturdy top face;
                    // anything else is a breach.
                    if (!isLiquid(st) && !st.isAir() && st.isFaceSturdy(level, w, Direction.UP)) continue;
                    return stallResidual(rec, mob, "VERIFY", "containment breach: wall did not persist", now);
                }
                // Liquid above or diagonally above the contour means the flow passes over the wall.
                for (BlockPos r : region) {
                    // The contour is each horizontal neighbour of a region cell that lies outside
                    // the region.
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        BlockPos c = r.relative(d);
                        if (regionSet.contains(c)) continue;
                        BlockPos cUp = c.above();
                        if (!level.isLoaded(cUp)) {
                            if (now - rec.lastProgressTick() > STALL_TICKS) {
                                return stallResidual(rec, mob, "VERIFY", "transient hold: contour cell unloaded",
                                        now);
                            }
                            return advance(rec, Phase.VERIFY, rec.fillIndex(), Result.HANDLING, rec.bestProgress(),
                                    rec.lastProgressTick());
                        }
                        if (isLiquid(level.getBlockState(cUp))) {
                            return stallResidual(rec, mob, "VERIFY", "containment breach: overhead spread at wall",
                                    now);
                        }
                        for (Direction d2 : Direction.Plane.HORIZONTAL) {
                            BlockPos side = cUp.relative(d2);
                            // Side cells over the contour are skipped when their column at contour
                            // height is a region cell, so liquid above the enclosure's own
                            // interior is not reported by this check; unloaded side cells are
                            // skipped too.
                            if (regionSet.contains(new BlockPos(side.getX(), c.getY(), side.getZ()))
                                    || !level.isLoaded(side) || !isLiquid(level.getBlockState(side))) {
                                continue;
                            }
                            return stallResidual(rec, mob, "VERIFY", "containment breach: overhead spread at wall",
                                    now);
                        }
                    }
                }
                // Flood test of the region itself; any reason it returns is a residual failure.
                String breach = verifyContainment(level, region);
                if (breach != null) {
                    return stallResidual(rec, mob, "VERIFY", breach, now);
                }
                // A mob inside the enclosure must leave before ISOLATED is reported.
                if (mobIntersectsAnyCell(mob, region)) {
                    if (now - rec.lastProgressTick() > STALL_TICKS) {
                        return stallResidual(rec, mob, "VERIFY", "transient mob position: mob inside enclosure",
                                now);
                    }
                    BlockPos egress = findIsolateEgress(level, rec, mob);
                    if (egress != null) {
                        driveToEgress(level, mob, egress, rec.colBottomY());
                    }
                    return advance(rec, Phase.VERIFY, rec.fillIndex(), Result.HANDLING, rec.bestProgress(),
                            rec.lastProgressTick());
                }
                Freedom.logPrimitiveActionUnthrottled("LiquidHandler", mob,
                        "ISOLATED walls=" + rec.fillCells().size() + " landing=(" + rec.target().getX() + ","
                                + rec.target().getY() + "," + rec.target().getZ() + ")");
                // ISOLATED is terminal; the walls stay in the world after the session ends.
                return advance(rec, Phase.VERIFY, rec.fillIndex(), Result.ISOLATED, rec.bestProgress(), now);
            }
            default -> {
                return rec;
            }
        }
    }

    /** Returns a breach description, or null when the region's non-solid cells stay enclosed. */
    @Nullable
    private static String verifyContainment(ServerLevel level, List<BlockPos> region) {
        Set<BlockPos> regionSet = new HashSet<>(region);
        Deque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        // Every region cell must be loaded.
        for (BlockPos cell : region) {
            if (!level.isLoaded(cell)) {
                return "containment breach: region unloaded";
            }
            BlockState st = level.getBlockState(cell);
            boolean solid = !isLiquid(st) && st.isFaceSturdy(level, cell, Direction.UP);
            // Each non-solid region cell needs a loaded block with a sturdy top below it and seeds
            // the horizontal flood.
            if (!solid) {
                BlockPos below = cell.below();
                if (!level.isLoaded(below) || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                    return "containment breach: cup floor leak";
                }
                seen.add(cell);
                queue.add(cell);
            }
            BlockPos up = cell.above();
            // A non-liquid region cell with liquid directly above it is an overtop breach.
            if (level.isLoaded(up) && isLiquid(level.getBlockState(up)) && !isLiquid(st)) {
                return "containment breach: overtop spread above region";
            }
        }
        // The flood passes through non-solid cells and stops at solid ones; reaching a non-solid
        // cell outside the region, or an unloaded cell, is a breach.
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                if (seen.contains(n)) continue;
                if (!level.isLoaded(n)) {
                    return "containment breach: frontier unloaded";
                }
                BlockState st = level.getBlockState(n);
                boolean solid = !isLiquid(st) && st.isFaceSturdy(level, n, Direction.UP);
                if (solid) continue;
                if (!regionSet.contains(n)) {
                    return "containment breach: interior flood escapes";
                }
                seen.add(n.immutable());
                queue.add(n.immutable());
            }
        }
        return null;
    }

    /** Restores a missing climb block at {@code feet} when it lies inside the column. */
    private static void healRung(ServerLevel level, HandleRecord rec, BlockPos feet) {
        // Acts only inside the column's x,z and y range, which is empty for reach plugs, and
        // replaces only air or water; any other block is left.
        if (feet.getX() != rec.colX() || feet.getZ() != rec.colZ()) return;
        if (feet.getY() < rec.colBottomY() || feet.getY() > rec.colTopY()) return;
        BlockState st = level.getBlockState(feet);
        if (ClimbScaffoldBlock.is(st)) return;
        if (st.isAir() || st.is(Blocks.WATER)) {
            level.setBlockAndUpdate(feet, ClimbScaffoldBlock.placementState());
        }
    }

    /**
     * UNREACHABLE in the current phase, stamped now; residualFeed is carried over, so a session
     * already marked residual keeps its retry while others are held until polling lapses.
     */
    private static HandleRecord stall(HandleRecord rec, Mob mob, String phase, long now) {
        BlockPos feet = mob.blockPosition();
        Freedom.LOGGER.info("[LiquidHandler OUTCOME] mob {} UNREACHABLE \u2014 no {} progress in {} ticks (stuck at ({},{},{}))",
                mob.getUUID(), phase, STALL_TICKS, feet.getX(), feet.getY(), feet.getZ());
        return advance(rec, rec.phase(), rec.fillIndex(), Result.UNREACHABLE, rec.bestProgress(), now);
    }

    /** Null when the seal is verified, "" when a cell is unloaded, otherwise the residual reason. */
    @Nullable
    private static String residualFeedReason(ServerLevel level, HandleRecord rec) {
        // Checks in order: live sources still in the seal list, live trimmed co-sources, any
        // unloaded cell among those, new sources beside the seals, and whether a trace from the
        // original target still reaches a source cluster.
        boolean unverifiable = false;
        // An unloaded cell does not stop the loops, so a live source found in a loaded cell is
        // still reported over the empty result.
        for (BlockPos s : rec.fillCells()) {
            if (!level.isLoaded(s)) {
                unverifiable = true;
                continue;
            }
            BlockState st = level.getBlockState(s);
            if (isLiquid(st) && st.getFluidState().isSource()) {
                return "residual feed: seal did not persist (live source in seal list)";
            }
        }
        for (BlockPos t : rec.trimmed()) {
            if (!level.isLoaded(t)) {
                unverifiable = true;
                continue;
            }
            BlockState st = level.getBlockState(t);
            if (isLiquid(st) && st.getFluidState().isSource()) {
                return "residual feed: trimmed co-source remains";
            }
        }
        if (unverifiable) return "";
        if (!findMintedSources(level, rec.fillCells()).isEmpty()) {
            return "residual feed: source minted post-seal";
        }
        BlockPos origin = rec.rim();
        if (origin != null && level.isLoaded(origin) && isLiquid(level.getBlockState(origin))) {
            // The trace budget uses colTopY as the cap: the climb column's top, or one below the
            // stand for a reach plug.
            TraceResult tr = traceSourceCluster(level, origin, traceBudget(rec.colTopY(), rec.floorY()));
            if (tr.cluster() != null && !tr.cluster().isEmpty()) {
                return "residual feed: unsealed source remains";
            }
        }
        return null;
    }

    /**
     * Marks residualFeed and restamps lastProgressTick, so serverTick tears the session down 60
     * ticks later; e.g. stamped at tick 1000 it goes at 1061 if still polled. Placed seals and
     * walls stay; teardown removes only a PLUG climb column.
     */
    private static HandleRecord stallResidual(HandleRecord rec, Mob mob, String phase, String reason, long now) {
        BlockPos feet = mob.blockPosition();
        Freedom.LOGGER.info("[LiquidHandler OUTCOME] mob {} UNREACHABLE \u2014 {} at {} (at ({},{},{})); {} retained, session retries after {} ticks",
                mob.getUUID(), reason, phase, feet.getX(), feet.getY(), feet.getZ(),
                rec.strategy() == Strategy.ISOLATE ? "partial walls" : "partial seal", RESIDUAL_RETRY_TICKS);
        return new HandleRecord(rec.dim(), rec.strategy(), rec.target(), rec.fillCells(), rec.fillIndex(), rec.rim(),
                rec.colX(), rec.colZ(), rec.colBottomY(), rec.colTopY(), rec.reachSeal(), rec.trimmed(), true,
                rec.floorY(), rec.firstPlacedTick(), rec.lastCallTick(), rec.phase(), rec.bestProgress(), now,
                Result.UNREACHABLE);
    }

    /**
     * rimTop is one block above the landing plane; in water or lava below it the mob jumps and is
     * lifted 0.15 per tick, capped at rimTop, when the raised box does not collide.
     */
    private static void driveToEgress(ServerLevel level, Mob mob, BlockPos egress, int planeY) {
        mob.getNavigation().moveTo(egress.getX() + 0.5, egress.getY(), egress.getZ() + 0.5, 1.0);
        maybeAssistApproach(level, mob, egress.getX() + 0.5, egress.getZ() + 0.5);
        double rimTop = planeY + 1.0;
        if ((mob.isInWater() || mob.isInLava()) && mob.getY() < rimTop) {
            mob.getJumpControl().jump();
            double lift = Math.min(mob.getY() + ASCEND_DRIVE, rimTop);
            if (level.noCollision(mob, mob.getBoundingBox().move(0.0, lift - mob.getY(), 0.0))) {
                mob.moveTo(mob.getX(), lift, mob.getZ());
                mob.resetFallDistance();
            }
        }
    }

    /** Nearest standable cell within two blocks outside the enclosure, at the plane's height ±1. */
    @Nullable
    private static BlockPos findIsolateEgress(ServerLevel level, HandleRecord rec, Mob mob) {
        // Candidate columns are one or two horizontal steps from a region cell, diagonals included
        // through the two-step pass, and outside both the region and the walls.
        Set<BlockPos> exclude = new HashSet<>(rec.trimmed());
        exclude.addAll(rec.fillCells());
        Set<BlockPos> ring = new HashSet<>();
        for (BlockPos r : rec.trimmed()) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = r.relative(d);
                if (!exclude.contains(n)) {
                    ring.add(n.immutable());
                }
                for (Direction d2 : Direction.Plane.HORIZONTAL) {
                    BlockPos n2 = n.relative(d2);
                    if (!exclude.contains(n2)) {
                        ring.add(n2.immutable());
                    }
                }
            }
        }
        BlockPos mobFeet = mob.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos c : ring) {
            // Feet at the plane's y, one below or one above must be standable; the nearest to the
            // mob wins, and on equal distance the higher one.
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos feet = c.atY(rec.colBottomY() + dy);
                if (level.isLoaded(feet) && isStandable(level, feet)) {
                    double dd = feet.distSqr(mobFeet);
                    if (dd < bestD || (dd == bestD && best != null && feet.getY() > best.getY())) {
                        bestD = dd;
                        best = feet;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Strict inequalities: a box that only touches a cell face does not intersect it, e.g. a mob
     * standing on the cell has minY equal to the cell's top and is outside.
     */
    private static boolean mobIntersectsCell(Mob mob, BlockPos cell) {
        AABB bb = mob.getBoundingBox();
        return bb.maxX > cell.getX() && bb.minX < cell.getX() + 1
                && bb.maxY > cell.getY() && bb.minY < cell.getY() + 1
                && bb.maxZ > cell.getZ() && bb.minZ < cell.getZ() + 1;
    }

    private static boolean mobIntersectsAnyCell(Mob mob, List<BlockPos> cells) {
        for (BlockPos c : cells) {
            if (mobIntersectsCell(mob, c)) return true;
        }
        return false;
    }

    /**
     * Any living entity other than the mob found in the cell's unit box blocks the wall.
     */
    private static boolean wallCellClearOfOthers(ServerLevel level, Mob self, BlockPos cell) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(cell))) {
            if (e != self) return false;
        }
        return true;
    }

    /** Liquid sources adjacent to the seal cells that are not themselves in the seal list. */
    private static List<BlockPos> findMintedSources(ServerLevel level, List<BlockPos> seals) {
        // Six-neighbour scan of every seal; results exclude seal cells and duplicates and keep
        // discovery order.
        List<BlockPos> minted = new ArrayList<>();
        for (BlockPos s : seals) {
            for (Direction d : Direction.values()) {
                BlockPos n = s.relative(d);
                if (level.isLoaded(n) && level.getBlockState(n).getFluidState().isSource()
                        && isLiquid(level.getBlockState(n)) && !seals.contains(n) && !minted.contains(n)) {
                    minted.add(n.immutable());
                }
            }
        }
        return minted;
    }

    /** Nudges a mob in liquid horizontally toward the target, since pathing there is unreliable. */
    private static void maybeAssistApproach(ServerLevel level, Mob mob, double tx, double tz) {
        // Acts only in water or lava; within 8 blocks it moves the mob up to 0.22 horizontally
        // toward the target.
        if (!mob.isInWater() && !mob.isInLava()) return;
        double dx = tx - mob.getX();
        double dz = tz - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > ASSIST_RANGE || dist < 0.001) return;
        double step = Math.min(ASSIST_STEP, dist);
        double nx = mob.getX() + dx / dist * step;
        double nz = mob.getZ() + dz / dist * step;
        // Skipped when the moved box would collide.
        if (!level.noCollision(mob, mob.getBoundingBox().move(nx - mob.getX(), 0.0, nz - mob.getZ()))) return;
        BlockPos below = BlockPos.containing(nx, mob.getY(), nz).below();
        BlockState belowSt = level.getBlockState(below);
        // The block below the new spot must have a sturdy top or be liquid or a climb block,
        // otherwise no nudge is made.
        if (!belowSt.isFaceSturdy(level, below, Direction.UP) && !isLiquid(belowSt)
                && !ClimbScaffoldBlock.is(belowSt)) {
            return;
        }
        // The mob is teleported; horizontal velocity is cleared and vertical velocity kept.
        mob.moveTo(nx, mob.getY(), nz);
        mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
        mob.resetFallDistance();
    }

    /**
     * Support is a climb block or any sturdy top face under the feet.
     */
    private static boolean isSupported(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState belowState = level.getBlockState(below);
        if (ClimbScaffoldBlock.is(belowState)) return true;
        return belowState.isFaceSturdy(level, below, Direction.UP);
    }

    /** Removes a PLUG session's climb column, top down. */
    private static void teardown(ServerLevel level, HandleRecord rec) {
        // Only PLUG climb columns are removed; gravel, seals and walls stay.
        if (rec.strategy() != Strategy.PLUG) return;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Top down; only climb blocks are removed, so anything else in the column is left, and a
        // reach plug's empty range removes nothing.
        for (int y = rec.colTopY(); y >= rec.colBottomY(); y--) {
            mp.set(rec.colX(), y, rec.colZ());
            // An unloaded cell stops the removal there, leaving the cells below it in place.
            if (!level.isLoaded(mp)) {
                Freedom.LOGGER.warn("[LiquidHandler CLEANUP] partial: chunk-unload mid-teardown at ({},{},{}); remaining cells clear via the per-block 15s fuse on reload.",
                        mp.getX(), mp.getY(), mp.getZ());
                return;
            }
            if (ClimbScaffoldBlock.is(level.getBlockState(mp))) {
                level.setBlock(mp, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Drops every session without teardown, so any climb column stays in the world.
     */
    public static void clearTrackersForTesting() {
        SESSIONS.clear();
    }
}
