/*
 * Builds the same pond and trench with tagged zombies as the enabled test, ticks 320 times without
 * the driver's system property, and checks that nothing is logged and that a pond cell and a
 * trench cell both stay water.
 */
package com.elsatia.uat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Without the property the driver stays idle: its own JVM, the property never set. */
class LiquidUatDriverOffTest {

    @Test
    void withoutThePropertyTheSameTicksChangeNothing() {
        MinecraftServer server = ModHarness.startServer();
        ServerLevel level = server.overworld();
        Zombie[] mobs = LiquidUatDriverTest.pondAndTrench(level);

        List<String> log = ModHarness.logOf(() -> ModHarness.tick(server, 320));

        assertTrue(log.isEmpty(), log.toString());
        assertSame(Blocks.WATER, level.getBlockState(new BlockPos(2, 64, 2)).getBlock());
        assertSame(Blocks.WATER, level.getBlockState(new BlockPos(104, 64, 5)).getBlock());
        // The trench zombie still stands at x 101.5 instead of being carried to the far bank.
        assertEquals(101.5, mobs[1].getX());
    }
}
