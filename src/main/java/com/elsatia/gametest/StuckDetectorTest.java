package com.elsatia.gametest;

import com.elsatia.api.StuckDetector;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Stuck-mob detection GameTests. Each test case starts by clearing the
 * detector's anchor map and building a stone floor, then spawns a zombie
 * and queries {@link StuckDetector#isStuck} across one or more phases.
 *
 * <p>Test matrix:</p>
 * <ol>
 *   <li>{@link #stuckDetectorFirstCallReturnsFalse(GameTestHelper)} -- mob freshly spawned
 *       has no anchor; the first {@code isStuck(mob)} call returns false and adds
 *       an anchor.</li>
 *   <li>{@link #stuckDetectorWithinWindowReturnsFalse(GameTestHelper)} -- after 30
 *       ticks with the mob still in place, isStuck returns false (within the
 *       60-tick window).</li>
 *   <li>{@link #stuckDetectorAfterWindowReportsStuck(GameTestHelper)} -- after 70
 *       ticks with the mob still in place, isStuck returns true.</li>
 *   <li>{@link #stuckDetectorResetsOnMovement(GameTestHelper)} -- after 30
 *       ticks the mob is teleported 3 blocks; the detector returns false,
 *       and 50 further ticks at the new position keep it false.</li>
 *   <li>{@link #stuckDetectorManualResetClearsAnchor(GameTestHelper)} -- after 70
 *       ticks the detector is reset with the mob still in place; isStuck returns
 *       false.</li>
 * </ol>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class StuckDetectorTest {

    /** Mob spawn column. */
    private static final int CENTER_X = 5;
    private static final int CENTER_Z = 5;
    /** Floor level and mob spawn level. */
    private static final int FLOOR_Y = 1;
    private static final int MOB_Y = 2;

    private StuckDetectorTest() {
    }

    /**
     * First invocation on a mob with no anchor: returns false (no history
     * to compare against). Verifies through
     * {@link StuckDetector#trackedMobsForTesting()} that the map picked up
     * exactly one entry.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40,
            batch = "stuckDetectorFirstCall")
    public static void stuckDetectorFirstCallReturnsFalse(GameTestHelper helper) {
        // The detector's anchor map is static state shared across tests. Clearing it keeps another
        // test's zombies out of the count checked below. Each test also has its own batch, so no two
        // share the map at the same time.
        StuckDetector.clearForTesting();
        buildFloor(helper);
        // A zombie without AI stays put, so any movement comes only from the test itself.
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_Y, CENTER_Z));

        helper.assertFalse(StuckDetector.isStuck(zombie),
                "first call must return false (no history)");
        helper.assertTrue(StuckDetector.trackedMobsForTesting() == 1,
                "first call must add an anchor; expected 1 tracked, got "
                        + StuckDetector.trackedMobsForTesting());
        helper.succeed();
    }

    /**
     * After 30 ticks with the mob stationary: still false, since the
     * 60-tick window has not yet elapsed.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 100,
            batch = "stuckDetectorWithin")
    public static void stuckDetectorWithinWindowReturnsFalse(GameTestHelper helper) {
        StuckDetector.clearForTesting();
        buildFloor(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_Y, CENTER_Z));

        helper.assertFalse(StuckDetector.isStuck(zombie),
                "tick 0 (anchor set): must be false");

        // Waiting 30 ticks stays inside the 60-tick window. The 100-tick timeout leaves room for
        // the delay.
        helper.runAfterDelay(30L, () -> {
            helper.assertFalse(StuckDetector.isStuck(zombie),
                    "tick 30 (within 60-tick window, no movement): must still be false");
            helper.succeed();
        });
    }

    /**
     * After 70 ticks with the mob stationary: true, since the 60-tick
     * window has elapsed.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 200,
            batch = "stuckDetectorAfter")
    public static void stuckDetectorAfterWindowReportsStuck(GameTestHelper helper) {
        StuckDetector.clearForTesting();
        buildFloor(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_Y, CENTER_Z));

        helper.assertFalse(StuckDetector.isStuck(zombie),
                "tick 0: must be false (anchor just set)");

        // 70 ticks is 10 past the 60-tick window with no movement, which is enough to report
        // stuck.
        helper.runAfterDelay(70L, () -> {
            helper.assertTrue(StuckDetector.isStuck(zombie),
                    "tick 70 (past 60-tick window, no movement): must be true (stuck)");
            helper.succeed();
        });
    }

    /**
     * After 30 ticks, teleport the mob 3 blocks. The first post-teleport
     * {@code isStuck} call sees the movement and returns false. The
     * following 50-tick wait stays below the 60-tick window, so the
     * detector must still report false.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 200,
            batch = "stuckDetectorReset")
    public static void stuckDetectorResetsOnMovement(GameTestHelper helper) {
        StuckDetector.clearForTesting();
        buildFloor(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_Y, CENTER_Z));

        helper.assertFalse(StuckDetector.isStuck(zombie),
                "tick 0: must be false");

        helper.runAfterDelay(30L, () -> {
            // The target is 3 blocks along x. At x = 8 it still sits on the floor, which reaches x
            // = 9.
            BlockPos absMoved = helper.absolutePos(new BlockPos(CENTER_X + 3, MOB_Y, CENTER_Z));
            // Adding 0.5 centres the zombie on the block. Y is the block's own height, so it
            // stands on the floor.
            zombie.moveTo(absMoved.getX() + 0.5, absMoved.getY(), absMoved.getZ() + 0.5);
            // First post-teleport isStuck observes the new position and
            // returns false.
            helper.assertFalse(StuckDetector.isStuck(zombie),
                    "after 3-block teleport: must be false (anchor reset on movement)");
            // The 50-tick wait is 10 ticks shorter than the 60-tick window.
            helper.runAfterDelay(50L, () -> {
                // This runs 80 ticks after spawn, which would count as stuck without the movement
                // reset. It is only 50 ticks after the new anchor.
                helper.assertFalse(StuckDetector.isStuck(zombie),
                        "50 ticks after reset (new window not elapsed): must still be false");
                helper.succeed();
            });
        });
    }

    /**
     * Manual {@link StuckDetector#reset} after the window should have
     * elapsed: isStuck returns false on the next query.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 200,
            batch = "stuckDetectorManualReset")
    public static void stuckDetectorManualResetClearsAnchor(GameTestHelper helper) {
        StuckDetector.clearForTesting();
        buildFloor(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_Y, CENTER_Z));

        helper.assertFalse(StuckDetector.isStuck(zombie),
                "tick 0: must be false");

        helper.runAfterDelay(70L, () -> {
            // At tick 70 the stationary zombie would report stuck. Resetting here must drop that
            // history so the next query starts fresh.
            StuckDetector.reset(zombie);
            helper.assertFalse(StuckDetector.isStuck(zombie),
                    "after manual reset: must be false (fresh anchor, no history)");
            helper.succeed();
        });
    }

    /**
     * Build a 7 × 5 stone floor at {@link #FLOOR_Y} covering
     * x ∈ [3, 9], z ∈ [3, 7], which includes the spawn column and the
     * teleport target.
     */
    private static void buildFloor(GameTestHelper helper) {
        // Floor x ∈ [3, 9] covers both the spawn at x = 5 and the teleport target at x = 8.
        for (int x = 3; x <= 9; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, FLOOR_Y, z), Blocks.STONE);
            }
        }
    }
}
