package com.elsatia.primitive;

import com.elsatia.block.ClimbScaffoldBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/**
 * Counts the scaffold columns around a position: an (x, z) column counts once if any
 * cell in the searched Y range holds a {@link ClimbScaffoldBlock}.
 *
 * <p>Cells in unloaded chunks count as absent.
 */
public final class ScaffoldColumns {

    private ScaffoldColumns() {}

    /**
     * Counts scaffold columns in the (2·{@code horizontalRadius}+1)² footprint around
     * {@code center}; each (x, z) column counts at most once among its cells in the
     * ±{@code verticalRadius} Y-walk. Negative radii are treated as 0.
     */
    public static int countColumnsNear(
        LevelReader level, BlockPos center, int horizontalRadius, int verticalRadius) {
        // A null level or center counts as no columns.
        if (level == null || center == null) return 0;
        // A radius of 0 checks only the center column, or only the center Y.
        int h = Math.max(0, horizontalRadius);
        int v = Math.max(0, verticalRadius);

        int columns = 0;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // With h = 2 this visits 5 × 5 = 25 columns, so the result never exceeds (2h+1)².
        for (int dx = -h; dx <= h; dx++) {
            for (int dz = -h; dz <= h; dz++) {
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                boolean hasColumn = false;
                // The walk stops at the first scaffold cell, so a column counts once however many
                // cells it holds.
                for (int dy = -v; dy <= v && !hasColumn; dy++) {
                    mp.set(x, center.getY() + dy, z);
                    // All cells of a column share one chunk, so an unloaded chunk skips the whole
                    // column.
                    if (!level.hasChunkAt(mp)) continue; // skip unloaded
                    if (ClimbScaffoldBlock.is(level.getBlockState(mp))) {
                        hasColumn = true;
                    }
                }
                if (hasColumn) columns++;
            }
        }
        return columns;
    }

    /** Symmetric convenience overload — same radius vertically and horizontally. */
    public static int countColumnsNear(LevelReader level, BlockPos center, int radius) {
        return countColumnsNear(level, center, radius, radius);
    }
}
