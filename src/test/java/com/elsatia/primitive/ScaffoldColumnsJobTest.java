/*
 * Checks that counting scaffold columns near a point merges blocks stacked at one x,z into a
 * single column, counts the diagonal cells at radius 1, and gives 0 rather than failing when the
 * level is null.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elsatia.ModHarness;
import com.elsatia.block.ClimbScaffoldBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class ScaffoldColumnsJobTest {

    @Test
    void countsEachScaffoldColumnWithinTheRadiusOnce() {
        ServerLevel level = ModHarness.startServer().overworld();
        BlockPos center = new BlockPos(0, 0, 0);
        // (0,0,0) and (0,1,0) are one column; (2,0,0) lies outside radius 1.
        for (BlockPos pos : List.of(center, center.above(), new BlockPos(1, 0, 1), new BlockPos(-1, 0, -1), new BlockPos(2, 0, 0))) {
            level.setBlockAndUpdate(pos, ClimbScaffoldBlock.placementState());
        }
        // The three columns are at x,z (0,0), (1,1) and (-1,-1).
        assertEquals(3, ScaffoldColumns.countColumnsNear(level, center, 1));
        assertEquals(0, ScaffoldColumns.countColumnsNear(null, center, 1));
    }
}
