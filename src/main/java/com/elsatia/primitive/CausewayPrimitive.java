/*
 * Plans and drives a mob's crossing of a water or lava gap by laying seal blocks at the liquid
 * surface and walking the mob across them. tryCauseway scans a grid chord from the mob toward the
 * target. At the first liquid column it plans a run to the far bank, trying in turn a snap onto a
 * nearby existing deck, a reroute along an existing lane, and a fresh two-wide deck, with side
 * rails added when lava or an existing rail is found. A successful plan stores a session keyed by
 * mob UUID, which serverTick advances once per tick through APPROACH, BUILD and VERIFY. Callers
 * keep polling tryCauseway, which then only refreshes the session and returns its stored state. A
 * session ends when polling lapses for more than GRACE_TICKS, the mob or its dimension is gone, or
 * the abutment unloads; terminal outcomes are held until then.
 */
package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.BlockProtectionPredicate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class CausewayPrimitive {

    /**
     * Default longest liquid run, in main deck cells, that the four-argument tryCauseway accepts;
     * longer runs decline as UNREACHABLE.
     */
    public static final int MAX_CAUSEWAY_SPAN = 32;

    /**
     * Reported in the plan log as the deck width whenever flank cells add cells beyond the main
     * lane; a lane with no extra cells is logged as width 1.
     */
    public static final int DECK_WIDTH = 2;

    /**
     * Gap, in main steps, that the mob is kept behind the build front while walking the deck; also
     * the radius around traced rails within which lane reroutes collect walkable deck cells.
     */
    public static final int FOLLOW_EDGE_MARGIN = 2;

    /**
     * Fallback perpendicular search distance for snapping onto an existing deck when the system
     * property is absent.
     */
    public static final int DEFAULT_AFFINITY_RANGE = 3;

    private CausewayPrimitive() {}

    /**
     * Outcome reported to callers: TRAVERSING while a session is active and CROSSED on success.
     * The rest are planning declines, except UNREACHABLE, which can also come from a stalled
     * session.
     */
    public enum Result {
        TRAVERSING,
        CROSSED,
        NO_BARRIER,
        BLOCKED,
        CAP_REACHED,
        PROTECTED,
        UNREACHABLE,
        GATE_FAILED
    }

    /**
     * Session stages run by serverTick: walk to the abutment, place and walk the deck, then
     * confirm the cells persist and the mob stands on the far bank.
     */
    private enum Phase { APPROACH, BUILD, VERIFY }

    /**
     * Perpendicular snap search distance, read once from the freedom.causeway.affinityRange system
     * property and clamped to 0..8; a value of 0 turns snapping off.
     */
    public static final int AFFINITY_RANGE = Math.max(0, Math.min(8,
            Integer.getInteger("freedom.causeway.affinityRange", DEFAULT_AFFINITY_RANGE)));

    /**
     * Share of projected lane cells that must already be walkable deck for a snap; for an 8-cell
     * run, at least 6 must be decked.
     */
    public static final double SNAP_MIN_DECKED_FRACTION = 0.75;

    /**
     * Dry columns the chord scan may step through before concluding there is no barrier.
     */
    private static final int CHORD_SCAN_MAX = 96;
    /**
     * Horizontal distance from the mob to a cell's centre within which BUILD may place that cell.
     */
    private static final double PLACE_REACH = 4.0;
    /**
     * Horizontal distance from the abutment centre that counts as arrival.
     */
    private static final double APPROACH_ARRIVAL_DIST = 3.0;
    /**
     * Blocks moved per tick by clampStepToward.
     */
    private static final double CROSS_SPEED = 0.22;
    /**
     * Ticks without a new best progress before a phase gives up as UNREACHABLE.
     */
    private static final int STALL_TICKS = 100;
    /**
     * Ticks a session survives without a tryCauseway poll.
     */
    private static final int GRACE_TICKS = 20;
    /**
     * Interval at which a held terminal session is logged again.
     */
    private static final int HELD_LOG_INTERVAL_TICKS = 200;
    /**
     * Per-tick nudge, and its maximum distance, used to help a mob out of liquid during APPROACH.
     */
    private static final double ASSIST_STEP = 0.22;
    private static final double ASSIST_RANGE = 8.0;

    /**
     * Active and held sessions keyed by mob UUID. Planning inserts them, and serverTick removes or
     * replaces entries while iterating, which ConcurrentHashMap's iterator supports.
     */
    private static final Map<UUID, CausewayRecord> SESSIONS = new ConcurrentHashMap<>();

    /**
     * Cap on rail columns traced by the lane-end reroute; the walkable region around them is
     * capped at twice this. Exceeding either cap abandons the reroute.
     */
    private static final int LANE_TRACE_MAX = 128;

    /**
     * Immutable session state. mainCells is the walked lane, one cell per step, and buildCells is
     * every cell to place, in order, with buildIndex as the cursor into it. bestProgress and
     * lastProgressTick drive stall detection, and lastCallTick records the last poll for expiry in
     * serverTick.
     */
    private record CausewayRecord(
            ResourceKey<Level> dim,
            BlockPos targetPos,
            BlockPos abutment, BlockPos farBank,
            List<BlockPos> mainCells,
            List<BlockPos> buildCells,
            int buildIndex,
            int deckY,
            boolean lavaRun,
            long firstPlacedTick,
            long lastCallTick,
            Phase phase,
            double bestProgress,
            long lastProgressTick,

            Result state
    ) {
        /**
         * Copies the record with only the poll time refreshed, leaving phase, progress and state
         * untouched, so polling never resets stall timing.
         */
        CausewayRecord withCall(long now) {
            return new CausewayRecord(dim, targetPos, abutment, farBank,
                    mainCells, buildCells, buildIndex, deckY, lavaRun, firstPlacedTick, now,
                    phase, bestProgress, lastProgressTick, state);
        }
    }

    /**
     * Uses MAX_CAUSEWAY_SPAN as the span limit.
     */
    public static Result tryCauseway(Mob mob, BlockPos targetPos, int maxColumnTopY,
                                     BlockProtectionPredicate protection) {
        return tryCauseway(mob, targetPos, maxColumnTopY, protection, MAX_CAUSEWAY_SPAN);
    }

    /**
     * Entry point, meant to be polled each tick. An existing session in the mob's current
     * dimension short-circuits planning: its poll time is refreshed and its stored state returned,
     * so a terminal outcome keeps being reported until polling lapses. Otherwise a new plan is
     * tried; a session left from another dimension is replaced only if the new plan stores one.
     */
    public static Result tryCauseway(Mob mob, BlockPos targetPos, int maxColumnTopY,
                                     BlockProtectionPredicate protection, int maxSpan) {
        // Dead or missing inputs and non-server levels are rejected without touching sessions.
        if (mob == null || targetPos == null || !mob.isAlive()) {
            return Result.GATE_FAILED;
        }
        if (!(mob.level() instanceof ServerLevel level)) {
            return Result.GATE_FAILED;
        }
        long now = level.getGameTime();
        CausewayRecord rec = SESSIONS.get(mob.getUUID());
        if (rec != null && rec.dim().equals(level.dimension())) {
            SESSIONS.put(mob.getUUID(), rec.withCall(now));
            return rec.state();
        }

        return plan(level, mob, targetPos.immutable(), maxColumnTopY, protection, maxSpan, now);
    }

    /**
     * Walks a grid chord from the mob's feet toward the target, one block at a time along
     * whichever axis has the larger remaining offset, with x winning ties. For example, offset
     * (3,1) steps x, x, x, then z. The reference height follows dry ground up or down one block
     * per column. The first liquid column hands off to planCrossing with the liquid surface as
     * deck height.
     */
    private static Result plan(ServerLevel level, Mob mob, BlockPos targetPos, int maxColumnTopY,
                               BlockProtectionPredicate protection, int maxSpan, long now) {
        BlockPos feet = mob.blockPosition();

        // A mob already standing in liquid has no dry abutment to build from.
        if (isLiquid(level.getBlockState(feet))) {
            return declinePlan(mob, Result.UNREACHABLE, "mobInLiquid", feet);
        }

        int refY = feet.getY();
        int cx = feet.getX();
        int cz = feet.getZ();
        BlockPos lastDry = feet.immutable();
        int step = 0;
        while (step < CHORD_SCAN_MAX) {
            int dx = targetPos.getX() - cx;
            int dz = targetPos.getZ() - cz;
            // The target column was reached on dry ground.
            if (dx == 0 && dz == 0) {

                return declinePlan(mob, Result.NO_BARRIER, "chordDry", null);
            }

            if (Math.abs(dx) >= Math.abs(dz)) {
                cx += Integer.signum(dx);
            } else {
                cz += Integer.signum(dz);
            }
            ColumnRead col = readColumn(level, cx, cz, refY);
            if (col.kind == ColumnKind.UNLOADED) {
                return declinePlan(mob, Result.GATE_FAILED, "chordUnloaded", new BlockPos(cx, refY, cz));
            }
            // A dry column advances the scan and becomes the latest abutment candidate; only dry
            // steps count toward CHORD_SCAN_MAX.
            if (col.kind == ColumnKind.DRY) {
                refY = col.feetY;
                lastDry = new BlockPos(cx, col.feetY, cz);
                step++;
                continue;
            }
            if (col.kind == ColumnKind.OBSTRUCTED) {
                return declinePlan(mob, Result.BLOCKED, "chordObstructed", new BlockPos(cx, refY, cz));
            }

            // A one-block pillar with open space beneath its support is refused as an abutment.
            if (isIsolatedPerchStand(level, lastDry)) {

                return declinePlan(mob, Result.UNREACHABLE, "perchAbutment", lastDry);
            }
            // The liquid column's surface Y becomes the deck Y, so deck blocks replace the topmost
            // liquid layer.
            return planCrossing(level, mob, targetPos, lastDry, cx, cz, col.surfaceY,
                    maxColumnTopY, protection, maxSpan, now);
        }

        return declinePlan(mob, Result.NO_BARRIER, "chordDry", null);
    }

    /**
     * Classification of one column near a reference height.
     */
    private enum ColumnKind { DRY, LIQUID, OBSTRUCTED, UNLOADED }

    /**
     * feetY is the standable foot height for DRY, and surfaceY is the topmost liquid Y for LIQUID;
     * otherwise both echo refY.
     */
    private record ColumnRead(ColumnKind kind, int feetY, int surfaceY) {}

    /**
     * Looks first for a dry standing spot at refY+1, then refY, then refY-1, so the highest one
     * wins. Next it scans two blocks up and down, top first, for a liquid cell with non-liquid
     * above it, which is taken as the surface. Anything else, such as a wall or a dry drop of more
     * than one block, is OBSTRUCTED.
     */
    private static ColumnRead readColumn(ServerLevel level, int x, int z, int refY) {

        // Loading is per chunk column, so checking one height covers the other heights scanned
        // here.
        if (!level.isLoaded(new BlockPos(x, refY, z))) {
            return new ColumnRead(ColumnKind.UNLOADED, refY, refY);
        }

        for (int dy = 1; dy >= -1; dy--) {
            BlockPos feet = new BlockPos(x, refY + dy, z);
            if (isStandableDry(level, feet)) {
                return new ColumnRead(ColumnKind.DRY, refY + dy, refY + dy);
            }
        }

        for (int dy = 2; dy >= -2; dy--) {
            BlockPos c = new BlockPos(x, refY + dy, z);
            BlockState st = level.getBlockState(c);
            if (isLiquid(st)) {
                BlockPos above = c.above();
                if (!isLiquid(level.getBlockState(above))) {
                    return new ColumnRead(ColumnKind.LIQUID, refY, c.getY());
                }
            }
        }
        return new ColumnRead(ColumnKind.OBSTRUCTED, refY, refY);
    }

    /**
     * Traces the liquid run at deckY from its first liquid cell to the far bank, re-aiming each
     * step at the target along its dominant axis so the run can bend. Each liquid cell becomes a
     * main cell with one flank cell beside it. The surface must stay flat: liquid above a cell, or
     * open air over liquid where a bank should be, is refused. It then tries a snap, a lane
     * reroute and a fresh deck, in that order.
     */
    private static Result planCrossing(ServerLevel level, Mob mob, BlockPos targetPos, BlockPos abutment,
                                       int runStartX, int runStartZ, int deckY, int maxColumnTopY,
                                       BlockProtectionPredicate protection, int maxSpan, long now) {

        // The mob would walk at deckY+1, which must not exceed the caller's cap; for example,
        // deckY 70 with a cap of 70 declines as CAP_REACHED.
        if (deckY + 1 > maxColumnTopY) {
            return declinePlan(mob, Result.CAP_REACHED, "capReached(deckWalkY=" + (deckY + 1) + ")",
                    new BlockPos(runStartX, deckY, runStartZ));
        }

        List<BlockPos> mainCells = new ArrayList<>();
        List<BlockPos> flankCells = new ArrayList<>();
        boolean lavaRun = false;
        BlockPos farBank = null;
        int cx = runStartX;
        int cz = runStartZ;
        // At most maxSpan liquid cells are accepted; the cell after them must be the far bank.
        for (int span = 0; span <= maxSpan + 1; span++) {
            BlockPos deckCell = new BlockPos(cx, deckY, cz);
            if (!level.isLoaded(deckCell)) {

                return declinePlan(mob, Result.GATE_FAILED, "chordUnloaded", deckCell);
            }
            BlockState st = level.getBlockState(deckCell);
            boolean liquidHere = isLiquid(st);
            boolean dryBankHere = false;
            int bankFeetY = deckY + 1;
            // A non-liquid cell ends the run. The bank is usable if the mob can stand on top of
            // this cell (feet at deckY+1) or on the block below it (feet at deckY).
            if (!liquidHere) {
                for (int dy = 1; dy >= 0; dy--) {
                    if (isStandableDry(level, new BlockPos(cx, deckY + dy, cz))) {
                        dryBankHere = true;
                        bankFeetY = deckY + dy;
                        break;
                    }
                }
                if (!dryBankHere) {
                    // Air over liquid means the surface drops here, which a flat deck cannot
                    // follow.
                    if (st.isAir() && isLiquid(level.getBlockState(deckCell.below()))) {
                        return declinePlan(mob, Result.UNREACHABLE, "unevenSurface", deckCell);
                    }
                    return declinePlan(mob, Result.BLOCKED, "obstructedSpan", deckCell);
                }
                farBank = new BlockPos(cx, bankFeetY, cz);
                break;
            }

            // Reaching maxSpan while still in liquid means there is no far bank within range.
            if (span >= maxSpan) {
                return declinePlan(mob, Result.UNREACHABLE, "noFarBank(span>" + maxSpan + ")", deckCell);
            }
            // Liquid above the deck cell means the surface rises, so the deck would be submerged.
            if (isLiquid(level.getBlockState(deckCell.above()))) {
                return declinePlan(mob, Result.UNREACHABLE, "unevenSurface", deckCell);
            }
            // Lava anywhere in the main lane turns on rail building.
            if (st.is(Blocks.LAVA)) {
                lavaRun = true;
            }

            int dx = targetPos.getX() - cx;
            int dz = targetPos.getZ() - cz;
            // The target lies inside the liquid run, so there is no bank to cross to.
            if (dx == 0 && dz == 0) {
                return declinePlan(mob, Result.UNREACHABLE, "destInRun", deckCell);
            }
            int stepX, stepZ;
            if (Math.abs(dx) >= Math.abs(dz)) {
                stepX = Integer.signum(dx);
                stepZ = 0;
            } else {
                stepX = 0;
                stepZ = Integer.signum(dz);
            }

            // Flank goes on the side of the step direction that faces the target.
            int perpX = -stepZ;
            int perpZ = stepX;
            // The 2D cross product of the step and the target offset tells which side the target
            // is on. For example, stepping +x (perp starting as +z) with the target at dz=-3 gives
            // cross -3, so the flank flips to -z. With the target straight ahead the cross is 0
            // and the flank keeps the rotated side.
            long cross = (long) stepX * dz - (long) stepZ * dx;
            if (cross < 0) { perpX = -perpX; perpZ = -perpZ; }
            // Main and flank lists stay index-aligned, and tryOpenArtifact pairs them by index.
            mainCells.add(deckCell.immutable());
            flankCells.add(new BlockPos(cx + perpX, deckY, cz + perpZ));
            cx += stepX;
            cz += stepZ;

        }
        if (farBank == null || mainCells.isEmpty()) {
            return declinePlan(mob, Result.UNREACHABLE, "noFarBank(span>" + maxSpan + ")",
                    new BlockPos(cx, deckY, cz));
        }

        // A rejected snap or reroute returns null and falls through without a decline; only the
        // fresh-deck attempt reports its rejection.
        SnapCandidate snap = findDeckAffinity(level, mainCells, abutment, farBank, deckY);
        if (snap != null) {
            Result snapped = tryOpenArtifact(level, mob, targetPos, snap.abutment(), snap.farBank(),
                    snap.mainCells(), snap.flankCells(), deckY,
                    lavaRun || snap.lavaGap(), protection, now, true,
                    " snap=(" + snap.offX() + "," + snap.offZ() + ")", false);
            if (snapped != null) return snapped;
        }

        Result rerouted = tryLaneEndReroute(level, mob, targetPos, mainCells, flankCells, deckY,
                protection, maxSpan, now);
        if (rerouted != null) return rerouted;
        return tryOpenArtifact(level, mob, targetPos, abutment, farBank, mainCells, flankCells,
                deckY, lavaRun, protection, now, false, null, true);
    }

    /**
     * Validates a candidate lane and, if it passes, opens a session in APPROACH and returns
     * TRAVERSING. Deck cells are the main and flank cells, and rails go beside the deck one block
     * up when lava is found or, for reused structures, when an existing rail borders the deck.
     * Cells are ordered step by step outward from the abutment. On rejection it returns a logged
     * decline or null, depending on declineOnReject.
     */
    @Nullable
    private static Result tryOpenArtifact(ServerLevel level, Mob mob, BlockPos targetPos,
                                          BlockPos abutment, BlockPos farBank,
                                          List<BlockPos> mainCells, List<BlockPos> flankCells,
                                          int deckY, boolean lavaRun,
                                          BlockProtectionPredicate protection, long now,
                                          boolean reuseArtifact, @Nullable String planTag,
                                          boolean declineOnReject) {

        // Insertion order keeps each step's main and flank adjacent; duplicates collapse, as when
        // a reroute passes the same list twice.
        Set<BlockPos> deckSet = new LinkedHashSet<>();
        for (int i = 0; i < mainCells.size(); i++) {
            deckSet.add(mainCells.get(i));
            deckSet.add(flankCells.get(i));
        }

        // Lava in a deck cell, or air directly over lava, marks the run as lava so rails get
        // built; unloaded cells are skipped here.
        if (!lavaRun) {
            for (BlockPos c : deckSet) {
                if (!level.isLoaded(c)) continue;
                BlockState st = level.getBlockState(c);
                if (st.is(Blocks.LAVA)
                        || (st.isAir() && level.getBlockState(c.below()).is(Blocks.LAVA))) {
                    lavaRun = true;
                    break;
                }
            }
        }

        // When snapping or rerouting without lava, an existing rail next to the chosen lane
        // switches on rail building as if the run were lava.
        if (!lavaRun && reuseArtifact) {
            railSearch:
            for (BlockPos c : deckSet) {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos n = c.relative(dir);
                    if (deckSet.contains(n)) continue;
                    if (isRailColumn(level, n)) {
                        lavaRun = true;
                        break railSearch;
                    }
                }
            }
        }

        List<List<BlockPos>> railsByStep = new ArrayList<>();
        for (int i = 0; i < mainCells.size(); i++) railsByStep.add(new ArrayList<>());
        // Each air or liquid horizontal neighbour outside the deck gets a rail block one above it,
        // at walk height beside the deck; solid neighbours need none.
        if (lavaRun) {
            Set<BlockPos> railSeen = new LinkedHashSet<>();
            for (BlockPos d : deckSet) {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos n = d.relative(dir);
                    if (deckSet.contains(n)) continue;
                    BlockState ns = level.getBlockState(n);
                    if (!ns.isAir() && !isLiquid(ns)) continue;
                    BlockPos rail = n.above();
                    if (!railSeen.add(rail.immutable())) continue;

                    // Schedule each rail with the main step it is closest to.
                    int bestStep = 0;
                    double bestD = Double.MAX_VALUE;
                    for (int i = 0; i < mainCells.size(); i++) {
                        double dd = mainCells.get(i).distSqr(rail);
                        // The strict comparison sends ties to the earlier step.
                        if (dd < bestD) {
                            bestD = dd;
                            bestStep = i;
                        }
                    }
                    railsByStep.get(bestStep).add(rail.immutable());
                }
            }
        }

        // Per step the order is main cell, flank, then rails; the set drops any cell already
        // queued by an earlier step.
        Set<BlockPos> buildOrder = new LinkedHashSet<>();
        for (int i = 0; i < mainCells.size(); i++) {
            buildOrder.add(mainCells.get(i));
            buildOrder.add(flankCells.get(i));
            buildOrder.addAll(railsByStep.get(i));
        }
        List<BlockPos> buildCells = new ArrayList<>(buildOrder);

        // Every build cell must be loaded and unprotected, and either open (air or liquid) for
        // placement or already a solid block with a sturdy top. Cells holding a block entity are
        // refused. The first failing cell decides the result.
        for (BlockPos cell : buildCells) {
            if (!level.isLoaded(cell)) {
                return declineOnReject ? declinePlan(mob, Result.GATE_FAILED, "chordUnloaded", cell) : null;
            }
            if (protection != null && protection.isProtected(level, cell)) {
                return declineOnReject ? declinePlan(mob, Result.PROTECTED, "deckCellProtected", cell) : null;
            }
            BlockState st = level.getBlockState(cell);
            boolean placeable = st.isAir() || isLiquid(st);
            boolean alreadySolid = !st.isAir() && !isLiquid(st)
                    && st.isFaceSturdy(level, cell, Direction.UP);
            if (!placeable && !alreadySolid) {
                return declineOnReject ? declinePlan(mob, Result.BLOCKED, "obstructedSpan", cell) : null;
            }
            if (level.getBlockEntity(cell) != null) {
                return declineOnReject ? declinePlan(mob, Result.BLOCKED, "obstructedSpan", cell) : null;
            }
        }

        // Every deck cell needs two blocks of headroom; liquid there is tolerated, any solid block
        // is not.
        for (BlockPos cell : deckSet) {
            for (int dy = 1; dy <= 2; dy++) {
                BlockPos c = cell.above(dy);
                BlockState st = level.getBlockState(c);
                if (!st.isAir() && !isLiquid(st)) {
                    return declineOnReject
                            ? declinePlan(mob, Result.BLOCKED, "obstructedSpan", c) : null;
                }
            }
        }

        // Counts cells still to place; this is logged only for snap and reroute plans, where part
        // of the deck already exists.
        int missing = 0;
        for (BlockPos cell : buildCells) {
            BlockState st = level.getBlockState(cell);
            if (!st.isAir() && !isLiquid(st)) continue;
            missing++;
        }

        // The session starts with progress at negative infinity, so the first approach tick always
        // counts as progress.
        SESSIONS.put(mob.getUUID(), new CausewayRecord(
                level.dimension(), targetPos, abutment.immutable(), farBank.immutable(),
                List.copyOf(mainCells), List.copyOf(buildCells), 0, deckY,
                lavaRun, now, now,
                Phase.APPROACH, Double.NEGATIVE_INFINITY, now, Result.TRAVERSING));
        // Plan logs are unthrottled, unlike declines.
        Freedom.logPrimitiveActionUnthrottled("Causeway", mob,
                "plan=CAUSEWAY span=" + mainCells.size()
                        + " width=" + (deckSet.size() > mainCells.size() ? DECK_WIDTH : 1)
                        + " deckY=" + deckY + " lava=" + lavaRun
                        + " cells=" + buildCells.size()
                        + " anchor=(" + abutment.getX() + "," + abutment.getY() + "," + abutment.getZ() + ")"
                        + " far=(" + farBank.getX() + "," + farBank.getY() + "," + farBank.getZ() + ")"
                        + (planTag != null ? planTag + " missing=" + missing : ""));
        return Result.TRAVERSING;
    }

    /**
     * A projected lane found by findDeckAffinity, with stand positions shifted by the same offset
     * and a flag for whether lava gaps remain.
     */
    private record SnapCandidate(List<BlockPos> mainCells, List<BlockPos> flankCells,
                                 BlockPos abutment, BlockPos farBank,
                                 int offX, int offZ, boolean lavaGap) {}

    /**
     * Looks for an existing deck parallel to the planned lane by shifting every main cell sideways
     * 1..AFFINITY_RANGE blocks, positive side first at each distance. A shift qualifies when all
     * cells are loaded, no gap lies under liquid, enough cells are already deck, at least half
     * have liquid on both sides, and both ends offer footing. The highest decked fraction wins,
     * with nearer and positive shifts winning ties.
     */
    @Nullable
    private static SnapCandidate findDeckAffinity(ServerLevel level, List<BlockPos> mainCells,
                                                  BlockPos abutment, BlockPos farBank, int deckY) {
        if (AFFINITY_RANGE <= 0 || mainCells.isEmpty()) return null;
        BlockPos first = mainCells.get(0);
        BlockPos last = mainCells.get(mainCells.size() - 1);
        // The lane's axis is taken from its endpoints, so a bent run is shifted along one axis
        // only; for example, from (0,0) to (5,2) the axis is x and the shift is along z.
        boolean domX = Math.abs(last.getX() - first.getX()) >= Math.abs(last.getZ() - first.getZ());

        int perpX = domX ? 0 : 1;
        int perpZ = domX ? 1 : 0;

        double bestFrac = 0.0;
        List<BlockPos> bestMain = null;
        BlockPos bestAbut = null;
        BlockPos bestFar = null;
        int bestOffX = 0;
        int bestOffZ = 0;
        boolean bestLavaGap = false;
        for (int d = 1; d <= AFFINITY_RANGE; d++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                int ox = perpX * d * sign;
                int oz = perpZ * d * sign;
                int decked = 0;
                boolean lavaGap = false;
                boolean invalid = false;
                List<BlockPos> proj = new ArrayList<>(mainCells.size());
                for (BlockPos m : mainCells) {
                    BlockPos p = new BlockPos(m.getX() + ox, deckY, m.getZ() + oz);
                    if (!level.isLoaded(p)) { invalid = true; break; }
                    proj.add(p);
                    if (isWalkableDeckCell(level, p)) {
                        decked++;
                        continue;
                    }
                    if (level.getBlockState(p).is(Blocks.LAVA)) {
                        lavaGap = true;
                    }
                    // A gap cell with liquid one or two blocks above it lies below the surface, so
                    // the shifted lane cannot be decked flat there.
                    if (isLiquid(level.getBlockState(p.above()))
                            || isLiquid(level.getBlockState(p.above(2)))) {
                        invalid = true; break;
                    }
                }
                if (invalid) continue;
                // For example, 7 of 8 decked gives 0.875, which passes 0.75 and must also beat the
                // best so far.
                double frac = (double) decked / mainCells.size();
                if (frac < SNAP_MIN_DECKED_FRACTION) continue;
                if (frac <= bestFrac) continue;

                // A cell counts as flanked when liquid lies within two blocks on both
                // perpendicular sides; for example, an 8-cell lane needs 4 flanked cells, which
                // keeps snaps on causeways rather than dry banks.
                int flanked = 0;
                for (BlockPos p : proj) {
                    boolean sideA = false;
                    boolean sideB = false;
                    for (int k = 1; k <= 2; k++) {
                        BlockPos na = new BlockPos(p.getX() - perpX * k, deckY, p.getZ() - perpZ * k);
                        BlockPos nb = new BlockPos(p.getX() + perpX * k, deckY, p.getZ() + perpZ * k);
                        if (level.isLoaded(na) && isLiquid(level.getBlockState(na))) sideA = true;
                        if (level.isLoaded(nb) && isLiquid(level.getBlockState(nb))) sideB = true;
                    }
                    if (sideA && sideB) flanked++;
                }
                if (flanked * 2 < mainCells.size()) continue;

                // The original abutment and far bank, shifted by the same offset, must still offer
                // dry footing within one block up or down.
                BlockPos abut2 = terrainFollowStand(level, abutment.offset(ox, 0, oz));
                BlockPos far2 = terrainFollowStand(level, farBank.offset(ox, 0, oz));

                // If the shifted far bank has no footing but the last projected cell is already
                // deck, the mob can stand on top of that cell instead.
                if (far2 == null && isWalkableDeckCell(level, proj.get(proj.size() - 1))) {
                    far2 = proj.get(proj.size() - 1).above();
                }
                if (abut2 == null || far2 == null) continue;
                bestFrac = frac;
                bestMain = proj;
                bestAbut = abut2.immutable();
                bestFar = far2.immutable();
                bestOffX = ox;
                bestOffZ = oz;
                bestLavaGap = lavaGap;

            }
        }
        if (bestMain == null) return null;

        // Counts existing deck directly on each side of the chosen lane so the flank widens onto
        // the side already built.
        int plus = 0;
        int minus = 0;
        for (BlockPos m : bestMain) {
            if (isWalkableDeckCell(level, new BlockPos(m.getX() + perpX, deckY, m.getZ() + perpZ))) plus++;
            if (isWalkableDeckCell(level, new BlockPos(m.getX() - perpX, deckY, m.getZ() - perpZ))) minus++;
        }

        // On a tie the flank goes back toward the original chord; for example, an offset of +2
        // along perp gives side -1.
        int towardChord = -Integer.signum(bestOffX * perpX + bestOffZ * perpZ);
        int side = plus > minus ? 1 : plus < minus ? -1 : towardChord;
        List<BlockPos> flanks = new ArrayList<>(bestMain.size());
        for (BlockPos m : bestMain) {
            flanks.add(new BlockPos(m.getX() + perpX * side, deckY, m.getZ() + perpZ * side));
        }
        return new SnapCandidate(bestMain, flanks, bestAbut, bestFar, bestOffX, bestOffZ, bestLavaGap);
    }

    /**
     * When the planned lane meets an existing rail column, this crosses on the existing structure
     * instead. It traces connected rail columns, including diagonals, and gathers walkable deck
     * within FOLLOW_EDGE_MARGIN of them. It then finds doors where that region meets solid ground
     * with footing, takes the door nearest the mob as entry and the one nearest the target as
     * exit, and lays a shortest four-way path between them as a one-wide lane.
     */
    @Nullable
    private static Result tryLaneEndReroute(ServerLevel level, Mob mob, BlockPos targetPos,
                                            List<BlockPos> mainCells, List<BlockPos> flankCells,
                                            int deckY, BlockProtectionPredicate protection,
                                            int maxSpan, long now) {
        Set<BlockPos> planned = new LinkedHashSet<>();
        planned.addAll(mainCells);
        planned.addAll(flankCells);
        BlockPos seed = null;
        // Only the first rail column in plan order seeds the trace; an unloaded planned cell met
        // before it abandons the reroute.
        for (BlockPos p : planned) {
            if (!level.isLoaded(p)) return null;
            if (isRailColumn(level, p)) { seed = p.immutable(); break; }
        }
        if (seed == null) return null;

        Set<BlockPos> rails = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        rails.add(seed);
        queue.add(seed);
        while (!queue.isEmpty()) {
            BlockPos c = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    // The trace stays at deckY, the height at which rail columns are looked for.
                    BlockPos n = new BlockPos(c.getX() + dx, deckY, c.getZ() + dz);
                    if (rails.contains(n) || !isRailColumn(level, n)) continue;
                    if (rails.size() >= LANE_TRACE_MAX) return null;
                    rails.add(n);
                    queue.add(n);
                }
            }
        }

        // Only cells that are already walkable deck join the region, so the path itself needs no
        // new deck blocks.
        Set<BlockPos> region = new LinkedHashSet<>();
        for (BlockPos r : rails) {
            for (int dx = -FOLLOW_EDGE_MARGIN; dx <= FOLLOW_EDGE_MARGIN; dx++) {
                for (int dz = -FOLLOW_EDGE_MARGIN; dz <= FOLLOW_EDGE_MARGIN; dz++) {
                    BlockPos c = new BlockPos(r.getX() + dx, deckY, r.getZ() + dz);
                    if (region.contains(c)) continue;
                    if (region.size() >= LANE_TRACE_MAX * 2) return null;
                    if (isWalkableDeckCell(level, c)) region.add(c);
                }
            }
        }
        if (region.isEmpty()) return null;

        // A door is a region cell beside a solid block outside the region whose top offers
        // footing; stand is that footing.
        record Door(BlockPos cell, BlockPos stand) {}
        List<Door> doors = new ArrayList<>();
        for (BlockPos c : region) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos n = c.relative(dir);
                if (region.contains(n) || !level.isLoaded(n)) continue;
                BlockState ns = level.getBlockState(n);
                if (ns.isAir() || isLiquid(ns)) continue;
                BlockPos stand = terrainFollowStand(level, n.above());
                if (stand != null) doors.add(new Door(c.immutable(), stand.immutable()));
            }
        }
        if (doors.isEmpty()) return null;

        // The entry is the door whose footing is nearest the mob; the first door wins ties.
        BlockPos mobFeet = mob.blockPosition();
        Door entry = doors.get(0);
        double bestEntryD = Double.MAX_VALUE;
        for (Door d : doors) {
            double dd = d.stand().distSqr(mobFeet);
            if (dd < bestEntryD) { bestEntryD = dd; entry = d; }
        }
        Door exit = null;
        double bestExitD = Double.MAX_VALUE;
        // The exit is the door nearest the target, excluding doors on the entry's own cell.
        for (Door d : doors) {
            if (d.cell().equals(entry.cell())) continue;
            double dd = d.cell().distSqr(targetPos);
            if (dd < bestExitD) { bestExitD = dd; exit = d; }
        }
        BlockPos exitCell;
        BlockPos farBank;
        if (exit != null) {
            exitCell = exit.cell();
            farBank = exit.stand();
        } else {

            // With no second door, the region cell nearest the target becomes the exit, and the
            // mob ends standing on top of it.
            exitCell = null;
            double bestD = Double.MAX_VALUE;
            for (BlockPos c : region) {
                if (c.equals(entry.cell())) continue;
                double dd = c.distSqr(targetPos);
                if (dd < bestD) { bestD = dd; exitCell = c; }
            }
            if (exitCell == null) {
                rerouteDecline(mob, "singleDoorNoAltCell");
                return null;
            }
            farBank = exitCell.above();
        }
        // The reroute must bring the mob strictly closer to the target than the entry footing is;
        // otherwise it is dropped, and only the single-door case logs this.
        if (farBank.distSqr(targetPos) >= entry.stand().distSqr(targetPos)) {
            if (exit == null) rerouteDecline(mob, "singleDoorNoProgress");
            return null;
        }

        // A breadth-first search over region cells from entry to exit gives a shortest four-way
        // path, recorded through parent links.
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        ArrayDeque<BlockPos> bfs = new ArrayDeque<>();
        parent.put(entry.cell(), entry.cell());
        bfs.add(entry.cell());
        boolean reached = entry.cell().equals(exitCell);
        while (!bfs.isEmpty() && !reached) {
            BlockPos c = bfs.poll();
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos n = c.relative(dir);
                if (!region.contains(n) || parent.containsKey(n)) continue;
                parent.put(n, c);
                if (n.equals(exitCell)) { reached = true; break; }
                bfs.add(n);
            }
        }
        if (!reached) return null;
        // Following parents back from the exit and then reversing puts the entry first, matching
        // the step order the build expects.
        List<BlockPos> path = new ArrayList<>();
        for (BlockPos c = exitCell;; c = parent.get(c)) {
            path.add(c);
            if (c.equals(entry.cell())) break;
        }
        Collections.reverse(path);
        // The path length counts as the span and must fit within maxSpan.
        if (path.size() > maxSpan) return null;
        // Passing the same path as both main and flank makes the deck one block wide. Lava is not
        // assumed, but tryOpenArtifact may still add rails.
        return tryOpenArtifact(level, mob, targetPos, entry.stand(), farBank,
                path, path, deckY, false, protection, now, true,
                " reroute=laneEnd", false);
    }

    /**
     * True when the block under the feet has no solid horizontal neighbour (unloaded neighbours
     * are ignored) and has open space or liquid below it, so the mob stands on a lone pillar. An
     * unloaded support does not count as a perch.
     */
    private static boolean isIsolatedPerchStand(ServerLevel level, BlockPos feet) {

        BlockPos support = feet.below();
        if (!level.isLoaded(support)) return false;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos n = support.relative(dir);
            if (!level.isLoaded(n)) continue;
            BlockState st = level.getBlockState(n);
            if (!st.isAir() && !isLiquid(st)) return false;
        }
        BlockState under = level.getBlockState(support.below());
        return under.isAir() || isLiquid(under);
    }

    // Open or liquid cell with a solid block one above it and open space above that.
    private static boolean isRailColumn(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState at = level.getBlockState(pos);
        if (!at.isAir() && !isLiquid(at)) return false;

        BlockState rail = level.getBlockState(pos.above());
        if (rail.isAir() || isLiquid(rail)) return false;
        BlockState head = level.getBlockState(pos.above(2));
        return head.isAir() || isLiquid(head);
    }

    /**
     * A deck cell is walkable when it is a solid block with a sturdy top and two blocks of pure
     * air above it; liquid headroom does not count.
     */
    private static boolean isWalkableDeckCell(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState st = level.getBlockState(pos);
        if (st.isAir() || isLiquid(st) || !st.isFaceSturdy(level, pos, Direction.UP)) return false;
        return level.getBlockState(pos.above()).isAir() && level.getBlockState(pos.above(2)).isAir();
    }

    /**
     * Finds footing at base, then one block above, then one below; returns null if there is none
     * or base is unloaded.
     */
    @Nullable
    private static BlockPos terrainFollowStand(ServerLevel level, BlockPos base) {
        if (!level.isLoaded(base)) return null;
        if (isStandableDry(level, base)) return base;
        if (isStandableDry(level, base.above())) return base.above();
        if (isStandableDry(level, base.below())) return base.below();
        return null;
    }

    /**
     * Advances every session once per call. A session is dropped when its dimension is gone, its
     * abutment is unloaded, its mob is missing or dead, or it has gone unpolled too long. Terminal
     * sessions are kept unchanged so tryCauseway keeps returning their outcome, and outcomes other
     * than CROSSED are logged again every HELD_LOG_INTERVAL_TICKS. Active sessions are replaced by
     * the record drive returns.
     */
    public static void serverTick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, CausewayRecord>> it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, CausewayRecord> entry = it.next();
            CausewayRecord rec = entry.getValue();
            ServerLevel level = server.getLevel(rec.dim());
            if (level == null) { it.remove(); continue; }

            if (!level.isLoaded(rec.abutment())) { it.remove(); continue; }
            Entity entity = level.getEntity(entry.getKey());
            if (!(entity instanceof Mob mob) || !entity.isAlive()) { it.remove(); continue; }
            long now = level.getGameTime();
            // For example, a last poll at tick 100 keeps the session through tick 120 and drops it
            // at tick 121.
            if (now - rec.lastCallTick() > GRACE_TICKS) { it.remove(); continue; }
            if (rec.state() != Result.TRAVERSING) {

                // A stall and CROSSED both set lastProgressTick to the tick the state became
                // terminal, so this counts the ticks held since then.
                long heldFor = now - rec.lastProgressTick();
                if (rec.state() != Result.CROSSED
                        && heldFor > 0 && heldFor % HELD_LOG_INTERVAL_TICKS == 0) {
                    BlockPos feet = mob.blockPosition();
                    Freedom.LOGGER.info("[Causeway HELD] mob {} result={} phase={} pos=({},{},{})"
                                    + " heldTicks={} — terminal session held while polled;"
                                    + " re-target or clear the obstruction",
                            mob.getUUID(), rec.state(), rec.phase(), feet.getX(), feet.getY(),
                            feet.getZ(), heldFor);
                }
                continue;
            }
            entry.setValue(drive(level, mob, rec, now));
        }
    }

    /**
     * Runs one tick of the session's current phase and returns the updated record, leaving
     * SESSIONS to the caller. Every branch keeps lastCallTick from the incoming record.
     */
    private static CausewayRecord drive(ServerLevel level, Mob mob, CausewayRecord rec, long now) {
        switch (rec.phase()) {
            case APPROACH -> {
                BlockPos a = rec.abutment();
                double dx = a.getX() + 0.5 - mob.getX();
                double dz = a.getZ() + 0.5 - mob.getZ();
                double horiz = Math.sqrt(dx * dx + dz * dz);
                // Arrival needs the mob within APPROACH_ARRIVAL_DIST horizontally, out of liquid,
                // and within 1.5 blocks of the abutment's height.
                if (horiz < APPROACH_ARRIVAL_DIST
                        && !mob.isInWater() && !mob.isInLava()
                        && Math.abs(mob.getY() - a.getY()) <= 1.5) {
                    mob.getNavigation().stop();

                    // BUILD resets progress tracking, so its progress scale is never compared with
                    // approach distances.
                    return advance(rec, Phase.BUILD, rec.buildIndex(), Double.NEGATIVE_INFINITY, now);
                }
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, "APPROACH", now);
                }
                mob.getNavigation().moveTo(a.getX() + 0.5, a.getY(), a.getZ() + 0.5, 1.0);
                maybeAssistApproach(level, mob, a.getX() + 0.5, a.getZ() + 0.5);
                // Negating the distance makes getting closer a gain; for example, moving from 6 to
                // 5 blocks away raises progress from -6 to -5 and refreshes lastProgressTick.
                double progress = -horiz;
                boolean gained = progress > rec.bestProgress();
                return advance(rec, Phase.APPROACH, rec.buildIndex(),
                        Math.max(progress, rec.bestProgress()),
                        gained ? now : rec.lastProgressTick());
            }
            case BUILD -> {
                List<BlockPos> cells = rec.buildCells();
                int idx = rec.buildIndex();
                boolean wrote = false;
                // mobStep is -1 when no main cell centre is within 1.5 blocks; contiguous counts
                // placed main cells from the abutment up to the first gap.
                int mobStep = nearestMainStep(rec, mob);
                int contiguous = placedMainSteps(level, rec);
                // The mob is near the lane but its feet are below walk height, meaning it has
                // dropped into the liquid beside or through the deck.
                boolean inHole = mobStep >= 0
                        && mob.getY() < rec.deckY() + 0.9;

                if (inHole) {
                    // Lifts the mob onto the last contiguous placed step that is not beyond its
                    // own step; for example, contiguous 3 with mobStep 5 gives step 2, and mobStep
                    // 1 gives step 1.
                    int safeStep = Math.max(0, Math.min(contiguous - 1, mobStep));
                    if (contiguous > 0) {

                        BlockPos safe = rec.mainCells().get(safeStep);
                        mob.getNavigation().stop();
                        mob.moveTo(safe.getX() + 0.5, rec.deckY() + 1, safe.getZ() + 0.5);
                        mob.setDeltaMovement(0.0, 0.0, 0.0);
                        mob.resetFallDistance();
                    } else {

                        // With nothing placed yet, the mob returns to the abutment if it still
                        // offers footing, or is otherwise lifted in place to walk height.
                        BlockPos a = rec.abutment();
                        mob.getNavigation().stop();
                        if (isStandableDry(level, a)) {
                            mob.moveTo(a.getX() + 0.5, a.getY(), a.getZ() + 0.5);
                        } else {
                            mob.moveTo(mob.getX(), rec.deckY() + 1, mob.getZ());
                        }
                        mob.setDeltaMovement(0.0, 0.0, 0.0);
                        mob.resetFallDistance();
                    }
                }

                // Re-seal at most one already placed cell that has gone missing before advancing.
                for (int i = 0; i < idx && !wrote; i++) {
                    BlockPos placed = cells.get(i);
                    BlockState st = level.getBlockState(placed);
                    // The cell must hold no living entity, the mob included, so no living entity
                    // is encased by the new block.
                    if ((st.isAir() || isLiquid(st)) && cellClearOfEntities(level, placed)) {
                        level.setBlockAndUpdate(placed, SourcePlugPrimitive.defaultSealState());
                        wrote = true;
                    }
                }
                // Scans forward from the cursor, skipping cells that are already solid, and places
                // at most one open cell per tick. Placement waits while the cell is out of reach
                // or occupied. An open cell holding a block entity stalls at once, and an unloaded
                // cell stalls once STALL_TICKS pass without progress.
                while (!wrote && idx < cells.size()) {
                    BlockPos cell = cells.get(idx);
                    if (!level.isLoaded(cell)) {
                        if (now - rec.lastProgressTick() > STALL_TICKS) {
                            return stall(rec, mob, "BUILD (unloaded cell)", now);
                        }
                        break;
                    }
                    BlockState st = level.getBlockState(cell);
                    if (st.isAir() || isLiquid(st)) {
                        if (level.getBlockEntity(cell) != null) {
                            return stall(rec, mob, "BUILD (cell obstructed: block entity)", now);
                        }
                        double cdx = cell.getX() + 0.5 - mob.getX();
                        double cdz = cell.getZ() + 0.5 - mob.getZ();
                        // Reach is measured horizontally from the mob to the cell centre.
                        if (Math.sqrt(cdx * cdx + cdz * cdz) > PLACE_REACH
                                || !cellClearOfEntities(level, cell)) {
                            break;
                        }
                        level.setBlockAndUpdate(cell, SourcePlugPrimitive.defaultSealState());
                        idx++;
                        wrote = true;
                    } else {
                        idx++;
                    }
                }

                // During a rescue, the contiguous count taken before this tick's placement is
                // reused.
                int placedSteps = inHole ? contiguous : placedMainSteps(level, rec);
                // The mob may walk up to FOLLOW_EDGE_MARGIN steps short of both the contiguous
                // placed deck and the build cursor; for example, 6 placed steps with the cursor at
                // step 5 allow walking while mobStep is below 3. Once everything is placed the
                // whole lane opens, and -1 during a rescue blocks every walking branch.
                int walkLimit = Math.max(0, Math.min(placedSteps,
                        cursorStep(rec, idx)) - FOLLOW_EDGE_MARGIN);
                boolean allPlaced = idx >= cells.size();
                if (allPlaced) walkLimit = rec.mainCells().size();
                if (inHole) walkLimit = -1;
                double walkY = rec.deckY() + 1;
                double entryApproach = 0.0;
                // With the deck complete and the mob at the last step, the mob is stepped onto the
                // far bank, and VERIFY starts once it is within 0.4 blocks of the bank centre.
                if (!inHole && allPlaced && mobStep >= rec.mainCells().size() - 1) {
                    BlockPos fb = rec.farBank();
                    double fdx = fb.getX() + 0.5 - mob.getX();
                    double fdz = fb.getZ() + 0.5 - mob.getZ();
                    if (Math.sqrt(fdx * fdx + fdz * fdz) < 0.4) {
                        return advance(rec, Phase.VERIFY, idx, Double.NEGATIVE_INFINITY, now);
                    }
                    clampStepToward(mob, fb.getX() + 0.5, fb.getY(), fb.getZ() + 0.5);
                } else if (rec.lavaRun() && !overDeckColumn(rec, mob)) {

                    // On lava runs, a mob that is not above a deck column is guided in two legs:
                    // back to the abutment, then along the abutment-to-step-0 line onto main cell
                    // 0. The second leg starts only once the mob is on that line (t at least 0, at
                    // most 0.2 blocks sideways) and step 0 is placed.
                    BlockPos a = rec.abutment();
                    double ax = a.getX() + 0.5;
                    double az = a.getZ() + 0.5;
                    BlockPos m0 = rec.mainCells().get(0);
                    double ex = m0.getX() + 0.5 - ax;
                    double ez = m0.getZ() + 0.5 - az;
                    double elen = Math.sqrt(ex * ex + ez * ez);
                    double px = mob.getX() - ax;
                    double pz = mob.getZ() - az;
                    double adist = Math.sqrt(px * px + pz * pz);
                    // t is the mob's projection along the abutment-to-step-0 line as a fraction of
                    // its length, and lat is its perpendicular distance; a zero-length line sets t
                    // to 1 and uses the distance from the abutment as lat.
                    double t = elen < 1.0e-6 ? 1.0 : (px * ex + pz * ez) / (elen * elen);
                    double lat = elen < 1.0e-6 ? adist : Math.abs(px * ez - pz * ex) / elen;
                    boolean toMain0 = placedSteps > 0 && t >= 0.0 && lat <= 0.2;
                    double mdx = m0.getX() + 0.5 - mob.getX();
                    double mdz = m0.getZ() + 0.5 - mob.getZ();
                    double remaining = toMain0
                            ? Math.sqrt(mdx * mdx + mdz * mdz) : adist + elen;
                    // Turns the distance still to cover into a 0..1 progress bonus worth less than
                    // one main step; for example, 16 blocks remaining gives 0.75.
                    entryApproach = Math.max(0.0, 64.0 - remaining) / 64.0;
                    if (toMain0) {
                        clampStepToward(mob, m0.getX() + 0.5, walkY, m0.getZ() + 0.5);
                    } else {
                        clampStepToward(mob, ax, a.getY(), az);
                    }
                } else if (mobStep < walkLimit) {
                    // Walks toward the next main step; if that move is blocked and the mob is on
                    // the lane, it recentres on its current step instead.
                    BlockPos next = rec.mainCells().get(
                            Math.min(mobStep + 1, rec.mainCells().size() - 1));
                    if (!clampStepToward(mob, next.getX() + 0.5, walkY, next.getZ() + 0.5)
                            && mobStep >= 0) {
                        BlockPos cur = rec.mainCells().get(mobStep);
                        clampStepToward(mob, cur.getX() + 0.5, walkY, cur.getZ() + 0.5);
                    }
                } else if (mobStep < 0 && walkLimit >= 0 && placedSteps > 0) {
                    // The walk limit is 0 but some deck exists, so the mob is brought onto step 0.
                    BlockPos first = rec.mainCells().get(0);
                    clampStepToward(mob, first.getX() + 0.5, walkY, first.getZ() + 0.5);
                }
                // Each cursor advance adds 64, so on lanes shorter than 64 steps it outweighs any
                // walking; for example, cursor 5 with the mob at step 2 gives 322. A stall needs
                // STALL_TICKS without a new best.
                double progress = idx * 64.0 + Math.max(0, mobStep) + entryApproach;
                boolean gained = progress > rec.bestProgress();
                if (!gained && now - rec.lastProgressTick() > STALL_TICKS) {
                    return stall(rec, mob, "BUILD", now);
                }
                return advance(rec, Phase.BUILD, idx, Math.max(progress, rec.bestProgress()),
                        gained ? now : rec.lastProgressTick());
            }
            case VERIFY -> {
                // Rechecks every build cell. An open cell is re-placed when clear, and the phase
                // then waits a tick before checking again. VERIFY keeps the lastProgressTick set
                // on entry, so all repairs and the final step must finish within STALL_TICKS.
                for (BlockPos cell : rec.buildCells()) {
                    if (!level.isLoaded(cell)) {
                        if (now - rec.lastProgressTick() > STALL_TICKS) {
                            return stall(rec, mob, "VERIFY (unloaded cell)", now);
                        }
                        return advance(rec, Phase.VERIFY, rec.buildIndex(),
                                rec.bestProgress(), rec.lastProgressTick());
                    }
                    BlockState st = level.getBlockState(cell);
                    if (st.isAir() || isLiquid(st)) {
                        if (cellClearOfEntities(level, cell)) {
                            level.setBlockAndUpdate(cell, SourcePlugPrimitive.defaultSealState());
                        }
                        if (now - rec.lastProgressTick() > STALL_TICKS) {
                            return stall(rec, mob, "VERIFY (cell would not persist)", now);
                        }
                        return advance(rec, Phase.VERIFY, rec.buildIndex(),
                                rec.bestProgress(), rec.lastProgressTick());
                    }
                }

                BlockPos fb = rec.farBank();
                double fdx = fb.getX() + 0.5 - mob.getX();
                double fdz = fb.getZ() + 0.5 - mob.getZ();
                // The mob must be within 1.5 blocks of the far bank both horizontally and
                // vertically.
                if (Math.sqrt(fdx * fdx + fdz * fdz) > 1.5
                        || Math.abs(mob.getY() - fb.getY()) > 1.5) {
                    if (now - rec.lastProgressTick() > STALL_TICKS) {
                        return stall(rec, mob, "VERIFY (mob strayed off the far bank)", now);
                    }
                    clampStepToward(mob, fb.getX() + 0.5, fb.getY(), fb.getZ() + 0.5);
                    return advance(rec, Phase.VERIFY, rec.buildIndex(),
                            rec.bestProgress(), rec.lastProgressTick());
                }
                mob.resetFallDistance();
                Freedom.logPrimitiveActionUnthrottled("Causeway", mob,
                        "CROSSED span=" + rec.mainCells().size()
                                + " far=(" + rec.farBank().getX() + "," + rec.farBank().getY()
                                + "," + rec.farBank().getZ() + ")");

                // CROSSED stamps lastProgressTick with now, so the held session counts from the
                // crossing.
                return advance(rec, Phase.VERIFY, rec.buildIndex(),
                        Result.CROSSED, rec.bestProgress(), now);
            }
            default -> {
                return rec;
            }
        }
    }

    /**
     * Moves the mob directly, at most CROSS_SPEED horizontally toward the target, after cancelling
     * navigation; for example, from 1.0 block away it moves 0.22, and from under 0.001 away it
     * lands exactly on the target. It tries the target height first, then the current height; if
     * both collide, the mob stays put and false is returned. Each successful move clears velocity
     * and fall distance.
     */
    private static boolean clampStepToward(Mob mob, double tx, double ty, double tz) {
        double dx = tx - mob.getX();
        double dz = tz - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        mob.getNavigation().stop();

        double nx;
        double nz;
        if (dist < 1.0e-3) {
            nx = tx;
            nz = tz;
        } else {
            double step = Math.min(CROSS_SPEED, dist);
            nx = mob.getX() + dx / dist * step;
            nz = mob.getZ() + dz / dist * step;
        }
        double ny = ty;
        Level lv = mob.level();
        if (!lv.noCollision(mob, mob.getBoundingBox().move(
                nx - mob.getX(), ty - mob.getY(), nz - mob.getZ()))) {
            ny = mob.getY();
            if (!lv.noCollision(mob, mob.getBoundingBox().move(
                    nx - mob.getX(), 0.0, nz - mob.getZ()))) {

                mob.setDeltaMovement(0.0, 0.0, 0.0);
                return false;
            }
        }
        mob.moveTo(nx, ny, nz);
        mob.setDeltaMovement(0.0, 0.0, 0.0);
        mob.resetFallDistance();
        return true;
    }

    /**
     * True when no living entity's box meets the block's cube; the moving mob counts too.
     */
    private static boolean cellClearOfEntities(ServerLevel level, BlockPos cell) {
        AABB box = new AABB(cell);
        return level.getEntitiesOfClass(LivingEntity.class, box).isEmpty();
    }

    /**
     * Maps the build cursor to a main step. A main cell gives its own step, a flank or rail cell
     * gives the nearest main step (earlier on ties), and a finished cursor gives the lane length.
     */
    private static int cursorStep(CausewayRecord rec, int idx) {
        if (idx >= rec.buildCells().size()) return rec.mainCells().size();
        BlockPos cell = rec.buildCells().get(idx);
        List<BlockPos> mains = rec.mainCells();
        int mi = mains.indexOf(cell);
        if (mi >= 0) return mi;

        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < mains.size(); i++) {
            double dd = mains.get(i).distSqr(cell);
            if (dd < bestD) { bestD = dd; best = i; }
        }
        return best;
    }

    /**
     * True when the mob's block column matches a main or flank cell; rails sit one block higher
     * and never match.
     */
    private static boolean overDeckColumn(CausewayRecord rec, Mob mob) {
        int bx = (int) Math.floor(mob.getX());
        int bz = (int) Math.floor(mob.getZ());
        for (BlockPos c : rec.buildCells()) {
            if (c.getY() == rec.deckY() && c.getX() == bx && c.getZ() == bz) return true;
        }
        return false;
    }

    // Nearest main step within 1.5 blocks horizontally, or -1.
    private static int nearestMainStep(CausewayRecord rec, Mob mob) {
        int best = -1;
        // 2.25 is 1.5 squared, and distances are measured to cell centres.
        double bestD = 2.25;
        List<BlockPos> mains = rec.mainCells();
        for (int i = 0; i < mains.size(); i++) {
            BlockPos c = mains.get(i);
            double dx = c.getX() + 0.5 - mob.getX();
            double dz = c.getZ() + 0.5 - mob.getZ();
            double dd = dx * dx + dz * dz;
            if (dd < bestD) { bestD = dd; best = i; }
        }
        return best;
    }

    /**
     * Counts main cells from step 0 that hold any non-air, non-liquid block, stopping at the first
     * gap, so a placed cell beyond a gap does not count.
     */
    private static int placedMainSteps(ServerLevel level, CausewayRecord rec) {
        int steps = 0;
        for (BlockPos c : rec.mainCells()) {
            BlockState st = level.getBlockState(c);
            if (st.isAir() || isLiquid(st)) break;
            steps++;
        }
        return steps;
    }

    /**
     * Keeps the session TRAVERSING.
     */
    private static CausewayRecord advance(CausewayRecord rec, Phase phase, int buildIndex,
                                          double bestProgress, long lastProgressTick) {
        return advance(rec, phase, buildIndex, Result.TRAVERSING, bestProgress, lastProgressTick);
    }

    /**
     * Rebuilds the record with a new phase, cursor, state and progress, keeping lastCallTick from
     * the incoming record so that only polling refreshes it.
     */
    private static CausewayRecord advance(CausewayRecord rec, Phase phase, int buildIndex,
                                          Result state, double bestProgress, long lastProgressTick) {
        return new CausewayRecord(rec.dim(), rec.targetPos(), rec.abutment(), rec.farBank(),
                rec.mainCells(), rec.buildCells(), buildIndex, rec.deckY(),
                rec.lavaRun(), rec.firstPlacedTick(), rec.lastCallTick(),
                phase, bestProgress, lastProgressTick, state);
    }

    /**
     * Ends the session as UNREACHABLE in its current phase and cursor, and sets lastProgressTick
     * to now so held-session logging counts from the stall. Blocks already placed stay in the
     * world.
     */
    private static CausewayRecord stall(CausewayRecord rec, Mob mob, String phase, long now) {
        BlockPos feet = mob.blockPosition();
        Freedom.LOGGER.info("[Causeway OUTCOME] mob {} UNREACHABLE — no progress at {}"
                        + " (at ({},{},{})); deck built so far is permanent and contiguous from"
                        + " the abutment",
                mob.getUUID(), phase, feet.getX(), feet.getY(), feet.getZ());
        return new CausewayRecord(rec.dim(), rec.targetPos(), rec.abutment(), rec.farBank(),
                rec.mainCells(), rec.buildCells(), rec.buildIndex(), rec.deckY(),
                rec.lavaRun(), rec.firstPlacedTick(), rec.lastCallTick(),
                rec.phase(), rec.bestProgress(), now, Result.UNREACHABLE);
    }

    /**
     * Returns the decline result without storing a session, so the next poll plans afresh.
     * NO_BARRIER is never logged, and other declines are logged only when the action throttle
     * allows.
     */
    private static Result declinePlan(Mob mob, Result result, String reason, @Nullable BlockPos at) {
        if (result != Result.NO_BARRIER && Freedom.shouldLogAction("CausewayDecline", mob)) {
            Freedom.logPrimitiveAction("CausewayDecline", mob,
                    "result=" + result + " reason=" + reason
                            + (at != null ? " at=(" + at.getX() + "," + at.getY()
                            + "," + at.getZ() + ")" : ""));
        }
        return result;
    }

    /**
     * Throttled log for a reroute given up for lack of a second door or of progress.
     */
    private static void rerouteDecline(Mob mob, String reason) {
        if (Freedom.shouldLogAction("CausewayReroute", mob)) {
            Freedom.logPrimitiveAction("CausewayReroute", mob,
                    "reroute=laneEnd declined=" + reason);
        }
    }

    /**
     * Matches only the water and lava blocks themselves, so waterlogged blocks are not treated as
     * liquid.
     */
    private static boolean isLiquid(BlockState st) {
        return st.is(Blocks.WATER) || st.is(Blocks.LAVA);
    }

    /**
     * A spot is standable when the feet cell and the cell above are air and the block below has a
     * sturdy top; liquid at the feet does not count.
     */
    private static boolean isStandableDry(ServerLevel level, BlockPos pos) {
        BlockState feet = level.getBlockState(pos);
        if (!feet.isAir()) return false;
        BlockPos below = pos.below();
        BlockState belowSt = level.getBlockState(below);
        if (!belowSt.isFaceSturdy(level, below, Direction.UP)) return false;
        return level.getBlockState(pos.above()).isAir();
    }

    /**
     * Helps a swimming mob toward the abutment by nudging it up to ASSIST_STEP horizontally per
     * tick while within ASSIST_RANGE. The nudge happens only into space free of collision and over
     * a sturdy top or liquid, and vertical velocity is kept so swimming or sinking continues.
     */
    private static void maybeAssistApproach(ServerLevel level, Mob mob, double tx, double tz) {
        if (!mob.isInWater() && !mob.isInLava()) return;
        double dx = tx - mob.getX();
        double dz = tz - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > ASSIST_RANGE || dist < 1.0e-3) return;
        double step = Math.min(ASSIST_STEP, dist);
        double nx = mob.getX() + dx / dist * step;
        double nz = mob.getZ() + dz / dist * step;
        if (!level.noCollision(mob, mob.getBoundingBox().move(nx - mob.getX(), 0, nz - mob.getZ()))) return;
        BlockPos below = BlockPos.containing(nx, mob.getY(), nz).below();
        BlockState belowSt = level.getBlockState(below);
        if (!belowSt.isFaceSturdy(level, below, Direction.UP) && !isLiquid(belowSt)) return;
        mob.moveTo(nx, mob.getY(), nz);
        mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
        mob.resetFallDistance();
    }

    /**
     * Returns the session's phase name, or "-" when there is no session; a terminal session still
     * reports the phase it ended in.
     */
    public static String currentPhase(Mob mob) {
        CausewayRecord rec = SESSIONS.get(mob.getUUID());
        return rec == null ? "-" : rec.phase().name();
    }

    /**
     * Drops every session, active or held.
     */
    public static void clearTrackersForTesting() {
        SESSIONS.clear();
    }
}
