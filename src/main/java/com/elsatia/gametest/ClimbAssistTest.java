package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.ClimbAssistPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Gametests for {@link ClimbAssistPrimitive}.
 *
 * <p>Gate tests (no real climb required):
 * <ul>
 *   <li>{@link #climbAssistGateRejectsNullTarget} &mdash; target=null &rarr;
 *       canApply false.</li>
 *   <li>{@link #climbAssistGateRejectsFullPit} &mdash; 4 cardinal-adjacent
 *       solid &rarr; canApply false.</li>
 *   <li>{@link #climbAssistGateRejectsShortWall} &mdash; target dY=2 &rarr;
 *       canApply false.</li>
 *   <li>{@link #climbAssistGatePassesOnWall} &mdash; positive control: 1 solid cardinal,
 *       2-block wall, target 5Y above &rarr; canApply true.</li>
 *   <li>{@link #climbAssistGateRejectsWaterloggedFeet} &mdash; feet is a
 *       waterlogged kelp_plant &rarr; canApply false and the kelp stays.</li>
 * </ul>
 *
 * <p>Integration tests: {@link #climbAssistPlacesClimbScaffoldDuringClimb} checks that
 * tryEscape places a climb_scaffold at the mob's feet, and
 * {@link #climbAssistCarriesMobOverTallWall} checks that repeated tryEscape calls
 * carry the mob over a 6-tall wall.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class ClimbAssistTest {

    private ClimbAssistTest() {}

    /**
     * One instance is shared by every test. The tracker state lives on the class, so each test
     * clears it first.
     */
    private static final ClimbAssistPrimitive UNDER_TEST = new ClimbAssistPrimitive();

    // === Gate tests (no climb required) ===

    /** No target reported = canApply false. */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40, batch = "climbAssistGateRejectsNullTarget")
    public static void climbAssistGateRejectsNullTarget(GameTestHelper helper) {
        // Clears the class-level trackers so state left by another test cannot change the gate
        // result. Each test also runs in its own batch.
        ClimbAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // This overload takes no target position, unlike the other tests, so the context reports a
        // null target.
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test");
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
                "canApply must return false when ctx.targetPos()==null");
        helper.succeed();
    }

    /** A 4-walled pit is rejected by ClimbAssist. */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40, batch = "climbAssistGateRejectsFullPit")
    public static void climbAssistGateRejectsFullPit(GameTestHelper helper) {
        ClimbAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // Stone at all 4 cardinal neighbors of feet, same Y level.
        helper.setBlock(new BlockPos(4, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 2, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 2, 6), Blocks.STONE);
        // The east neighbour is two tall, so the wall gate passes as well.
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // The target is 5 above the feet and 2 east, so the height, offset and wall gates pass.
        // The cardinal count is then the only reason to refuse.
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 7, 5));  // dY=+5; dX=+2
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
                "canApply must return false when solidCardinalCount > 2 (full pit is ScaffoldStack's job)");
        helper.succeed();
    }

    /** A target less than 3 blocks above the feet is rejected. */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40, batch = "climbAssistGateRejectsShortWall")
    public static void climbAssistGateRejectsShortWall(GameTestHelper helper) {
        ClimbAssistPrimitive.clearTrackersForTesting();
        // Two stone cells stacked: feetRel=(5,2,5), wall at X=6 Y=2..3. Target dY=+2.
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // dY is 4 - 2 = 2, one below the minimum of 3.
        BlockPos absTarget = helper.absolutePos(new BlockPos(6, 4, 5));  // dY=+2 = short wall
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
                "canApply must return false when targetY - feetY < 3");
        helper.succeed();
    }

    /** Positive control: 1 solid cardinal + 2-block wall + 5Y target above. */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40, batch = "climbAssistGatePassesOnWall")
    public static void climbAssistGatePassesOnWall(GameTestHelper helper) {
        ClimbAssistPrimitive.clearTrackersForTesting();
        // Wall at X=6 stacked Y=2..3; mob feet at (5, 2, 5); target dY=+5.
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // The target is offset 2 in X because a purely vertical target does not satisfy the dx !=
        // 0 gate the message lists.
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 7, 5));  // dY=+5; dX=+2 (any non-zero)
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);
        helper.assertTrue(UNDER_TEST.canApply(z, ctx),
                "All gates pass: 1 cardinal solid, 2-block wall, target 5Y above, dx!=0");
        helper.succeed();
    }

    // === Integration: real climb; placed scaffold at feet ===

    /**
     * After canApply + tryEscape next to a wall, the mob's feet cell
     * becomes a climb_scaffold block.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40, batch = "climbAssistPlacesClimbScaffoldDuringClimb")
    public static void climbAssistPlacesClimbScaffoldDuringClimb(GameTestHelper helper) {
        ClimbAssistPrimitive.clearTrackersForTesting();
        // Wall at (6, 2..3, 5) — 1 cardinal solid, 2-block tall.
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 7, 5));  // dY=+5
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);

        // The gate is asserted first so that a placement failure below cannot be mistaken for a
        // gate failure.
        helper.assertTrue(UNDER_TEST.canApply(z, ctx),
                "gate must pass for this geometry");
        boolean placed = UNDER_TEST.tryEscape(z, ctx);
        helper.assertTrue(placed,
                "tryEscape must return true on valid placement");
        // Verify the feet cell is now a climb_scaffold block.
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), spawnRel);
        helper.succeed();
    }

    /**
     * With a waterlogged kelp_plant at the feet cell, canApply must
     * refuse so no climb_scaffold replaces the kelp. The wall and target
     * match the passing placement test.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40, batch = "climbAssistGateRejectsWaterloggedFeet")
    public static void climbAssistGateRejectsWaterloggedFeet(GameTestHelper helper) {
        ClimbAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);  // wall Y=2
        helper.setBlock(new BlockPos(6, 3, 5), Blocks.STONE);  // wall Y=3 (2-block)
        // Kelp plant always holds water, so this feet cell is waterlogged without any extra state.
        helper.setBlock(spawnRel, Blocks.KELP_PLANT);

        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // The wall and target match the passing placement test, so the feet block is the only
        // difference.
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 7, 5));  // dY=+5, same as passing test
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);

        // The invariant: gate rejects the waterlogged feet.
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
                "canApply must return false when feet is a waterlogged kelp_plant"
                + " — placing the climb_scaffold would silently destroy the host");
        // Feet must remain unchanged — no climb scaffold placed.
        helper.assertBlockPresent(Blocks.KELP_PLANT, spawnRel);
        helper.succeed();
    }

    /**
     * Repeated tryEscape calls must carry the mob over a 6-tall wall
     * rather than leaving it stranded partway up.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 60, batch = "climbAssistCarriesMobOverTallWall")
    public static void climbAssistCarriesMobOverTallWall(GameTestHelper helper) {
        ClimbAssistPrimitive.clearTrackersForTesting();
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // Wall at X=6 spans Y=2..7 (6 tall).
        for (int y = 2; y <= 7; y++) {
            // The wall's top block is at Y=7. The target at Y=9 puts it 7 above the feet and 2
            // above the wall top.
            helper.setBlock(new BlockPos(6, y, 5), Blocks.STONE);
        }
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        BlockPos absTarget = helper.absolutePos(new BlockPos(7, 9, 5));
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Test", absTarget);

        helper.assertTrue(UNDER_TEST.canApply(z, ctx),
                "gate must pass for the tall wall");

        // Loop tryEscape until the primitive stops reporting success, capped
        // at 20 iterations so a regression fails the test rather than hanging.
        int wallTopAbsY = helper.absolutePos(new BlockPos(6, 7, 5)).getY();
        int safety = 0;
        // Short-circuit: the counter advances only after a true result, so tryEscape runs at most
        // 21 times. All calls happen in this one tick, so any height gained comes from the calls
        // themselves, not from physics between ticks.
        while (UNDER_TEST.tryEscape(z, ctx) && ++safety <= 20) {
            // keep looping; the primitive decides convergence
        }
        // The mob's feet must end above the wall top.
        helper.assertTrue(z.blockPosition().getY() > wallTopAbsY,
                "ClimbAssist must carry the mob OVER the 6-tall wall (ended feetY="
                + z.blockPosition().getY() + ", wallTop=" + wallTopAbsY
                + ")");
        helper.succeed();
    }
}
