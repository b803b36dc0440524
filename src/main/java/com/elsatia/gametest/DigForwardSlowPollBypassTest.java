/*
 * Game tests that check each of five mob action primitives keeps its per-mob cap while it is
 * called over and over across many ticks. Each test wipes the primitive's static trackers, builds
 * a stone fixture, spawns a zombie with no AI at a set spot, and calls the primitive until it
 * returns CAP_REACHED. It then checks that the tracker count for the zombie's UUID equals the cap.
 * A tick sequence polls the primitive on every tick for SLOW_POLL_DELAY_TICKS ticks, then checks
 * once more that the count has not changed and that a further call is still refused.
 */
package com.elsatia.gametest;

import com.elsatia.primitive.BreakBlockPrimitive;
import com.elsatia.primitive.DigDownStep;
import com.elsatia.primitive.DigForwardStep;
import com.elsatia.primitive.DigUpStep;
import com.elsatia.primitive.GravelStackPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Slow-poll bypass tests for the step primitives.
 *
 * <p>Each test drives a primitive up to its cap, then keeps calling it on
 * every tick of a polling window. Every call during and after the window
 * must return CAP_REACHED, and the primitive's tracker must still hold the
 * peak count once the window is over.</p>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class DigForwardSlowPollBypassTest {

    /**
     * Private because the class has only static members; the framework calls the annotated static
     * test methods and never needs an instance.
     */
    private DigForwardSlowPollBypassTest() {
    }

    // Length of the polling window in ticks.
    private static final int SLOW_POLL_DELAY_TICKS = 250;
    /**
     * The cap passed to every primitive call; each test expects exactly this many successful
     * actions before the first CAP_REACHED, so the fixtures must give more room to act than this
     * value.
     */
    private static final int TEST_CAP = 2;

    /**
     * Yaw for facing east, applied to the forward-dig zombie so that its forward direction points
     * down the stone lane at larger x.
     */
    private static final float EAST_YAW = Direction.EAST.toYRot();
    /**
     * DigForward fixture coordinates, relative to the template: the zombie stands at x=4 in the
     * lane centred on z=5, with its feet at y=2 on the y=1 floor.
     */
    private static final int FWD_MOB_X = 4;
    private static final int FWD_CENTER_Z = 5;
    private static final int FWD_MOB_Y = 2;

    /**
     * DigDown fixture: feet at y=3 directly above the target block at y=2, both in the column at
     * (5, 5).
     */
    private static final int DD_CENTER_X = 5;
    private static final int DD_CENTER_Z = 5;
    private static final int DD_MOB_FEET_Y = 3;
    private static final int DD_TARGET_Y = 2;

    /**
     * DigUp fixture: feet at y=2 in the shaft at (5, 5), so the body fills y=2..3 with stone from
     * y=4 upwards.
     */
    private static final int DU_CENTER_X = 5;
    private static final int DU_CENTER_Z = 5;
    private static final int DU_MOB_FEET_Y = 2;

    /**
     * GravelStack fixture: feet at y=2 in the water column at (5, 5).
     */
    private static final int GS_CENTER_X = 5;
    private static final int GS_CENTER_Z = 5;
    private static final int GS_MOB_FEET_Y = 2;

    /**
     * BreakBlock fixture: the zombie stands at (5, 2, 5) and the target is one block east of it.
     */
    private static final int BB_CENTER_X = 5;
    private static final int BB_CENTER_Z = 5;
    private static final int BB_MOB_Y = 2;

    // ---------------------------------------------------------- DigForward

    @GameTest(template = "empty_11x10x11", timeoutTicks = 300, batch = "slowPoll")
    public static void digForwardSlowPollBypass(GameTestHelper helper) {
        // Trackers are static and shared by every test in the batch, so they are cleared before
        // the first call; otherwise counts left by an earlier run could make call #1 return
        // CAP_REACHED.
        DigForwardStep.clearTrackersForTesting();
        buildForwardCorridor(helper);
        // The lane holds four two-high stone columns ahead of the zombie, more than TEST_CAP, so
        // the third call can only be refused by the cap and not by a lack of blocks.
        Zombie zombie = spawnFacingEast(helper);

        // All three calls run on the same tick, before any sequence step; the tracker should then
        // read 1, 2, and stay at 2 for the refused call.
        DigForwardStep.Result r1 = DigForwardStep.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r1 == DigForwardStep.Result.STEPPED,
                "DigForward call #1 must be STEPPED; got " + r1);
        DigForwardStep.Result r2 = DigForwardStep.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r2 == DigForwardStep.Result.STEPPED,
                "DigForward call #2 must be STEPPED; got " + r2);
        // Third call at same tick -> CAP_REACHED, tracker at peak=2.
        DigForwardStep.Result r3 = DigForwardStep.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r3 == DigForwardStep.Result.CAP_REACHED,
                "DigForward call #3 (immediate) must be CAP_REACHED; got " + r3);

        // Reads the tracker by the zombie's UUID; the refused third call must not have raised it
        // past the cap.
        int countBeforeDelay = DigForwardStep.stepCountForTesting(zombie.getUUID());
        helper.assertTrue(countBeforeDelay == TEST_CAP,
                "DigForward count must be " + TEST_CAP + " before polling window; got "
                + countBeforeDelay);

        // thenExecuteFor runs the lambda once per tick for 250 ticks, then thenExecute runs once.
        // The whole sequence has to finish inside timeoutTicks = 300, so SLOW_POLL_DELAY_TICKS
        // must stay well below that or the test times out before thenSucceed. Any failed
        // assertTrue throws and ends the test at once.
        helper.startSequence()
                .thenExecuteFor(SLOW_POLL_DELAY_TICKS, () -> {
                    // CAP_REACHED holds on every tick of the window.
                    DigForwardStep.Result poll = DigForwardStep.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(poll == DigForwardStep.Result.CAP_REACHED,
                            "during " + SLOW_POLL_DELAY_TICKS + "-tick polling window, "
                            + "every call must be CAP_REACHED; got " + poll);
                })
                .thenExecute(() -> {
                    // Tracker still holds the peak count.
                    int countAfter = DigForwardStep.stepCountForTesting(zombie.getUUID());
                    helper.assertTrue(countAfter == TEST_CAP,
                            "DigForward tracker MUST be preserved after "
                            + SLOW_POLL_DELAY_TICKS + " ticks of continuous polling"
                            + "; got count=" + countAfter);

                    // A final call after the window shows that the long run of polls did not reset
                    // or expire the cap.
                    DigForwardStep.Result post = DigForwardStep.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(post == DigForwardStep.Result.CAP_REACHED,
                            "DigForward post-polling-window call must STILL be CAP_REACHED "
                            + "(slow-poll alignment); got " + post);
                })
                .thenSucceed();
    }

    // ---------------------------------------------------------------- DigDown

    @GameTest(template = "empty_11x10x11", timeoutTicks = 300, batch = "slowPoll")
    public static void digDownSlowPollBypass(GameTestHelper helper) {
        // Same reset reason as the forward test: the DigDown tracker is static and keyed by UUID.
        DigDownStep.clearTrackersForTesting();
        buildDownColumn(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE,
                new BlockPos(DD_CENTER_X, DD_MOB_FEET_Y, DD_CENTER_Z));

        // The single block under the zombie's feet; the loop below digs and refills this same
        // block rather than moving the zombie deeper.
        BlockPos targetRel = new BlockPos(DD_CENTER_X, DD_TARGET_Y, DD_CENTER_Z);
        // Two grind dig events -> peak=2.
        for (int i = 1; i <= TEST_CAP; i++) {
            DigDownStep.Result r = DigDownStep.tryStep(zombie, TEST_CAP);
            helper.assertTrue(r == DigDownStep.Result.DUG,
                    "DigDown call #" + i + " must be DUG; got " + r);
            // Refills the dug block so the next call again faces stone. After the second pass the
            // block is stone again, so the CAP_REACHED on the following call comes from the cap
            // and not from an empty target.
            helper.setBlock(targetRel, Blocks.STONE);
        }
        DigDownStep.Result rCap = DigDownStep.tryStep(zombie, TEST_CAP);
        helper.assertTrue(rCap == DigDownStep.Result.CAP_REACHED,
                "DigDown post-fill call must be CAP_REACHED; got " + rCap);

        int countBefore = DigDownStep.digCountForTesting(zombie.getUUID());
        helper.assertTrue(countBefore == TEST_CAP,
                "DigDown count must be " + TEST_CAP + " before polling window; got "
                + countBefore);

        // Unlike the GravelStack and BreakBlock tests, this window does not refill the target; it
        // stays stone from the last refill unless a polled call digs it, and such a call would
        // fail the CAP_REACHED assertion.
        helper.startSequence()
                .thenExecuteFor(SLOW_POLL_DELAY_TICKS, () -> {
                    DigDownStep.Result poll = DigDownStep.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(poll == DigDownStep.Result.CAP_REACHED,
                            "during " + SLOW_POLL_DELAY_TICKS + "-tick polling window, "
                            + "every call must be CAP_REACHED; got " + poll);
                })
                .thenExecute(() -> {
                    int countAfter = DigDownStep.digCountForTesting(zombie.getUUID());
                    helper.assertTrue(countAfter == TEST_CAP,
                            "DigDown tracker MUST be preserved after "
                            + SLOW_POLL_DELAY_TICKS + " ticks of continuous polling"
                            + "; got count=" + countAfter);
                    // Refilled before the final call so it cannot be refused for lack of a block
                    // to dig.
                    helper.setBlock(targetRel, Blocks.STONE);
                    DigDownStep.Result post = DigDownStep.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(post == DigDownStep.Result.CAP_REACHED,
                            "DigDown post-polling-window call must STILL be CAP_REACHED "
                            + "(slow-poll alignment); got " + post);
                })
                .thenSucceed();
    }

    // ----------------------------------------------------------------- DigUp

    @GameTest(template = "empty_11x10x11", timeoutTicks = 300, batch = "slowPoll")
    public static void digUpSlowPollBypass(GameTestHelper helper) {
        // Clears the DigUp tracker so this zombie's ascent count starts from zero.
        DigUpStep.clearTrackersForTesting();
        buildUpShaft(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE,
                new BlockPos(DU_CENTER_X, DU_MOB_FEET_Y, DU_CENTER_Z));

        // Two ascent events -> peak=2.
        DigUpStep.Result r1 = DigUpStep.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r1 == DigUpStep.Result.DUG,
                "DigUp call #1 must be DUG; got " + r1);
        DigUpStep.Result r2 = DigUpStep.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r2 == DigUpStep.Result.DUG,
                "DigUp call #2 must be DUG; got " + r2);
        // The shaft holds three stone blocks above the zombie (y=4..6), one more than TEST_CAP, so
        // this third call still has stone to dig and must be stopped by the cap. No refill is
        // needed here.
        DigUpStep.Result rCap = DigUpStep.tryStep(zombie, TEST_CAP);
        helper.assertTrue(rCap == DigUpStep.Result.CAP_REACHED,
                "DigUp post-fill call must be CAP_REACHED; got " + rCap);

        int countBefore = DigUpStep.ascentCountForTesting(zombie.getUUID());
        helper.assertTrue(countBefore == TEST_CAP,
                "DigUp count must be " + TEST_CAP + " before polling window; got "
                + countBefore);

        // Same window as the other tests: 250 ticks of polling, then one check of the count and
        // one last call.
        helper.startSequence()
                .thenExecuteFor(SLOW_POLL_DELAY_TICKS, () -> {
                    DigUpStep.Result poll = DigUpStep.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(poll == DigUpStep.Result.CAP_REACHED,
                            "during " + SLOW_POLL_DELAY_TICKS + "-tick polling window, "
                            + "every call must be CAP_REACHED; got " + poll);
                })
                .thenExecute(() -> {
                    int countAfter = DigUpStep.ascentCountForTesting(zombie.getUUID());
                    helper.assertTrue(countAfter == TEST_CAP,
                            "DigUp tracker MUST be preserved after "
                            + SLOW_POLL_DELAY_TICKS + " ticks of continuous polling"
                            + "; got count=" + countAfter);
                    DigUpStep.Result post = DigUpStep.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(post == DigUpStep.Result.CAP_REACHED,
                            "DigUp post-polling-window call must STILL be CAP_REACHED "
                            + "(slow-poll alignment); got " + post);
                })
                .thenSucceed();
    }

    // ----------------------------------------------------------- GravelStack

    /**
     * Slow-poll bypass check for {@link GravelStackPrimitive}: the mob's feet
     * block is refilled with water before each call so that only the cap can
     * stop a placement.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 300, batch = "slowPoll")
    public static void gravelStackSlowPollBypass(GameTestHelper helper) {
        // Clears the placement tracker so the two PLACED results below are the first two
        // placements counted for this zombie.
        GravelStackPrimitive.clearTrackersForTesting();
        buildGravelStackPool(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(GS_CENTER_X, GS_MOB_FEET_Y, GS_CENTER_Z));
        // Turns off gravity so the AI-less zombie keeps its starting position in the water column
        // between calls.
        zombie.setNoGravity(true);

        // The feet block, in template-relative coordinates; each placement changes it, so the test
        // puts water back before the next call.
        BlockPos feetRel = new BlockPos(GS_CENTER_X, GS_MOB_FEET_Y, GS_CENTER_Z);
        // Two extend events -> peak=2.
        GravelStackPrimitive.Result r1 = GravelStackPrimitive.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r1 == GravelStackPrimitive.Result.PLACED,
                "GravelStack call #1 must be PLACED; got " + r1);
        // Restores water at the feet so that call #2 sees the same state as call #1.
        helper.setBlock(feetRel, Blocks.WATER);
        GravelStackPrimitive.Result r2 = GravelStackPrimitive.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r2 == GravelStackPrimitive.Result.PLACED,
                "GravelStack call #2 must be PLACED; got " + r2);
        helper.setBlock(feetRel, Blocks.WATER);
        GravelStackPrimitive.Result r3 = GravelStackPrimitive.tryStep(zombie, TEST_CAP);
        helper.assertTrue(r3 == GravelStackPrimitive.Result.CAP_REACHED,
                "GravelStack call #3 (immediate) must be CAP_REACHED; got " + r3);

        int countBeforeDelay = GravelStackPrimitive.placementCountForTesting(zombie.getUUID());
        helper.assertTrue(countBeforeDelay == TEST_CAP,
                "GravelStack count must be " + TEST_CAP + " before polling window; got "
                + countBeforeDelay);

        helper.startSequence()
                .thenExecuteFor(SLOW_POLL_DELAY_TICKS, () -> {
                    // Water is restored on every tick of the window, so each polled call sees a
                    // placeable spot and only the cap can explain a refusal.
                    helper.setBlock(feetRel, Blocks.WATER);
                    GravelStackPrimitive.Result poll =
                            GravelStackPrimitive.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(poll == GravelStackPrimitive.Result.CAP_REACHED,
                            "during " + SLOW_POLL_DELAY_TICKS + "-tick polling window, "
                            + "every call must be CAP_REACHED; got " + poll);
                })
                .thenExecute(() -> {
                    int countAfter = GravelStackPrimitive.placementCountForTesting(
                            zombie.getUUID());
                    helper.assertTrue(countAfter == TEST_CAP,
                            "GravelStack tracker MUST be preserved after "
                            + SLOW_POLL_DELAY_TICKS + " ticks of continuous polling"
                            + "; got count=" + countAfter);
                    helper.setBlock(feetRel, Blocks.WATER);
                    GravelStackPrimitive.Result post =
                            GravelStackPrimitive.tryStep(zombie, TEST_CAP);
                    helper.assertTrue(post == GravelStackPrimitive.Result.CAP_REACHED,
                            "GravelStack post-polling-window call must STILL be "
                            + "CAP_REACHED (slow-poll alignment); got " + post);
                })
                .thenSucceed();
    }

    // ------------------------------------------------- BreakBlock counter persist

    /**
     * Counter-persist check for {@link BreakBlockPrimitive}: after
     * {@code tryBreak} reaches the cap, the target block is replaced before
     * each polled call, and the tracker must still report the cap after the
     * polling window while further breaks keep returning CAP_REACHED.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 300, batch = "slowPoll")
    public static void breakBlockSlowPollBypass(GameTestHelper helper) {
        // Clears the break tracker; the counts checked below must come only from this test's three
        // immediate calls and the polled ones.
        BreakBlockPrimitive.clearTrackersForTesting();
        buildBreakBlockFloor(helper);
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(BB_CENTER_X, BB_MOB_Y, BB_CENTER_Z));

        // Target one block east of the zombie at the same height, inside the 3x3 stone floor area.
        BlockPos targetRel = new BlockPos(BB_CENTER_X + 1, BB_MOB_Y, BB_CENTER_Z);
        helper.setBlock(targetRel, Blocks.STONE);
        // tryBreak takes the level and a world position, while setBlock takes template-relative
        // positions, so the target is converted with absolutePos. The remaining arguments are
        // passed the same way in every call of this test.
        BreakBlockPrimitive.Result r1 = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie,
                helper.absolutePos(targetRel),
                TEST_CAP, 3.0F, false, 20.25);
        helper.assertTrue(r1 == BreakBlockPrimitive.Result.BROKEN,
                "BreakBlock call #1 must be BROKEN; got " + r1);

        helper.setBlock(targetRel, Blocks.STONE);
        BreakBlockPrimitive.Result r2 = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie,
                helper.absolutePos(targetRel),
                TEST_CAP, 3.0F, false, 20.25);
        helper.assertTrue(r2 == BreakBlockPrimitive.Result.BROKEN,
                "BreakBlock call #2 must be BROKEN; got " + r2);

        // Stone is placed again before the third call, so CAP_REACHED here shows the cap at work
        // and not a missing block.
        helper.setBlock(targetRel, Blocks.STONE);
        BreakBlockPrimitive.Result r3 = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie,
                helper.absolutePos(targetRel),
                TEST_CAP, 3.0F, false, 20.25);
        helper.assertTrue(r3 == BreakBlockPrimitive.Result.CAP_REACHED,
                "BreakBlock call #3 (immediate) must be CAP_REACHED; got " + r3);

        int countBeforeDelay = BreakBlockPrimitive.breakCountForTesting(zombie.getUUID());
        helper.assertTrue(countBeforeDelay == TEST_CAP,
                "BreakBlock count must be " + TEST_CAP + " before polling window; got "
                + countBeforeDelay);

        // Tracker peak still holds the cap after the polling window; a
        // further break still returns CAP_REACHED.
        helper.startSequence()
                .thenExecuteFor(SLOW_POLL_DELAY_TICKS, () -> {
                    // The target is reset to stone before every polled break, so each call in the
                    // window could succeed if the cap were not enforced.
                    helper.setBlock(targetRel, Blocks.STONE);
                    BreakBlockPrimitive.Result poll = BreakBlockPrimitive.tryBreak(
                            helper.getLevel(), zombie,
                            helper.absolutePos(targetRel),
                            TEST_CAP, 3.0F, false, 20.25);
                    helper.assertTrue(poll == BreakBlockPrimitive.Result.CAP_REACHED,
                            "during " + SLOW_POLL_DELAY_TICKS + "-tick polling window, "
                            + "every call must be CAP_REACHED (poll-resistant "
                            + "pattern); got " + poll);
                })
                .thenExecute(() -> {
                    int countAfter = BreakBlockPrimitive.breakCountForTesting(
                            zombie.getUUID());
                    helper.assertTrue(countAfter == TEST_CAP,
                            "BreakBlock tracker MUST be preserved after "
                            + SLOW_POLL_DELAY_TICKS + " ticks of continuous polling; "
                            + "got count=" + countAfter);
                    helper.setBlock(targetRel, Blocks.STONE);
                    BreakBlockPrimitive.Result post = BreakBlockPrimitive.tryBreak(
                            helper.getLevel(), zombie,
                            helper.absolutePos(targetRel),
                            TEST_CAP, 3.0F, false, 20.25);
                    helper.assertTrue(post == BreakBlockPrimitive.Result.CAP_REACHED,
                            "BreakBlock post-polling-window call must STILL be "
                            + "CAP_REACHED; got " + post);
                })
                .thenSucceed();
    }

    // ========================== Fixture helpers ==========================

    private static void buildForwardCorridor(GameTestHelper helper) {
        // Floor at y=1 spanning x=2..8 and z=4..6, so the zombie and the lane ahead have ground
        // beneath them.
        for (int x = 2; x <= 8; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Side walls at z=4 and z=6, two blocks high, close the corridor around the centre lane at
        // z=5.
        for (int x = 2; x <= 8; x++) {
            for (int y = 2; y <= 3; y++) {
                helper.setBlock(new BlockPos(x, y, 4), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, 6), Blocks.STONE);
            }
        }
        // Fills the lane east of the zombie with four columns of stone at feet and head height
        // (x=5..8), giving the forward dig blocks to remove.
        for (int dx = 1; dx <= 4; dx++) {
            int x = FWD_MOB_X + dx;
            helper.setBlock(new BlockPos(x, FWD_MOB_Y, FWD_CENTER_Z), Blocks.STONE);
            helper.setBlock(new BlockPos(x, FWD_MOB_Y + 1, FWD_CENTER_Z), Blocks.STONE);
        }
    }

    /**
     * Builds a stone ring three blocks high around the centre column, skipping the centre so that
     * the zombie's cell stays open.
     */
    private static void buildDownColumn(GameTestHelper helper) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                for (int y = 2; y <= 4; y++) {
                    helper.setBlock(new BlockPos(DD_CENTER_X + dx, y, DD_CENTER_Z + dz),
                            Blocks.STONE);
                }
            }
        }
        // Stone at y=2 is the dig target under the zombie's feet; y=1 below it stays solid under
        // that target.
        helper.setBlock(new BlockPos(DD_CENTER_X, 2, DD_CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(DD_CENTER_X, 1, DD_CENTER_Z), Blocks.STONE);
    }

    /**
     * Lays a 3x3 stone floor at y=1 under the shaft.
     */
    private static void buildUpShaft(GameTestHelper helper) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(DU_CENTER_X + dx, 1, DU_CENTER_Z + dz),
                        Blocks.STONE);
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int y = 2; y <= 7; y++) {
                    // In the centre column, y=2 and y=3 are left open for the zombie's body, and
                    // y=4..6 are filled as the blocks to dig upward; y=7 in the centre is not set.
                    // Every other column is solid from y=2 to y=7.
                    if (dx == 0 && dz == 0) {
                        if (y == 4 || y == 5 || y == 6) {
                            helper.setBlock(new BlockPos(DU_CENTER_X, y, DU_CENTER_Z),
                                    Blocks.STONE);
                        }
                    } else {
                        helper.setBlock(new BlockPos(DU_CENTER_X + dx, y, DU_CENTER_Z + dz),
                                Blocks.STONE);
                    }
                }
            }
        }
    }

    /**
     * Spawns with no free will, so the zombie's AI does not move or turn it between primitive
     * calls.
     */
    private static Zombie spawnFacingEast(GameTestHelper helper) {
        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(FWD_MOB_X, FWD_MOB_Y, FWD_CENTER_Z));
        // Body yaw, head yaw and body rotation are all set to east so that they agree, whichever
        // of them is read as facing.
        zombie.setYRot(EAST_YAW);
        zombie.setYHeadRot(EAST_YAW);
        zombie.setYBodyRot(EAST_YAW);
        return zombie;
    }

    /**
     * Lays a 3x3 stone floor at y=1 below the pool.
     */
    private static void buildGravelStackPool(GameTestHelper helper) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(GS_CENTER_X + dx, 1, GS_CENTER_Z + dz),
                        Blocks.STONE);
            }
        }
        // For y=2..5, the ring cells become stone and the centre cell becomes water, forming a
        // four-block water column walled in on every side.
        for (int y = GS_MOB_FEET_Y; y <= GS_MOB_FEET_Y + 3; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = new BlockPos(GS_CENTER_X + dx, y, GS_CENTER_Z + dz);
                    if (dx == 0 && dz == 0) {
                        helper.setBlock(p, Blocks.WATER);
                    } else {
                        helper.setBlock(p, Blocks.STONE);
                    }
                }
            }
        }
    }

    /**
     * A 3x3 stone floor at y=1 around (5, 5) is the only fixture here; the break target itself is
     * placed by the test before each call.
     */
    private static void buildBreakBlockFloor(GameTestHelper helper) {
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
    }
}
