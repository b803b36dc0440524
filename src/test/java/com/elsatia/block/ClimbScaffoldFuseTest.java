/*
 * Checks the climb scaffold block placed from placementState. It must act as a ladder, have an
 * empty collision shape and a sturdy top face, and turn itself into air after exactly 300 server
 * ticks.
 */
package com.elsatia.block;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class ClimbScaffoldFuseTest {

    @Test
    void placedScaffoldIsAnOpenLadderAndRemovesItselfAfterItsFuse() {
        MinecraftServer server = ModHarness.startServer();
        ServerLevel level = server.overworld();
        BlockPos pos = new BlockPos(0, 70, 0);
        level.setBlockAndUpdate(pos, ClimbScaffoldBlock.placementState());

        BlockState state = level.getBlockState(pos);
        assertTrue(state.isLadder(level, pos, null));
        assertTrue(state.getCollisionShape(level, pos).isEmpty());
        // Together with the empty collision shape, this lets a mob move into the cell to climb
        // while its top face still counts as solid support.
        assertTrue(state.isFaceSturdy(level, pos, Direction.UP));

        ModHarness.tick(server, 299);
        // assertSame on the state object shows the block did not change at all during the first
        // 299 ticks.
        assertSame(state, level.getBlockState(pos), "still there before the fuse runs out");
        ModHarness.tick(server, 1);
        assertSame(Blocks.AIR, level.getBlockState(pos).getBlock());
    }
}
