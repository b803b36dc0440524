package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.JumpAssistPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for JumpAssistPrimitive's canApply gate and its tryEscape placement. Every test has its
 * own batch name, and GameTest runs batches one after another. This keeps tests that share
 * UNDER_TEST and the primitive's static trackers from running at the same time.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class JumpAssistTest {

    private JumpAssistTest() {}

    /**
     * Jump-assist primitive under test, shared by all tests in this class.
     * Each test clears the primitive's trackers first.
     */
    private static final JumpAssistPrimitive UNDER_TEST = new JumpAssistPrimitive();

    /**
     * canApply returns false when {@code ctx.targetPos()} is null; jump-assist
     * is goal-oriented only.
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGateRejectsNullTarget")
    public static void jumpAssistGateRejectsNullTarget(GameTestHelper helper) {
        // Clearing first matters because entries left by jumpAssistPlacesClimbScaffold would make
        // canApply reject for reasons unrelated to this test.
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // The three-argument freeform leaves targetPos null.
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test");
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "canApply must return false when ctx.targetPos()==null "
                + "(goal-oriented only)");
        helper.succeed();
    }

    /**
     * Full pit rejection: all 4 cardinal neighbours solid, so
     * solidCardinalCount = 4 > 2 and the gate fails.
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGateRejectsFullPit")
    public static void jumpAssistGateRejectsFullPit(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // 4 cardinal neighbours solid at y=2 -> solidCardinalCount = 4.
        helper.setBlock(new BlockPos(4, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 2, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 2, 6), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // targetPos at +2 deltaY.
        BlockPos absTarget = helper.absolutePos(new BlockPos(5, 4, 5));
        // The target is at +2, a height the gate accepts on a valid wall, so the cardinal count is
        // the only failing condition.
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "canApply must return false when solidCardinalCount > 2 "
                + "(ScaffoldStack's job)");
        helper.succeed();
    }

    /**
     * deltaY == 1 is rejected (vanilla step-up territory).
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGateRejectsDelta1")
    public static void jumpAssistGateRejectsDelta1(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // 2-block wall in +x; target at +1 deltaY.
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // Target y=3 is one above the feet at y=2, so deltaY is 1.
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 3, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "canApply must return false when deltaY == 1 (vanilla step-up "
                + "territory)");
        helper.succeed();
    }

    /**
     * deltaY == 3 is rejected (ClimbAssist's territory).
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGateRejectsDelta3")
    public static void jumpAssistGateRejectsDelta3(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // 1-cardinal 2-block tall wall at x=6.
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // targetPos at +3 deltaY.
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 5, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "canApply must return false when deltaY == 3 (ClimbAssist's "
                + "territory)");
        helper.succeed();
    }

    /**
     * canApply passes on a valid 2-block wall.
     *
     * <h2>Layout</h2>
     * <ul>
     *   <li>Mob at local (5, 2, 5).</li>
     *   <li>2-block stone wall at (6, 2..3, 5).</li>
     *   <li>Wall-top at (6, 4, 5) and head-space at (6, 5, 5): AIR.</li>
     *   <li>targetPos at +2 deltaY from the mob's feet.</li>
     * </ul>
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGatePassesOn2BlockWall")
    public static void jumpAssistGatePassesOn2BlockWall(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // 2-block solid wall at +x.
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // targetPos at +2 deltaY (wall-top level = local Y=4).
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 4, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertTrue(UNDER_TEST.canApply(z, ctx),
            "gate must pass: 1 cardinal 2-block wall, deltaY=2, wall-top passable");
        helper.succeed();
    }

    /**
     * Gate rejects when the wall-top cell is not passable: a solid block is
     * stacked at (6, 4, 5) on top of the 2-block wall.
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGateRejectsBlockedWallTop")
    public static void jumpAssistGateRejectsBlockedWallTop(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        // Extra solid block on the wall-top cell.
        helper.setBlock(new BlockPos(6, 4, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // targetPos at +2 deltaY (local Y=4).
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 4, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "canApply must return false when wall-top cell is not passable");
        helper.succeed();
    }

    /**
     * Gate rejects when the head-space above the wall-top, (6, 5, 5), is
     * blocked.
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGateRejectsBlockedLandingHead")
    public static void jumpAssistGateRejectsBlockedLandingHead(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        // Wall-top (6, 4, 5) stays air; head-space (6, 5, 5) is solid.
        helper.setBlock(new BlockPos(6, 5, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 4, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "canApply must return false when wall-top head-space cell is "
                + "blocked");
        helper.succeed();
    }

    /**
     * Gate rejects when the mob stands in a waterlogged host (seagrass) at
     * feet; the seagrass is left in place.
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistGateRejectsWaterloggedHostAtFeet")
    public static void jumpAssistGateRejectsWaterloggedHostAtFeet(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        // Floor under the mob and a 2-block wall at +x.
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // The seagrass is set before spawning so the zombie's feet are in it from the start.
        helper.setBlock(spawnRel, Blocks.SEAGRASS);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 4, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "canApply must reject waterlogged host (seagrass) at feet (carve-out)");
        // Seagrass still at spawn.
        helper.assertBlockPresent(Blocks.SEAGRASS, spawnRel);
        helper.succeed();
    }

    /**
     * Gate + tryEscape round-trip: a 2-block wall passes the gate (target at
     * +2), tryEscape places a climb scaffold at the mob's feet cell, and a
     * second canApply is rejected (single-shot guard).
     */
    @GameTest(
        template = "empty_11x10x11",
        timeoutTicks = 40,
        batch = "jumpAssistPlacesClimbScaffold")
    public static void jumpAssistPlacesClimbScaffold(GameTestHelper helper) {
        JumpAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 4, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        // Checking the gate first ensures the later false comes from the single-shot guard, not
        // from the layout.
        helper.assertTrue(UNDER_TEST.canApply(z, ctx), "precondition: gate must pass");
        // Place the scaffold.
        boolean placed = UNDER_TEST.tryEscape(z, ctx);
        helper.assertTrue(placed, "tryEscape must return true on valid placement");
        // The scaffold goes into the feet cell (5,2,5), not into the wall at x=6.
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), spawnRel);
        // Single-shot guard: same-position re-call rejected.
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
            "single-shot guard: canApply must reject while PLACEMENTS holds the entry");
        helper.succeed();
    }
}
