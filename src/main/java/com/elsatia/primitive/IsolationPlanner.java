package com.elsatia.primitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Pure-function planner that decides which cells around a liquid footprint
 * need blocks placed to isolate it.
 *
 * <p>The algorithm, for each dilation ring k = 0..{@link #MAX_DILATION}:
 * <ol>
 *   <li>Grow the {@code footprint} horizontally k times to get the region.</li>
 *   <li>Every region cell must be solid without liquid directly above it, or
 *       non-solid with a solid cell below it.</li>
 *   <li>Each cardinal-adjacent cell outside the region ("frontier") is either
 *       solid (counted as a free side) or must be unprotected and placeable
 *       (becomes a wall). Neither may have liquid spreading in from above.</li>
 *   <li>The feasible ring with the fewest walls wins.</li>
 * </ol>
 */
final class IsolationPlanner {

    private IsolationPlanner() {}

    /** Cell-state predicate the planner needs from the world. */
    interface CellReader {
        boolean isSolid(BlockPos pos);
        boolean isProtected(BlockPos pos);
        boolean isPlaceable(BlockPos pos);
        boolean isLiquid(BlockPos pos);
    }

    /**
     * Planning outcome.
     *
     * @param walls        the wall cells that need blocks placed. Caller must still
     *                     pass each through its placement gate before actually placing.
     * @param freeSides    frontier cells that are already solid.
     * @param k            dilation ring on which the wall set was found (0 = no dilation needed,
     *                     1..MAX_DILATION = grew by k before success). -1 if declined.
     * @param ringCost     walls required at the un-dilated footprint (k=0), or -1 if k=0
     *                     was not feasible.
     * @param declineReason null = success. Otherwise the first decline reason encountered
     *                     (e.g. "overheadSpreadAtWall", "cupFloorLeak", "wallsOverCap").
     */
    record Cut(List<BlockPos> walls, int freeSides, int k, int ringCost, @Nullable String declineReason) {
        @Nullable
        public String declineReason() {
            return declineReason;
        }
    }

    /** Largest dilation ring tried by {@link #compute}. */
    static final int MAX_DILATION = 7;

    /**
     * Exhaustive k=0..MAX_DILATION escalation. The un-dilated footprint gets ringCost = walls.
     * Picks the feasible ring with the fewest walls across all k; a tie goes to the
     * smaller k. Declines only when no k in 0..MAX_DILATION is feasible.
     */
    static Cut compute(CellReader world, Set<BlockPos> footprint, int y, int maxWall) {
        // An empty footprint returns k=-1 and ringCost=-1 before any cell is read.
        if (footprint.isEmpty()) return new Cut(List.of(), 0, -1, -1, "emptyFootprint");

        Cut bestAccept = null;
        int ringCost = -1;              // walls required at k=0
        String dominantReason = null;    // first decline reason encountered (usually from k=0)

        Set<BlockPos> region = new HashSet<>(footprint);
        // Every ring up to MAX_DILATION is evaluated even after one succeeds, so a later ring with
        // fewer walls can still win.
        for (int k = 0; k <= MAX_DILATION; k++) {
            if (k > 0) region = dilate(region, y);
            // Wall cap is checked inside evaluate().
            Candidate cand = evaluate(world, region, y, maxWall);
            // ringCost stays -1 unless the un-dilated footprint itself is feasible.
            if (k == 0 && cand.reason == null) ringCost = cand.walls.size();
            if (cand.reason != null) {
                if (dominantReason == null) dominantReason = cand.reason;
            } else if (bestAccept == null || cand.walls.size() < bestAccept.walls().size()) {
                bestAccept = new Cut(cand.walls, cand.freeSides, k, ringCost, null);
            }
        }
        if (bestAccept == null) {
            return new Cut(List.of(), 0, -1, ringCost,
                    dominantReason != null ? dominantReason : "noCandidate");
        }
        // Stamp the final ringCost onto the kept best so downstream log lines have it.
        return new Cut(bestAccept.walls(), bestAccept.freeSides(), bestAccept.k(), ringCost, null);
    }

    static Set<BlockPos> region(Set<BlockPos> footprint, int k, int y) {
        Set<BlockPos> region = new HashSet<>(footprint);
        for (int i = 0; i < k; i++) region = dilate(region, y);
        return region;
    }

    /**
     * Each pass grows the region by one cardinal step, giving a diamond. For one cell, k=1 gives 5
     * cells and k=2 gives 13. New cells are built at height y, so footprint cells are expected at
     * y as well.
     */
    private static Set<BlockPos> dilate(Set<BlockPos> region, int y) {
        Set<BlockPos> grown = new HashSet<>(region);
        for (BlockPos p : region) {
            grown.add(new BlockPos(p.getX() + 1, y, p.getZ()));
            grown.add(new BlockPos(p.getX() - 1, y, p.getZ()));
            grown.add(new BlockPos(p.getX(),     y, p.getZ() + 1));
            grown.add(new BlockPos(p.getX(),     y, p.getZ() - 1));
        }
        return grown;
    }

    private record Candidate(List<BlockPos> walls, int freeSides, @Nullable String reason) {}

    private static Candidate evaluate(CellReader world, Set<BlockPos> region, int y, int maxWall) {
        // Pass 1: region interior invariants — enforces the cup shape.
        //   - Solid region cell with liquid above → overheadSpreadAtWall.
        //   - Non-solid region cell with no solid below → cupFloorLeak.
        for (BlockPos cell : region) {
            // A solid cell with liquid above fails, because the liquid could spread over it.
            if (world.isSolid(cell)) {
                if (world.isLiquid(cell.above())) {
                    return new Candidate(List.of(), 0, "overheadSpreadAtWall");
                }
            } else {
                // A non-solid cell needs a solid floor, otherwise the liquid leaks downward.
                if (!world.isSolid(cell.below())) {
                    return new Candidate(List.of(), 0, "cupFloorLeak");
                }
            }
        }

        // Pass 2: frontier (cells on the outer rim of the region).
        //   - Solid: already a wall, counted as a free side, unless liquid can
        //     spread in above it.
        //   - Non-solid: must be unprotected and placeable, and not wet overhead;
        //     it becomes a wall to place.
        List<BlockPos> walls = new ArrayList<>();
        int free = 0;
        Set<BlockPos> frontierSeen = new HashSet<>();
        for (BlockPos cell : region) {
            for (int[] d : CARDINALS) {
                BlockPos n = new BlockPos(cell.getX() + d[0], y, cell.getZ() + d[1]);
                if (region.contains(n)) continue;
                // A frontier cell that borders several region cells is counted once.
                if (!frontierSeen.add(n)) continue;

                if (world.isSolid(n)) {
                    if (overheadWet(world, region, n, y))
                        return new Candidate(List.of(), 0, "overheadSpreadAtWall");
                    free++;
                    continue;
                }
                // Non-solid frontier — must be placeable to become a wall.
                if (world.isProtected(n))
                    return new Candidate(List.of(), 0, "perimeterProtected");
                if (!world.isPlaceable(n))
                    return new Candidate(List.of(), 0, "perimeterBlocked");
                if (overheadWet(world, region, n, y))
                    return new Candidate(List.of(), 0, "overheadSpreadAtWall");
                walls.add(n);
                // The test is >, so exactly maxWall walls is accepted. With maxWall 0, any
                // non-solid frontier cell declines.
                if (walls.size() > maxWall)
                    return new Candidate(List.of(), 0, "wallsOverCap");
            }
        }
        return new Candidate(List.copyOf(walls), free, null);
    }

    /** True if liquid sits directly above {@code n}, or one block above {@code n} in a
     *  horizontally adjacent column that lies outside the region. */
    private static boolean overheadWet(CellReader world, Set<BlockPos> region, BlockPos n, int y) {
        BlockPos up = n.above();
        if (world.isLiquid(up)) return true;
        for (int[] d : CARDINALS) {
            // Neighbour of the cell above n, at the same height.
            BlockPos side = new BlockPos(up.getX() + d[0], up.getY(), up.getZ() + d[1]);
            // Columns inside the region are skipped, since their liquid is what is being enclosed.
            if (!region.contains(new BlockPos(side.getX(), y, side.getZ()))
                && world.isLiquid(side)) return true;
        }
        return false;
    }

    private static final int[][] CARDINALS = {{1,0}, {-1,0}, {0,1}, {0,-1}};

    /** Wall-set placement order: liquid cells first, then by distance from
     *  {@code from}, the build-start position. */
    static List<BlockPos> buildOrder(CellReader world, List<BlockPos> walls, BlockPos from) {
        List<BlockPos> ordered = new ArrayList<>(walls);
        ordered.sort(Comparator
            .<BlockPos, Boolean>comparing(p -> !world.isLiquid(p))
            .thenComparingDouble(p -> p.distSqr(from)));
        // Returns an unmodifiable copy; the caller's walls list is not reordered.
        return List.copyOf(ordered);
    }
}
