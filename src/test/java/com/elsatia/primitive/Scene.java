package com.elsatia.primitive;

import com.elsatia.ModHarness;
import com.elsatia.api.BlockProtectionPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterEach;

/** A fresh server per test, stopped after it; scene coordinates put scene y=0 on world y=64. */
abstract class Scene {
    static final BlockProtectionPredicate ALLOW_ALL = (level, pos) -> false;

    final MinecraftServer server = ModHarness.startServer();
    final ServerLevel level = server.overworld();

    @AfterEach
    void stop() {
        server.stopServer();
    }

    static BlockPos at(int x, int y, int z) {
        return new BlockPos(x, 64 + y, z);
    }

    Block block(int x, int y, int z) {
        return level.getBlockState(at(x, y, z)).getBlock();
    }

    /** How many cells of the box between the two scene corners hold the block. */
    int count(Block block, BlockPos from, BlockPos to) {
        int n = 0;
        for (int x = from.getX(); x <= to.getX(); x++)
            for (int y = from.getY(); y <= to.getY(); y++)
                for (int z = from.getZ(); z <= to.getZ(); z++)
                    if (level.getBlockState(new BlockPos(x, y, z)).is(block)) n++;
        return n;
    }
}
