/*
 * Tests StuckDetector's per-mob anchors. The first isStuck call records a position and tick. The
 * mob counts as stuck once 60 ticks pass without moving at least 1.5 blocks from that anchor. A
 * move of that size, or a reset, starts the count over, and the server tick drops anchors that no
 * call has touched for 200 ticks. Tuning arguments are checked even when no mob is given.
 */
package com.elsatia.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class StuckDetectorTest {

    @Test
    void stillZombieIsStuckOnceTheWindowPassesAndAMoveOfMinProgressReanchors() {
        MinecraftServer server = ModHarness.startServer();
        Zombie zombie = ModHarness.zombieAt(server.overworld(), new BlockPos(0, 64, 0));

        assertFalse(StuckDetector.isStuck(zombie), "the first call anchors");
        ModHarness.tick(server, 59);
        assertFalse(StuckDetector.isStuck(zombie));
        ModHarness.tick(server, 1);
        // The window counts 60 ticks inclusive: 59 ticks is not stuck and 60 is.
        assertTrue(StuckDetector.isStuck(zombie), "60 ticks since the anchor");

        // (1, 0, 1) from the anchor is under 1.5 blocks; 1.5 along x is enough.
        zombie.moveTo(1.5, 64, 1.5);
        // The anchor is (0.5, 64, 0.5), so this spot is about 1.414 blocks away, which is under
        // 1.5, and the mob stays stuck without re-anchoring.
        assertTrue(StuckDetector.isStuck(zombie));
        zombie.moveTo(2.0, 64, 0.5);
        // Measured from the unchanged anchor this move is exactly 1.5, so the minimum counts as
        // progress when equal.
        assertFalse(StuckDetector.isStuck(zombie), "a move of 1.5 re-anchors");
        ModHarness.tick(server, 59);
        assertFalse(StuckDetector.isStuck(zombie));
        ModHarness.tick(server, 1);
        assertTrue(StuckDetector.isStuck(zombie));

        StuckDetector.reset(zombie);
        assertFalse(StuckDetector.isStuck(zombie), "reset drops the anchor");
    }

    @Test
    void serverTickDropsAnAnchorUntouchedFor200Ticks() {
        MinecraftServer server = ModHarness.startServer();
        Zombie zombie = ModHarness.zombieAt(server.overworld(), new BlockPos(0, 64, 0));
        StuckDetector.isStuck(zombie);
        ModHarness.tick(server, 100);
        // This call at tick 100 touches the anchor for idle pruning but does not move its progress
        // time, so ticks since progress still count from tick 0.
        StuckDetector.isStuck(zombie);

        ModHarness.tick(server, 199);
        // 100 + 199 ticks since the anchor was made, but only 199 since it was last touched.
        assertEquals(299, StuckDetector.ticksSinceProgressForTesting(zombie), "a call touches the anchor");
        ModHarness.tick(server, 1);
        // -1 means the mob has no anchor, because 200 idle ticks have now passed since the touch
        // at tick 100.
        assertEquals(-1, StuckDetector.ticksSinceProgressForTesting(zombie));
    }

    @Test
    void wrongTuningThrowsEvenWithoutAMobAndANullMobIsNotStuck() {
        // The tuning is validated before the mob is looked at: a window of 0 or a negative minimum
        // distance throws even with a null mob.
        assertThrows(IllegalArgumentException.class, () -> StuckDetector.isStuck(null, 0, 1.5));
        assertThrows(IllegalArgumentException.class, () -> StuckDetector.isStuck(null, 60, -0.1));
        // With the default tuning, a null mob simply reports not stuck.
        assertFalse(StuckDetector.isStuck(null));
    }
}
