/*
 * Game tests that run LiquidHandlerPrimitive.tryHandle against hand-built water and lava scenes
 * and check the Result it returns and the blocks it leaves. Each test lays stone and liquid in
 * relative coordinates, spawns a zombie, converts the target cell and a Y cap to world
 * coordinates, then calls tryHandle once per tick inside a GameTestSequence. The latest Result is
 * kept in a one-element array that the lambdas can write to. Polling usually stops at the first
 * terminal result, and a closing step asserts that result plus the cobblestone, gravel, water or
 * scaffold cells it implies. The single-call decline tests call clearTrackersForTesting first,
 * because they share one batch.
 */
package com.elsatia.gametest;

import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.LiquidHandlerPrimitive;
import com.elsatia.primitive.LiquidHandlerPrimitive.Result;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Liquid Handler ({@link LiquidHandlerPrimitive}) integration tests: pond
 * filling, source plugging, fall isolation and the decline results.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class LiquidHandlerTest {

    private LiquidHandlerTest() {}

    /** Protection predicate that protects no position. */
    private static final BlockProtectionPredicate ALLOW_ALL
            = (level, pos) -> false;

    /** An iron helmet keeps the zombie from burning in daylight. */
    private static void sunProof(Zombie zombie) {
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
    }

    /**
     * A 4×4 stone slab at y=1 with a 2×2 water basin set into it, the basin
     * resting on a stone floor at y=0.
     */
    private static void buildPondScene(GameTestHelper helper) {
        // Lays the full 4×4 stone layer first. The next loop overwrites its centre, so the order
        // leaves a ring of 12 stone cells around the four water cells.
        for (int x = 1; x <= 4; x++) {
            for (int z = 1; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Each basin cell gets stone beneath it at y=0, so the water has a floor. With the slab on
        // every side, it stays four still sources instead of spreading.
        for (int x = 2; x <= 3; x++) {
            for (int z = 2; z <= 3; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                // The water replaces stone the first loop wrote at the same y=1 cells, so the pond
                // surface is flush with the slab.
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
    }

    /**
     * A stone floor row at y=1 and a liquid source at (3,4,2) walled in on
     * every side except -x, two blocks above the floor.
     */
    private static void buildWallSourceScene(GameTestHelper helper, Block liquid) {
        // The floor row x=1..3 at z=2 gives the mob ground to stand on at y=2 and catches the
        // liquid that spills from the open face.
        for (int x = 1; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.STONE);
        }
        // The two stone blocks under the source leave the cell in front of it, (2,4,2), without
        // support, so liquid leaving the source drops down the x=2 column that later assertions
        // inspect.
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 3, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 4, 2), liquid);
        helper.setBlock(new BlockPos(3, 5, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 4, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 4, 3), Blocks.STONE);
        // With the back wall at x=4 in place, the source's only non-solid neighbour is (2,4,2) on
        // the -x side. The unreachable decline test closes that cell with stone.
        helper.setBlock(new BlockPos(4, 4, 2), Blocks.STONE);
    }

    /**
     * 120 polling ticks plus the closing step stay under the 160-tick timeout, so a run that never
     * reaches NEUTRALIZED fails on the assertion message rather than on a timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 160, batch = "liquidHandlerFill")
    public static void fillsGroundPondWithGravel(GameTestHelper helper) {
        buildPondScene(helper);

        // The mob stands on the slab at (1,1,2), right beside the pond cell (2,1,2).
        // spawnWithNoFreeWill strips its goals, so its own behaviour does not walk it anywhere.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // tryHandle takes world positions, while setBlock and the assertions use test-relative
        // ones, so the pond's north-west cell is converted with absolutePos.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 1, 2));
        // Only the Y of this position is used, as the column cap. Relative y=40 is far above every
        // block in the scene, so the cap does not constrain this fill.
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        // A one-element array, because the sequence lambdas cannot reassign a captured local.
        // GATE_FAILED is only a seed value before the first call; this test never asserts it.
        Result[] last = {Result.GATE_FAILED};
        // thenExecuteFor reruns its body on every tick for 120 ticks, so tryHandle is called
        // repeatedly and the work proceeds across many calls rather than in one.
        helper.startSequence()
                .thenExecuteFor(120, () -> {
                    // Once NEUTRALIZED is seen, later ticks skip the call. The closing assertion
                    // therefore reads that result, not what a further call on the finished site
                    // would return.
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // The closing step runs once, right after the polling window ends, so
                    // NEUTRALIZED must have been reached within the 120 ticks.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after filling the pond; got " + last[0]);
                    // All four basin cells must now be gravel: the fill replaces the water cells
                    // themselves, each in place, within the slab level.
                    for (int x = 2; x <= 3; x++) {
                        for (int z = 2; z <= 3; z++) {
                            helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(x, 1, z));
                        }
                    }
                })
                .thenSucceed();
    }

    /**
     * The timeout covers the 25-tick wait, 150 polling ticks and the check: 25 + 150 + 1 = 176,
     * under 200.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 200, batch = "liquidHandlerFillFlow")
    public static void fillsBasinWithFlowingCells(GameTestHelper helper) {
        // A 3×4 stone slab at y=1, written cell by cell. Two of its cells are overwritten further
        // down to form the basin.
        helper.setBlock(new BlockPos(1, 1, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 1, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 1, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 1, 3), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 1, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 1, 4), Blocks.STONE);
        // A two-cell basin floored at y=0: the source at (2,1,2) flows into
        // the open cell (2,1,3).
        helper.setBlock(new BlockPos(2, 0, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 0, 3), Blocks.STONE);
        // Cleared after the slab so this cell is open. The stone under it at y=0 makes it part of
        // the basin rather than a hole to the void.
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.AIR);
        // Placed last, when (2,1,3) is already open. That is the source's only non-solid side
        // neighbour, so the water spreads into that one cell, which is itself walled on three
        // sides and floored.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.WATER);

        // Standing on slab stone at (1,1,2), directly west of the source.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 1, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        // If the water has not spread to (2,1,3) within 25 ticks, the run fails on the fixture
        // check before tryHandle is ever called.
        helper.startSequence()
                // The flowing cell must exist before the handler runs.
                .thenExecuteAfter(25, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 1, 3)))
                .thenExecuteFor(150, () -> {
                    // Same stop-on-NEUTRALIZED guard as the first test, over a 150-tick window.
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // Checking the flowing cell (2,1,3) as well as the source shows the fill
                    // covers flowing liquid, not only source blocks.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after filling source + flowing cells; got "
                                    + last[0]);
                    helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(2, 1, 2));
                    helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(2, 1, 3));
                })
                .thenSucceed();
    }

    /**
     * A separate batch with a 160-tick polling window under a 200-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 200, batch = "liquidHandlerFillNavNear")
    public static void fillsPondWhenNavArrivalStopsShortOfRim(GameTestHelper helper) {
        buildPondScene(helper);

        // The mob starts in the slab corner, one block off the pond rim.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(4, 2, 4));
        sunProof(zombie);

        // The mob at (4,2,4) stands on the slab corner, diagonally next to the pond corner
        // (3,1,3). It is neither beside the target cell nor far from the pond.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 1, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteFor(160, () -> {
                    // The handler gets up to 160 ticks to bring the mob within working distance
                    // and complete the fill.
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // Success here means the handler copes with the mob's start position one
                    // diagonal block from the water, as well as with the start beside the pond.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED with the mob standing in nav's arrival "
                                    + "dead zone (1 block off-rim); got " + last[0]);
                    // The same four cells as the first test, since both use buildPondScene.
                    for (int x = 2; x <= 3; x++) {
                        for (int z = 2; z <= 3; z++) {
                            helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(x, 1, z));
                        }
                    }
                })
                .thenSucceed();
    }

    /**
     * The wider template, with a 240-tick polling window under a 280-tick timeout to leave room
     * for the walk.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 280, batch = "liquidHandlerFillNavFar")
    public static void fillsPondAfterNavApproachFromDistance(GameTestHelper helper) {
        // 9×9 stone ground at y=1 with a 2×2 pond; the mob starts several
        // blocks away and must walk in.
        for (int x = 1; x <= 9; x++) {
            for (int z = 1; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // The pond cells x=2..3, z=4..5 are sunk into the ground the same way as in
        // buildPondScene, but near the west edge, so the mob has open ground to cross.
        for (int x = 2; x <= 3; x++) {
            for (int z = 4; z <= 5; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }

        // From x=8 the nearest ground cell beside the pond is x=4, four blocks west, which is the
        // 4-block walk the assertion message names.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(8, 2, 4));

        // The pond's north-west cell, in world coordinates.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 1, 4));
        // A cap at relative y=8, still above every block here, so it does not restrict this fill.
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteFor(240, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    // The mob has no helmet in this test; every other call pattern matches the
                    // earlier fill tests.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after a nav walk-in from 4 blocks; got "
                                    + last[0]);
                    // All four cells of the offset pond must be gravel.
                    for (int x = 2; x <= 3; x++) {
                        for (int z = 4; z <= 5; z++) {
                            helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(x, 1, z));
                        }
                    }
                })
                .thenSucceed();
    }

    /**
     * 240 polling ticks under a 280-tick timeout give room for the mob to leave the water before
     * the pour completes.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 280, batch = "liquidHandlerFillInPond")
    public static void fillsPondWhenMobStartsInsideTheWater(GameTestHelper helper) {
        buildPondScene(helper);

        // Spawned standing in the pond's source water.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(2, 1, 2));
        sunProof(zombie);

        // The target is the very cell the mob spawns in, so filling it as found would bury the
        // mob. The closing checks require it to be alive and outside every gravel cell.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 1, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteFor(240, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // NEUTRALIZED alone is not enough here; the survival and position checks below
                    // complete the contract.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after the mob is driven OUT of the pond "
                                    + "and the fill completes; got " + last[0]);
                    // The same four pond cells as the other buildPondScene tests.
                    for (int x = 2; x <= 3; x++) {
                        for (int z = 2; z <= 3; z++) {
                            helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(x, 1, z));
                        }
                    }
                    // A mob left inside a solid block takes suffocation damage, so isAlive after
                    // the run rules out a burial that killed it.
                    helper.assertTrue(zombie.isAlive(), "mob must survive the fill (never buried)");
                    // relativePos maps the mob's world block position back into test coordinates,
                    // so getBlockState reads the cell it occupies now. The check fails if that
                    // cell is gravel.
                    helper.assertTrue(!helper.getBlockState(
                            helper.relativePos(zombie.blockPosition())).is(Blocks.GRAVEL),
                            "mob must not end inside a gravel cell");
                })
                .thenSucceed();
    }

    /**
     * The timeout covers 4 ticks of calls, the shove, 280 polling ticks and the check: 4 + 1 + 280
     * + 1 = 286, under 340.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 340, batch = "liquidHandlerFillMidPourShove")
    public static void pourHoldsAndRedrivesWhenMobShovedIntoBasin(GameTestHelper helper) {
        // 9×9 stone ground at y=1 over a 3×3 pond.
        for (int x = 1; x <= 9; x++) {
            // Ground cells are written before the pond loop below, which overwrites the central
            // 3×3 with water.
            for (int z = 1; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // A 3×3 pond at x,z 3..5, each cell floored at y=0. The surrounding y=1 stone is the
        // ground the mob stands on.
        for (int x = 3; x <= 5; x++) {
            for (int z = 3; z <= 5; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }

        // On the west ground at (2,2,4), directly beside the pond's west middle cell (3,1,4),
        // which is also the target.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(2, 2, 4));
        sunProof(zombie);

        // The target is the west middle cell of the nine.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 1, 4));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Four ticks of calls start the work before the shove. This step has no NEUTRALIZED guard,
        // so each of the four calls overwrites last.
        helper.startSequence()
                .thenExecuteFor(4, () -> last[0] = LiquidHandlerPrimitive.tryHandle(
                        zombie, targetAbs, maxColumnTopY, ALLOW_ALL))
                .thenExecute(() -> {
                    // Shove the mob into the far corner of the basin mid-pour.
                    BlockPos shoveAbs = helper.absolutePos(new BlockPos(5, 1, 5));
                    // moveTo teleports the mob to the centre of cell (5,1,5), with its feet at the
                    // water level. That is the pond's south-east corner, the cell farthest from
                    // the west-side start. The +0.5 offsets keep it from straddling two cells.
                    zombie.moveTo(shoveAbs.getX() + 0.5, shoveAbs.getY(),
                            shoveAbs.getZ() + 0.5);
                })
                .thenExecuteFor(280, () -> {
                    // Polling resumes with the usual stop on NEUTRALIZED, now with the mob
                    // standing inside an unfilled part of the basin.
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // The pour has to resume after the mob is moved out again. Reaching
                    // NEUTRALIZED proves the interrupted cells were completed.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after the shoved-in mob is re-driven "
                                    + "out and the held cell fills; got " + last[0]);
                    // All nine pond cells must be gravel, including the corner the mob was shoved
                    // into.
                    for (int x = 3; x <= 5; x++) {
                        for (int z = 3; z <= 5; z++) {
                            helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(x, 1, z));
                        }
                    }
                    // Survival shows the cell the mob occupied was not filled while it stood
                    // there.
                    helper.assertTrue(zombie.isAlive(),
                            "mob must survive (the guard held its cell; never buried)");
                    // The mob's current cell, mapped back to relative coordinates, must not be
                    // gravel.
                    helper.assertTrue(!helper.getBlockState(
                            helper.relativePos(zombie.blockPosition())).is(Blocks.GRAVEL),
                            "mob must not end inside a gravel cell");
                })
                .thenSucceed();
    }

    /**
     * 180 polling ticks, the check, then a 40-tick wait for the column check.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 220, batch = "liquidHandlerPlug")
    public static void plugsWallWaterSourceThenDescends(GameTestHelper helper) {
        // Water in the walled pocket at (3,4,2) pours west through (2,4,2) and down the x=2 column
        // onto the floor row.
        buildWallSourceScene(helper, Blocks.WATER);

        // On the floor at (1,2,2), one cell west of the column the water falls through.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // The target is the source itself, not one of its flowing cells.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        // A cap at relative y=40 leaves the whole climb to the y=4 source in range. The
        // CAP_REACHED decline test lowers the cap to y=2 over the same scene.
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Records whether the source cell was ever read as cobblestone during polling, separately
        // from the final state check.
        boolean[] sealedSeen = {false};
        helper.startSequence()
                .thenExecuteFor(180, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                    // Checked after every call in relative coordinates. The flag latches on the
                    // first tick the source reads as cobblestone and is never cleared.
                    if (helper.getBlockState(new BlockPos(3, 4, 2)).is(Blocks.COBBLESTONE)) {
                        sealedSeen[0] = true;
                    }
                })
                .thenExecute(() -> {
                    // NEUTRALIZED covers both the seal and the descent, per the expected outcome.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after sealing + descending; got " + last[0]);
                    // Fails if the seal was never observed, even if the final cell check would
                    // pass for another reason.
                    helper.assertTrue(sealedSeen[0], "source should have been sealed during the run");
                    // The source must still be cobblestone when polling ends.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, 2));
                })
                .thenExecuteAfter(40, () -> {
                    // The climb column is gone after the descent.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 2));
                    // (2,2,2) and (2,3,2) are the two column cells between the floor and the
                    // source's open face. Both must be air 40 ticks after the seal, so nothing
                    // built for the climb remains and the cut-off water has drained away.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 3, 2));
                })
                .thenSucceed();
    }

    /**
     * 160 polling ticks; only the seal is tested, not a Result.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 220, batch = "liquidHandlerLava")
    public static void plugsWallLavaSource(GameTestHelper helper) {
        // Any liquid source is plugged, lava included.
        buildWallSourceScene(helper, Blocks.LAVA);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // The lava source itself is the target, in the same scene as the water plug test.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        // Only the seal is tracked. The Result of each call is discarded, so this test does not
        // require NEUTRALIZED.
        boolean[] sealedSeen = {false};
        helper.startSequence()
                .thenExecuteFor(160, () -> {
                    // Polling stops on the first tick the source reads as cobblestone, not on any
                    // Result.
                    if (sealedSeen[0]) return;
                    LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY,
                            ALLOW_ALL);
                    if (helper.getBlockState(new BlockPos(3, 4, 2)).is(Blocks.COBBLESTONE)) {
                        sealedSeen[0] = true;
                    }
                })
                .thenExecute(() -> {
                    // The cell must have been observed as cobblestone during polling and must
                    // still be cobblestone at the end.
                    helper.assertTrue(sealedSeen[0], "lava source should seal to cobblestone (any-type PLUG)");
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, 2));
                })
                .thenSucceed();
    }

    /**
     * A 40-tick fixture wait plus 240 polling ticks, under a 340-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 340, batch = "liquidHandlerPlugDeveloped")
    public static void plugsDevelopedGroundSpringViaFlowingRetarget(GameTestHelper helper) {
        // A stone-lined pool (interior x,z in 3..7; walls at 2 and 8) around a
        // single source; the target is a flowing neighbour of the source.
        for (int x = 2; x <= 8; x++) {
            for (int z = 2; z <= 8; z++) {
                // The border cells of the 7×7 square get a second stone layer at y=2. The 5×5
                // interior at y=2 stays open for the water.
                boolean wall = x == 2 || x == 8 || z == 2 || z == 8;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // A single source at the pool centre spreads across the interior, so by the time tryHandle
        // runs, the target cell holds flowing water rather than a source.
        helper.setBlock(new BlockPos(5, 2, 5), Blocks.WATER);

        // Ground under the spawn cell outside the pool wall.
        helper.setBlock(new BlockPos(1, 1, 5), Blocks.STONE);

        // Spawned outside the pool, with the wall at x=2 between the mob and the water.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 5));
        sunProof(zombie);

        // (4,2,5) is one block west of the source and only ever holds flowing water. The closing
        // check on (5,2,5) shows the handler moves its work to the source behind it.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(4, 2, 5));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(40, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(4, 2, 5)))
                .thenExecuteFor(240, () -> {
                    // The usual stop-on-NEUTRALIZED guard over 240 ticks.
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after sealing the developed spring's source; got "
                                    + last[0]);
                    // The source cell, not the target cell, must be cobblestone.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 5));
                    // The spring is plugged, not filled.
                    for (int x = 3; x <= 7; x++) {
                        for (int z = 3; z <= 7; z++) {
                            // No interior cell may be gravel: the pool is handled by sealing its
                            // one source, not by filling the 25 interior cells.
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    // Survival is checked because the sealing happens in water the mob may be
                    // standing in.
                    helper.assertTrue(zombie.isAlive(), "the seal must not harm the mob");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 260, batch = "liquidHandlerPlugCluster")
    public static void plugsAllSourcesInWallCluster(GameTestHelper helper) {
        // A wall at x=3 whose face row z=1..3 at y=4 holds three sources.
        for (int z = 1; z <= 3; z++) {
            // For each z in 1..3: stone at y=1..3 under the source row, a cap at y=5 and a back
            // wall at x=4, so each source opens only toward x=2.
            helper.setBlock(new BlockPos(3, 1, z), Blocks.STONE);
            helper.setBlock(new BlockPos(3, 2, z), Blocks.STONE);
            helper.setBlock(new BlockPos(3, 3, z), Blocks.STONE);
            helper.setBlock(new BlockPos(3, 5, z), Blocks.STONE);
            helper.setBlock(new BlockPos(4, 4, z), Blocks.STONE);
        }
        // End caps of the source row.
        helper.setBlock(new BlockPos(3, 4, 0), Blocks.STONE);
        // Together with the cap at (3,4,0), these close both ends of the source row, so the
        // sources can only pour west.
        helper.setBlock(new BlockPos(3, 4, 4), Blocks.STONE);
        for (int z = 1; z <= 3; z++) {
            // The three sources are placed after all the stone, side by side in z, so each one
            // neighbours at least one other source.
            helper.setBlock(new BlockPos(3, 4, z), Blocks.WATER);
        }
        // Ground in front of the wall.
        for (int x = 1; x <= 2; x++) {
            for (int z = 1; z <= 3; z++) {
                // Ground in front of the wall, two cells wide (x=1..2) and three deep (z=1..3).
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }

        // On the ground two cells west of the wall, in line with the middle source.
        Zombie plain = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(plain);

        // Only the middle source is named as the target, yet the closing check requires all three
        // to be cobblestone. The handler has to extend the seal to the adjacent sources itself.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteFor(220, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(
                            plain, targetAbs, maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // NEUTRALIZED must not be reported until the whole row is sealed.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after sealing ALL 3 cluster sources; got " + last[0]);
                    for (int z = 1; z <= 3; z++) {
                        // Each of the three cells is checked; one left unsealed fails the run.
                        helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, z));
                        helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(3, 4, z));
                    }
                })
                .thenSucceed();
    }

    /**
     * An open walled pool whose single spring develops a body of more than
     * 64 cells before the mob arrives; the handler must still plug the source.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 460, batch = "liquidHandlerPlugBigBody")
    public static void plugsDevelopedSpringWithBodyOverFillCap(GameTestHelper helper) {
        // Covers the whole 11×11 footprint: a stone floor at y=1 and a wall ring at y=2 on the
        // border, leaving 9×9 = 81 open cells for the spring to flood.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // The spring sits at the centre of the 81-cell interior.
        helper.setBlock(new BlockPos(5, 2, 5), Blocks.WATER);

        // The flowing cell one block west of the spring.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(4, 2, 5));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();

        // Held in an array because the zombie is spawned inside a later sequence step, and the
        // polling lambda must read it.
        Zombie[] zombie = new Zombie[1];
        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                // The mob is spawned only once the spring has spread.
                .thenExecuteAfter(120, () -> {
                    // A fixture guard: if the water has not reached (4,2,5) after 120 ticks, the
                    // body is not developed and the test stops here.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(4, 2, 5));
                    // The mob is spawned in the flowing water of the target cell itself.
                    zombie[0] = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                            new BlockPos(4, 2, 5));
                    sunProof(zombie[0]);
                })
                .thenExecuteFor(280, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    // zombie[0] is set here, because the spawn step completes before this step
                    // starts.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie[0], targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED (PLUG) on a >64-cell developed body; got "
                                    + last[0]);
                    // The spring cell must be cobblestone even though the body is larger than the
                    // javadoc's 64-cell mark.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 5));
                    // Sampled on odd offsets across the pool floor.
                    for (int x = 1; x <= 9; x += 2) {
                        // x and z step through 1, 3, 5, 7, 9, so 25 of the 81 interior cells are
                        // sampled. Gravel in any of them fails the run.
                        for (int z = 1; z <= 9; z += 2) {
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    // The mob started in the water, so survival is checked.
                    helper.assertTrue(zombie[0].isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * A protected source cannot be plugged, so the handler falls through to
     * FILL and skips the protected cell.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 300, batch = "liquidHandlerPlugFallthrough")
    public static void protectedSourceFallsThroughToFillWithSkipCell(GameTestHelper helper) {
        // A walled trough: interior x in 2..6, z=2; the source sits at x=2.
        for (int x = 1; x <= 7; x++) {
            for (int z = 1; z <= 3; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                // Only the outline of the 7×3 rectangle is raised to y=2, leaving a one-cell-wide
                // trough along z=2 from x=2 to x=6.
                if (x == 1 || x == 7 || z == 1 || z == 3) {
                    helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
                }
            }
        }
        // The source at the trough's west end can only spread east along z=2.
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.WATER);

        // Spawned on top of the north wall at (4,2,1), beside the middle of the trough.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(4, 3, 1));

        // The target is the source, which is also the protected cell.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 2, 2));
        BlockPos protectedAbs = targetAbs;
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();
        // Vetoes exactly the source cell, compared in world coordinates because tryHandle passes
        // world positions. Every other trough cell stays writable, which lets the fill proceed
        // around it.
        BlockProtectionPredicate vetoSource = (level, pos) -> pos.equals(protectedAbs);

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(40, () -> {
                    // Water must have reached (5,2,2), three cells from the source, before
                    // handling starts, so there are flowing cells to fill.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 2));
                })
                .thenExecuteFor(220, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    // Every call gets the vetoing predicate instead of ALLOW_ALL.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, vetoSource);
                })
                .thenExecute(() -> {
                    // Here NEUTRALIZED is reached by filling rather than plugging, because the
                    // plug target is vetoed.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED via FILL fall-through with the protected source skipped; got "
                                    + last[0]);
                    // The protected source stays untouched …
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2));
                    // … and the rest of the trough is filled.
                    for (int x = 3; x <= 6; x++) {
                        // Cells x=3..6 are the flowing cells east of the source. All four must be
                        // gravel while the vetoed source stays water.
                        helper.assertBlockPresent(Blocks.GRAVEL, new BlockPos(x, 2, 2));
                    }
                })
                .thenSucceed();
    }

    /**
     * A 30-tick fixture wait, 260 polling ticks, the check, then a 40-tick wait for the scaffold
     * check.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 340, batch = "liquidHandlerPlugWetColumn")
    public static void plugsElevatedSourceThroughItsOwnFall(GameTestHelper helper) {
        // The same walled source as the plug test. Here the fall is checked to occupy the climb
        // column first.
        buildWallSourceScene(helper, Blocks.WATER);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        // A cap high above the source, so only the wet column makes this test differ from the dry
        // plug.
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                // The climb column runs through the source's own fall.
                .thenExecuteAfter(30, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 3, 2)))
                .thenExecuteFor(260, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    // Calls start only after the column is confirmed wet, so the climb has to
                    // happen through falling water.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // NEUTRALIZED must be reached with the column wet during the climb.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED after sealing through the fall; got " + last[0]);
                    // The source must be sealed.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, 2));
                })
                .thenExecuteAfter(40, () -> {
                    // Checked 40 ticks after the seal: neither column cell may still hold the
                    // handler's CLIMB_SCAFFOLD block. The descent test checks for air instead;
                    // this one only excludes scaffold.
                    helper.assertBlockNotPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(2, 2, 2));
                    helper.assertBlockNotPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(2, 3, 2));
                })
                .thenSucceed();
    }

    /**
     * 240 polling ticks under a 300-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 300, batch = "liquidHandlerPlugStandExcl")
    public static void neverStandsOnASourceCellToSeal(GameTestHelper helper) {
        // Two sources side by side at (2,4,2) and (3,4,2), walled above,
        // below and on their sides.
        helper.setBlock(new BlockPos(3, 3, 2), Blocks.STONE);
        // Stone under both sources at y=3. The pair is capped at y=5 below.
        helper.setBlock(new BlockPos(2, 3, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 5, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 5, 2), Blocks.STONE);
        // A back wall only behind the east source. The west source's far neighbour, (1,4,2), is
        // left open, so water leaves the pair through x=1.
        helper.setBlock(new BlockPos(4, 4, 2), Blocks.STONE);
        for (int x = 2; x <= 3; x++) {
            // Both sources are walled on their north and south sides.
            helper.setBlock(new BlockPos(x, 4, 1), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 4, 3), Blocks.STONE);
        }
        // These flank the open exit cell (1,4,2), so the outflow from x=1 has no side way out at
        // that height.
        helper.setBlock(new BlockPos(1, 4, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(1, 4, 3), Blocks.STONE);
        // Floor row at y=1 under x=1..3, z=2.
        for (int x = 1; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.STONE);
        }
        helper.setBlock(new BlockPos(3, 4, 2), Blocks.WATER);
        // The west source at (2,4,2) lies between the target and the open side. The closing checks
        // require both sources to be cobblestone and the mob alive, outside any cobblestone.
        helper.setBlock(new BlockPos(2, 4, 2), Blocks.WATER);

        // On the floor at (1,2,2), in the x=1 column the west source pours down.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // The east, back-walled source is the target; the west one has to be sealed as a
        // neighbour.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteFor(240, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // NEUTRALIZED must come with both sources sealed.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED with both cluster sources sealed; got " + last[0]);
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, 2));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(2, 4, 2));
                    // A mob standing in a cell that is then sealed would be inside cobblestone;
                    // survival plus the next check rule that out.
                    helper.assertTrue(zombie.isAlive(), "mob must never be cobbled over (stand exclusion)");
                    // The mob's current cell, in relative coordinates, must not be cobblestone.
                    helper.assertTrue(!helper.getBlockState(
                            helper.relativePos(zombie.blockPosition())).is(Blocks.COBBLESTONE),
                            "mob must not end inside a seal block");
                })
                .thenSucceed();
    }

    /**
     * A 120-tick wait plus 300 polling ticks, under a 460-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 460, batch = "liquidHandlerCurrentPin")
    public static void approachAssistDefeatsCurrentPinning(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // A single spring at the pool centre.
        helper.setBlock(new BlockPos(5, 2, 5), Blocks.WATER);

        // The mob starts in the pool corner, inside the spring's current.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 1));
        // The mob starts in the corner (1,2,1) before the spring has spread, so it is in the
        // current once the water covers the pool.
        sunProof(zombie);

        // The flowing cell one block west of the spring.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(4, 2, 5));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(120, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(4, 2, 5)))
                .thenExecuteFor(300, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    // The mob is inside the flowing water when these calls begin, after the
                    // 120-tick wait.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED \u2014 the assist must carry a current-pinned mob to the seal stand; got "
                                    + last[0]);
                    // The spring cell must end as cobblestone.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 5));
                    helper.assertTrue(zombie.isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * A 240-tick wait plus 240 polling ticks, under a 600-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 600, batch = "liquidHandlerOverBound")
    public static void plugsSpringWhoseRunoffExceedsFloodBound(GameTestHelper helper) {
        // A raised 9×9 shelf at y=6 over a full floor at y=1, with the source
        // on a stone pedestal at the shelf centre; its runoff spills off the
        // shelf onto the floor.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                // A full stone floor at y=1 across the footprint, with no border wall, so runoff
                // spreads freely on it.
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // The shelf at y=6 covers x,z 1..9, leaving a one-cell gap to the border, so water
        // spilling off its edges falls to the floor.
        for (int x = 1; x <= 9; x++) {
            for (int z = 1; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 6, z), Blocks.STONE);
            }
        }
        // The pedestal lifts the source to y=8, one above the shelf's walking surface, so its
        // water drops onto the shelf and spreads from there.
        helper.setBlock(new BlockPos(5, 7, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 8, 5), Blocks.WATER);

        // Target (4,7,5) is on the shelf surface just west of the pedestal, in the runoff.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(4, 7, 5));
        // A cap at relative y=9, one above the source.
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 9, 1)).getY();

        Zombie[] zombie = new Zombie[1];
        Result[] last = {Result.GATE_FAILED};
        // Latched copy of the primitive's trace flag, so the closing step knows whether any call
        // took that path.
        boolean[] traced = {false};
        helper.startSequence()
                .thenExecuteAfter(240, () -> {
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(4, 7, 5));
                    // Spawned after 240 ticks on the shelf at (3,7,5), one block west of the
                    // target. The mob has no helmet here.
                    zombie[0] = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                            new BlockPos(3, 7, 5));
                })
                .thenExecuteFor(240, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    // This call uses the overload with a fifth int argument; this is the only test
                    // in the file that passes it.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie[0], targetAbs,
                            maxColumnTopY, ALLOW_ALL, 48);
                    // The flag is read right after each call and latched, so the final assertion
                    // holds if any call during polling took the trace path.
                    if (LiquidHandlerPrimitive.lastPlanUsedTraceForTesting) {
                        traced[0] = true;
                    }
                })
                .thenExecute(() -> {
                    // NEUTRALIZED must be reached on this runoff body.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED \u2014 the upstream tracer must reach the source when the flood bound is exceeded; got "
                                    + last[0]);
                    helper.assertTrue(traced[0],
                            "the plan must have used the OVER-BOUND trace path \u2014 an in-bound body means this fixture no longer exceeds MAX_REGION_SCAN and the tracer is unpinned");
                    // The source on the pedestal must be sealed.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 8, 5));
                    helper.assertTrue(zombie[0].isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * An 80-tick wait plus 340 polling ticks, under a 460-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 460, batch = "liquidHandlerMultiHeight")
    public static void climbsMultiHeightOutflowFace(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // A 2×2 source face at x=8, y=4..5, z=4..5, framed in stone.
        for (int z = 3; z <= 6; z++) {
            // For z=3..6, stone at y=2 and y=3 under the face and its side walls.
            helper.setBlock(new BlockPos(8, 2, z), Blocks.STONE);
            helper.setBlock(new BlockPos(8, 3, z), Blocks.STONE);
        }
        for (int z = 4; z <= 5; z++) {
            // For each face column, a cap at y=6 and a back wall at x=9 on both source rows.
            helper.setBlock(new BlockPos(8, 6, z), Blocks.STONE);
            helper.setBlock(new BlockPos(9, 4, z), Blocks.STONE);
            helper.setBlock(new BlockPos(9, 5, z), Blocks.STONE);
        }
        for (int y = 4; y <= 5; y++) {
            // Side walls at z=3 and z=6 close both face rows, so the -x side is the face's only
            // opening.
            helper.setBlock(new BlockPos(8, y, 3), Blocks.STONE);
            helper.setBlock(new BlockPos(8, y, 6), Blocks.STONE);
        }
        for (int y = 4; y <= 5; y++) {
            for (int z = 4; z <= 5; z++) {
                // The four sources fill the 2×2 face last. Both rows pour west, so two falls run
                // down in front of the face.
                helper.setBlock(new BlockPos(8, y, z), Blocks.WATER);
            }
        }

        // The mob starts in the pool's north-west corner, far from the face.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 1));
        sunProof(zombie);

        // Target (7,4,5) is the flowing cell in front of the lower source row.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(7, 4, 5));
        // The cap is set a few blocks above the upper row.
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 8, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Latched copy of the primitive's ascent flag, read after every call.
        boolean[] lifted = {false};
        helper.startSequence()
                .thenExecuteAfter(80, () -> {
                    // Confirms outflow in front of the lower row and water on the floor at (7,2,5)
                    // before handling starts.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(7, 4, 5));
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(7, 2, 5));
                })
                .thenExecuteFor(340, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                    // Latches if any call reports that its ascent used the lift.
                    if (LiquidHandlerPrimitive.lastAscendUsedLiftForTesting) {
                        lifted[0] = true;
                    }
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED \u2014 no dry reach stand exists, so the multi-height cluster must CLIMB-fallback through the double pour and seal all 4 sources; got "
                                    + last[0]);
                    // The lift flag must have been set at least once during polling.
                    helper.assertTrue(lifted[0],
                            "the ascent must have used the wet-rung raw lift \u2014 a jump-physics climb is indistinguishable by blocks alone");
                    for (int y = 4; y <= 5; y++) {
                        for (int z = 4; z <= 5; z++) {
                            // Each of the four face cells, at both heights, must be cobblestone
                            // and not gravel.
                            helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(8, y, z));
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(8, y, z));
                        }
                    }
                    // Survival is checked because the climb happens through falling water.
                    helper.assertTrue(zombie.isAlive(), "mob must survive the wet climb");
                })
                .thenSucceed();
    }

    /**
     * A 140-tick wait plus 240 polling ticks, under a 420-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 420, batch = "liquidHandlerReachSeal")
    public static void reachSealsPocketedLavaAboveDryStand(GameTestHelper helper) {
        // Two lava sources in a wall pocket at (3,4,1..2); their outflow
        // pools in a walled trench at x=2, beside the dry ground at x=0.
        for (int z = 0; z <= 3; z++) {
            // Stone at y=2 and y=3 under the whole face width z=0..3.
            helper.setBlock(new BlockPos(3, 2, z), Blocks.STONE);
            helper.setBlock(new BlockPos(3, 3, z), Blocks.STONE);
        }
        for (int z = 1; z <= 2; z++) {
            // A cap and a back wall for the two source cells.
            helper.setBlock(new BlockPos(3, 5, z), Blocks.STONE);
            helper.setBlock(new BlockPos(4, 4, z), Blocks.STONE);
        }
        // End caps that close the two-source pocket at z=0 and z=3.
        helper.setBlock(new BlockPos(3, 4, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 4, 3), Blocks.STONE);
        // The floor at y=1 spans x=0..4, so both the trench and the mob's ground have support.
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 3; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int z = 0; z <= 3; z++) {
            // This ridge at x=1, with the two end stones below, forms the trench x=2, z=1..2. Lava
            // falling from the face pools there and cannot reach the mob's ground at x=0.
            helper.setBlock(new BlockPos(1, 2, z), Blocks.STONE);
        }
        helper.setBlock(new BlockPos(2, 2, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.STONE);
        for (int z = 1; z <= 2; z++) {
            // The lava is placed last, after the pocket and the trench are complete.
            helper.setBlock(new BlockPos(3, 4, z), Blocks.LAVA);
        }

        // The mob stands on dry stone at x=0, with the ridge between it and the trench.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(0, 2, 2));
        sunProof(zombie);

        // Target (2,4,2) is the outflow cell in front of the z=2 source, not the source itself.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(140, () -> {
                    // Lava spreads more slowly than water, so this waits 140 ticks and then
                    // confirms both trench cells hold lava.
                    helper.assertBlockPresent(Blocks.LAVA, new BlockPos(2, 2, 1));
                    helper.assertBlockPresent(Blocks.LAVA, new BlockPos(2, 2, 2));
                })
                .thenExecuteFor(240, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // NEUTRALIZED must be reached by sealing from the dry ground.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED via reach-seal (2 cobble, no climb, no gravel); got " + last[0]);
                    for (int z = 1; z <= 2; z++) {
                        // Both lava sources must be cobblestone.
                        helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, z));
                    }
                    for (int x = 1; x <= 3; x++) {
                        for (int z = 0; z <= 3; z++) {
                            for (int y = 2; y <= 4; y++) {
                                // No gravel anywhere in the box from the ridge to the face,
                                // y=2..4: nothing in the trench or in front of the face is filled.
                                helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, y, z));
                            }
                        }
                    }
                    // Survival is checked because the mob started beside the lava trench.
                    helper.assertTrue(zombie.isAlive(), "reach-seal must never route the mob through lava");
                })
                .thenSucceed();
    }

    /**
     * Two 300-tick sessions plus a 120-tick and a 35-tick wait: 120 + 300 + 35 + 300 + 1 = 756,
     * under 800.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 800, batch = "liquidHandlerTwinsTrim")
    public static void convergesOnMergedTwinSpringsAcrossReinvocations(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // Two springs whose outflows merge into one body.
        helper.setBlock(new BlockPos(2, 2, 5), Blocks.WATER);
        // The two springs sit six cells apart on z=5. Spreading from both, their flowing water
        // meets in between and forms one connected body.
        helper.setBlock(new BlockPos(8, 2, 5), Blocks.WATER);

        // Target (3,2,5) is the flowing cell just east of the west spring.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 5));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();

        Zombie[] zombie = new Zombie[1];
        // Separate result slots for the two sessions, each seeded with GATE_FAILED.
        Result[] first = {Result.GATE_FAILED};
        Result[] second = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(120, () -> {
                    // (5,2,5) is the midpoint between the springs; water there shows the outflows
                    // have joined.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(3, 2, 5));
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 5));
                    // The mob is spawned on the target cell inside the water.
                    zombie[0] = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                            new BlockPos(3, 2, 5));
                    sunProof(zombie[0]);
                })
                // First session: polled until it leaves GATE_FAILED/HANDLING.
                .thenExecuteFor(300, () -> {
                    // Unlike the NEUTRALIZED guard elsewhere, this keeps calling only while the
                    // result is GATE_FAILED or HANDLING. first therefore holds the first other
                    // result the session produced, whatever it is.
                    if (first[0] != Result.GATE_FAILED
                            && first[0] != Result.HANDLING) return;
                    first[0] = LiquidHandlerPrimitive.tryHandle(zombie[0], targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecuteAfter(35, () -> {
                    // 35 ticks later, first must be UNREACHABLE with the west spring cobbled and
                    // the east spring at (8,2,5) not cobbled.
                    helper.assertTrue(first[0] == Result.UNREACHABLE,
                            "session 1 must stall honestly (trimmed co-source still feeds); got " + first[0]);
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(2, 2, 5));
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(8, 2, 5));
                })
                // Second session: seals the far spring.
                .thenExecuteFor(300, () -> {
                    // The second window calls tryHandle again with the same mob and target, after
                    // the first session ended.
                    if (second[0] == Result.NEUTRALIZED) return;
                    second[0] = LiquidHandlerPrimitive.tryHandle(zombie[0], targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // The second session must end in NEUTRALIZED.
                    helper.assertTrue(second[0] == Result.NEUTRALIZED,
                            "session 2 must seal the far spring and complete; got " + second[0]);
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(2, 2, 5));
                    // Both springs must now be sealed.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(8, 2, 5));
                    for (int x = 1; x <= 9; x += 2) {
                        for (int z = 1; z <= 9; z += 2) {
                            // The same 25-cell odd-offset sample as the big-body test; any gravel
                            // fails the run.
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    helper.assertTrue(zombie[0].isAlive(), "mob must survive both sessions");
                })
                .thenSucceed();
    }

    /**
     * A 120-tick wait plus 500 polling ticks, under a 700-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 700, batch = "liquidHandlerTwinsElevated")
    public static void elevatedTwinsDescendBeforeResidualStallThenConverge(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // Two elevated wall sources at y=4, each open only toward the pool centre.
        for (int x : new int[]{2, 8}) {
            // For each spring column x=2 and x=8: stone at y=2..3 below, a cap at y=5 and side
            // walls at z=4 and z=6.
            helper.setBlock(new BlockPos(x, 2, 5), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 3, 5), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 5, 5), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 4, 4), Blocks.STONE);
            helper.setBlock(new BlockPos(x, 4, 6), Blocks.STONE);
        }
        // Back walls outside each source. Together with the sides, the west source opens only east
        // and the east source only west.
        helper.setBlock(new BlockPos(1, 4, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(9, 4, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 4, 5), Blocks.WATER);
        // Both sources are placed after their enclosures.
        helper.setBlock(new BlockPos(8, 4, 5), Blocks.WATER);

        // Target (5,2,5) is the pool-floor cell midway between the two falls, where their runoff
        // meets.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(5, 2, 5));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();
        // The world Y of relative y=2, the top face of the y=1 floor. A mob standing on the floor
        // has its feet at this height.
        double floorTopAbs = helper.absolutePos(new BlockPos(0, 2, 0)).getY();

        Zombie[] zombie = new Zombie[1];
        Result[] last = {Result.GATE_FAILED};
        boolean[] sawResidual = {false};
        // NaN until the first UNREACHABLE. Any comparison with NaN is false, so a missing record
        // also fails the Y check.
        double[] yAtStall = {Double.NaN};
        helper.startSequence()
                .thenExecuteAfter(120, () -> {
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 5));
                    zombie[0] = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                            new BlockPos(4, 2, 5));
                    sunProof(zombie[0]);
                })
                .thenExecuteFor(500, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    // One continuous polling window, with no second session started by the test;
                    // the stop is only on NEUTRALIZED.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie[0], targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                    // Record where the mob was on the first residual stall.
                    if (last[0] == Result.UNREACHABLE && !sawResidual[0]) {
                        // Latches once, on the first UNREACHABLE, and records the mob's feet Y at
                        // that tick.
                        sawResidual[0] = true;
                        yAtStall[0] = zombie[0].getY();
                    }
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected convergence to NEUTRALIZED under continuous polling (residual session self-expiry); got "
                                    + last[0]);
                    helper.assertTrue(sawResidual[0],
                            "session 1 must first stall honestly on the trimmed co-source (residual feed)");
                    // Passes for feet at most half a block above the floor top. A mob on the floor
                    // passes; one standing on a rung a block up, at floor top + 1, fails.
                    helper.assertTrue(yAtStall[0] <= floorTopAbs + 0.5,
                            "the residual stall must be reported AFTER descending \u2014 mob was at Y=" + yAtStall[0]
                                    + " (floor top " + floorTopAbs + "); a stall aloft strands it over the grace teardown");
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(2, 4, 5));
                    // Both elevated sources must be sealed.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(8, 4, 5));
                    for (int x = 1; x <= 9; x += 2) {
                        // Only the z=5 row between the springs is sampled, at x=1, 3, 5, 7, 9.
                        helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, 5));
                    }
                    // Survival is checked across both handling phases.
                    helper.assertTrue(zombie[0].isAlive(), "mob must survive both sessions");
                })
                .thenSucceed();
    }

    /**
     * 340 polling ticks under a 400-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 400, batch = "liquidHandlerDeferredColumn")
    public static void defersColumnToArrivalAndSelfHealsRungs(GameTestHelper helper) {
        // Ground 10 cells long in x and 5 wide in z at y=1.
        for (int x = 0; x <= 9; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // A walled source at (8,4,2), open only toward -x, far from the spawn.
        helper.setBlock(new BlockPos(8, 2, 2), Blocks.STONE);
        // Stone under the source at y=2..3, a cap at y=5, side walls at z=1 and z=3, and a back
        // wall at x=9.
        helper.setBlock(new BlockPos(8, 3, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(8, 5, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(8, 4, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(8, 4, 3), Blocks.STONE);
        helper.setBlock(new BlockPos(9, 4, 2), Blocks.STONE);
        // The source's only opening is (7,4,2), so the climb column runs at x=7.
        helper.setBlock(new BlockPos(8, 4, 2), Blocks.WATER);

        // Spawned at x=1, six cells from the x=7 column in front of the source, so a long approach
        // comes before any climb.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        BlockPos targetAbs = helper.absolutePos(new BlockPos(8, 4, 2));
        // A cap four cells above the source level, to leave room for the climb.
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 8, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Latches on the first HANDLING result.
        boolean[] planSeen = {false};
        // Set once, alongside planSeen, and never updated afterwards.
        boolean[] deferredOk = {false};
        // Latches once the test has removed the upper rung.
        boolean[] rungPulled = {false};
        helper.startSequence()
                .thenExecuteFor(340, () -> {
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                    // On the first HANDLING result no rung may exist yet.
                    if (last[0] == Result.HANDLING && !planSeen[0]) {
                        // A snapshot taken once, at the first HANDLING result. deferredOk is true
                        // only if neither column cell in front of the source, (7,2,2) or (7,3,2),
                        // holds scaffold at that moment.
                        planSeen[0] = true;
                        deferredOk[0] = !helper.getBlockState(new BlockPos(7, 2, 2))
                                .is(FreedomBlocks.CLIMB_SCAFFOLD.get())
                                && !helper.getBlockState(new BlockPos(7, 3, 2))
                                .is(FreedomBlocks.CLIMB_SCAFFOLD.get());
                    }
                    // Remove a rung once, mid-climb.
                    if (!rungPulled[0] && helper.getBlockState(new BlockPos(7, 3, 2))
                            .is(FreedomBlocks.CLIMB_SCAFFOLD.get())) {
                        // Fires once, on the first tick the upper rung is seen, right after the
                        // call that may have placed it. The rung is removed from under the climb,
                        // and the source must still be sealed for the run to pass.
                        rungPulled[0] = true;
                        helper.setBlock(new BlockPos(7, 3, 2), Blocks.AIR);
                    }
                })
                .thenExecute(() -> {
                    // The snapshot must show an empty column at the first HANDLING result.
                    helper.assertTrue(deferredOk[0],
                            "column rungs must NOT exist while the approach is running (deferred placement \u2014 the 15s fuse starts at placement, and a long approach spends the fuse)");
                    // Fails if the rung never appeared, since then the removal was never staged.
                    helper.assertTrue(rungPulled[0],
                            "fixture: the staged fuse pop never happened (mob never stood on the bottom rung)");
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED \u2014 a popped rung mid-climb must be self-healed; got " + last[0]);
                    // The source must be sealed despite the removed rung.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(8, 4, 2));
                })
                .thenSucceed();
    }

    /**
     * 440 polling ticks under a 500-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 500, batch = "liquidHandlerSealPersist")
    public static void neverReportsNeutralizedWhenSealDoesNotPersist(GameTestHelper helper) {
        // The same pocket layout as the lava reach test, but with water, dry ground at x=0..2 and
        // no ridge or trench.
        for (int z = 0; z <= 3; z++) {
            helper.setBlock(new BlockPos(3, 2, z), Blocks.STONE);
            helper.setBlock(new BlockPos(3, 3, z), Blocks.STONE);
        }
        for (int z = 1; z <= 2; z++) {
            helper.setBlock(new BlockPos(3, 5, z), Blocks.STONE);
            helper.setBlock(new BlockPos(4, 4, z), Blocks.STONE);
        }
        helper.setBlock(new BlockPos(3, 4, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 4, 3), Blocks.STONE);
        for (int x = 0; x <= 2; x++) {
            for (int z = 0; z <= 3; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int z = 1; z <= 2; z++) {
            // Two water sources in the pocket at z=1 and z=2.
            helper.setBlock(new BlockPos(3, 4, z), Blocks.WATER);
        }

        // On the ground at (1,2,2), in front of the pocket.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        // Two targets: the z=2 source at first, then the z=1 source once it has been turned back
        // into water.
        BlockPos target2Abs = helper.absolutePos(new BlockPos(3, 4, 1));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Latches when the test has turned (3,4,1) back into water.
        boolean[] reliquified = {false};
        // Latches if NEUTRALIZED is seen while the re-watered cell still holds water.
        boolean[] lied = {false};
        // Latches on any UNREACHABLE result during the whole window.
        boolean[] sawResidual = {false};
        helper.startSequence()
                .thenExecuteFor(440, () -> {
                    // Switches the target to the re-watered cell as soon as the staging has
                    // happened.
                    BlockPos t = reliquified[0] ? target2Abs : targetAbs;
                    // Calls stop only after the re-watering, once a call has reported NEUTRALIZED
                    // and (3,4,1) reads as cobblestone again. A NEUTRALIZED before the staging
                    // does not stop polling.
                    if (last[0] == Result.NEUTRALIZED && reliquified[0]
                            && helper.getBlockState(new BlockPos(3, 4, 1)).is(Blocks.COBBLESTONE)) return;
                    // One call per tick on whichever target is current.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, t, maxColumnTopY, ALLOW_ALL);
                    // Once both seals are in, turn one of them back into water.
                    if (!reliquified[0] && helper.getBlockState(new BlockPos(3, 4, 1)).is(Blocks.COBBLESTONE)
                            && helper.getBlockState(new BlockPos(3, 4, 2)).is(Blocks.COBBLESTONE)) {
                        reliquified[0] = true;
                        // Runs once: on the first tick both cells are cobblestone, (3,4,1) is
                        // overwritten with a water source, so a seal the handler has already
                        // placed no longer holds.
                        helper.setBlock(new BlockPos(3, 4, 1), Blocks.WATER);
                    }
                    // Compares this tick's result against the cell's current state after the
                    // staging.
                    if (last[0] == Result.NEUTRALIZED && reliquified[0]
                            && helper.getBlockState(new BlockPos(3, 4, 1)).is(Blocks.WATER)) {
                        lied[0] = true;
                    }
                    // Any UNREACHABLE, before or after the staging, sets the flag.
                    if (last[0] == Result.UNREACHABLE) {
                        sawResidual[0] = true;
                    }
                })
                .thenExecute(() -> {
                    helper.assertTrue(reliquified[0], "fixture: both seals never landed, staging impossible");
                    // lied must never have been set.
                    helper.assertTrue(!lied[0],
                            "NEUTRALIZED was reported while a seal-list cell was a live source");
                    helper.assertTrue(sawResidual[0],
                            "the non-persisted seal must surface as an honest residual stall before the re-seal");
                    // Both cells must be cobblestone at the end, so the re-watered one was sealed
                    // again.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, 1));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, 2));
                })
                .thenSucceed();
    }

    /**
     * A 40-tick wait plus 220 polling ticks, under a 300-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 300, batch = "liquidHandlerBankReach")
    public static void reachSealsDepressionSpringFromBank(GameTestHelper helper) {
        // A raised bank at y=2 around a 3×3 depression with a spring at its centre.
        for (int x = 0; x <= 8; x++) {
            for (int z = 0; z <= 8; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                // The 3×3 hole at x,z 3..5 is left open at y=2, forming a depression one block
                // below the bank.
                boolean hole = x >= 3 && x <= 5 && z >= 3 && z <= 5;
                if (!hole) {
                    helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
                }
            }
        }
        // The spring sits at the depression's centre, floored by the y=1 stone.
        helper.setBlock(new BlockPos(4, 2, 4), Blocks.WATER);

        // Standing on the bank stone at (1,2,4), two cells west of the depression's edge at x=3.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 3, 4));
        sunProof(zombie);

        // Target (3,2,4) is the flowing cell on the depression's west edge.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 4));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 8, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(40, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(3, 2, 4)))
                .thenExecuteFor(220, () -> {
                    // The usual stop-on-NEUTRALIZED guard over 220 ticks.
                    if (last[0] == Result.NEUTRALIZED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            maxColumnTopY, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED via a bank reach-seal; got " + last[0]);
                    // The spring cell must be cobblestone.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(4, 2, 4));
                    for (int x = 3; x <= 5; x++) {
                        for (int z = 3; z <= 5; z++) {
                            // None of the nine depression cells may be gravel.
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    // Survival is checked after the seal.
                    helper.assertTrue(zombie.isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * A 40-tick wait plus 240 polling ticks, under a 320-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 320, batch = "liquidHandlerMultiHeightReach")
    public static void reachSealsMultiHeightFaceFromDryStand(GameTestHelper helper) {
        // Two stacked sources at (3,4,2) and (3,5,2) in a wall face.
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE);
        // Stone under the lower source at y=2..3.
        helper.setBlock(new BlockPos(3, 3, 2), Blocks.STONE);
        // A cap above the upper source at y=6.
        helper.setBlock(new BlockPos(3, 6, 2), Blocks.STONE);
        for (int y = 4; y <= 5; y++) {
            // Side walls at z=1 and z=3 and a back wall at x=4 for both source rows.
            helper.setBlock(new BlockPos(3, y, 1), Blocks.STONE);
            helper.setBlock(new BlockPos(3, y, 3), Blocks.STONE);
            helper.setBlock(new BlockPos(4, y, 2), Blocks.STONE);
        }
        // Floor at y=1 across x,z 0..4.
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int z = 0; z <= 4; z++) {
            // A ridge at x=1 across the full z range.
            helper.setBlock(new BlockPos(1, 2, z), Blocks.STONE);
        }
        // End stones that, with the ridge, form the trench x=2, z=1..3 in front of the face.
        helper.setBlock(new BlockPos(2, 2, 0), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 4), Blocks.STONE);
        for (int y = 4; y <= 5; y++) {
            // The stacked sources are placed last.
            helper.setBlock(new BlockPos(3, y, 2), Blocks.WATER);
        }

        // On dry ground at x=0, with the ridge between the mob and the trench.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(0, 2, 2));
        sunProof(zombie);

        // Target (2,4,2) is the outflow cell in front of the lower source.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Latches if any climb rung is ever seen in front of the face.
        boolean[] rungSeen = {false};
        helper.startSequence()
                .thenExecuteAfter(40, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2)))
                .thenExecuteFor(240, () -> {
                    // Calls stop once NEUTRALIZED is seen, but the rung scan below keeps running
                    // on every tick regardless of the result.
                    if (last[0] != Result.NEUTRALIZED) {
                        last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                                maxColumnTopY, ALLOW_ALL);
                    }
                    // Scans x=2, y=2..4, z=2, where a climb column in front of the face would
                    // stand. One sighting in any tick fails the run.
                    for (int y = 2; y <= 4; y++) {
                        if (helper.getBlockState(new BlockPos(2, y, 2)).is(FreedomBlocks.CLIMB_SCAFFOLD.get())) {
                            rungSeen[0] = true;
                        }
                    }
                })
                .thenExecute(() -> {
                    // NEUTRALIZED must be reached, with both sources sealed.
                    helper.assertTrue(last[0] == Result.NEUTRALIZED,
                            "expected NEUTRALIZED via a flat-footed reach-seal of the multi-height pair; got " + last[0]);
                    // Fails if a rung was seen at any tick during polling.
                    helper.assertTrue(!rungSeen[0],
                            "a climb rung appeared \u2014 the multi-height cluster must route to reach mode (no climb into a double waterfall) when a dry stand exists");
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 4, 2));
                    // Both stacked sources must be cobblestone.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(3, 5, 2));
                    for (int x = 1; x <= 3; x++) {
                        for (int z = 0; z <= 4; z++) {
                            for (int y = 2; y <= 5; y++) {
                                // No gravel anywhere in the trench and face region from y=2 to
                                // y=5.
                                helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, y, z));
                            }
                        }
                    }
                    // The mob must still be alive when the checks run.
                    helper.assertTrue(zombie.isAlive(), "mob must survive, dry, on its bank");
                })
                .thenSucceed();
    }

    /**
     * The water overload of the ringed source builder; only the fluid differs.
     */
    private static void buildRingedFallSource(GameTestHelper helper, BlockPos src) {
        buildRingedFallSource(helper, src, Blocks.WATER);
    }

    /** A source ringed by stone on its four sides, open below so it falls. */
    private static void buildRingedFallSource(GameTestHelper helper, BlockPos src, Block fluid) {
        // The west, east, north and south neighbours of src are stone. Nothing is placed below
        // src, so the fluid pours straight down from it.
        helper.setBlock(src.west(), Blocks.STONE);
        helper.setBlock(src.east(), Blocks.STONE);
        helper.setBlock(src.north(), Blocks.STONE);
        helper.setBlock(src.south(), Blocks.STONE);
        // The fluid goes in after its four side walls.
        helper.setBlock(src, fluid);
    }

    /**
     * An 80-tick wait, 280 polling ticks, the check, then 100 ticks for the drain check, under a
     * 500-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 500, batch = "liquidHandlerIsolateRing")
    public static void isolatesTouchdownRingOnOpenPad(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // A source at y=8, high above the y=2 floor surface, falling onto the pool centre at
        // (5,2,5).
        buildRingedFallSource(helper, new BlockPos(5, 8, 5));

        // Spawned in the north-west part of the pool, away from the touchdown.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(2, 2, 2));
        sunProof(zombie);

        // Target (5,3,5) is a cell of the falling column, one above its touchdown at (5,2,5).
        BlockPos targetAbs = helper.absolutePos(new BlockPos(5, 3, 5));
        // The cap keeps the source out of climb reach.
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(80, () -> {
                    // (5,2,5) is the touchdown; (3,2,5), two cells west, shows the runoff has
                    // spread across the floor.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 5));
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(3, 2, 5));
                })
                .thenExecuteFor(280, () -> {
                    // Polling stops on ISOLATED, the result this group of tests expects, instead
                    // of NEUTRALIZED.
                    if (last[0] == Result.ISOLATED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // With the source above the cap, the expected outcome is a wall around the
                    // touchdown rather than a seal.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED \u2014 the unreachable fall's touchdown must be ringed; got " + last[0]);
                    // The four cells orthogonally next to the touchdown must be cobblestone.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(4, 2, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(6, 2, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 4));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 6));
                    // The touchdown itself stays water: the fall is walled in, not stopped.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 5));
                    // Survival is checked after the walls are written.
                    helper.assertTrue(zombie.isAlive(), "mob must survive");
                })
                // The runoff outside the ring drains away.
                .thenExecuteAfter(100, () -> helper.assertBlockNotPresent(Blocks.WATER, new BlockPos(8, 2, 5)))
                .thenSucceed();
    }

    /**
     * Two phases (260 and 360 ticks) plus the 80-tick wait and two checks: 702 ticks, under an
     * 800-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 800, batch = "liquidHandlerIsolateBystander")
    public static void bystanderOnRingCellIsNotEntombed(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // The same ringed fall as the ring test, landing at (5,2,5).
        buildRingedFallSource(helper, new BlockPos(5, 8, 5));

        // The mob that does the work, spawned at (2,2,2).
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(2, 2, 2));
        sunProof(zombie);
        // A second mob parked on one of the ring cells.
        Zombie bystander = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(6, 2, 5));
        sunProof(bystander);
        // With no AI the bystander keeps its place on (6,2,5), the east ring cell, for the whole
        // first phase.
        bystander.setNoAi(true);

        BlockPos targetAbs = helper.absolutePos(new BlockPos(5, 3, 5));
        // The same low cap as the ring test, keeping the source out of climb reach.
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(80, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 5)))
                .thenExecuteFor(260, () -> {
                    // First phase: stops if ISOLATED is ever seen, which the next check treats as
                    // a failure.
                    if (last[0] == Result.ISOLATED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // ISOLATED must not be reported while a mob occupies a ring cell.
                    helper.assertTrue(last[0] != Result.ISOLATED,
                            "must NOT certify ISOLATED while a bystander blocks a ring cell; got " + last[0]);
                    // The occupied ring cell must stay free of cobblestone.
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(6, 2, 5));
                    // The bystander must still be alive after the first phase.
                    helper.assertTrue(bystander.isAlive(), "the bystander must not be entombed by the wall write");
                    // discard removes the bystander from the world, freeing the cell for the
                    // second phase.
                    bystander.discard();
                })
                .thenExecuteFor(360, () -> {
                    // The same mob and target keep being polled. last still holds the first-phase
                    // result, which was asserted not to be ISOLATED, so calls resume at once.
                    if (last[0] == Result.ISOLATED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // With the cell free, the ring must now be certified.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "must certify ISOLATED once the bystander clears the ring cell; got " + last[0]);
                    // The formerly occupied cell must now be cobblestone.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(6, 2, 5));
                    helper.assertTrue(zombie.isAlive(), "escorted mob must survive");
                })
                .thenSucceed();
    }

    /**
     * A 40-tick wait plus 200 polling ticks, under a 300-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 300, batch = "liquidHandlerIsolateZero")
    public static void certifiesNaturallyContainedFallWithZeroWalls(GameTestHelper helper) {
        // Floor at y=1 across the 5×5 area.
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // The touchdown cell is already ringed by stone.
        helper.setBlock(new BlockPos(1, 2, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.STONE);
        // Built after the stone ring, so the fall lands in a cell that is already walled on all
        // four sides.
        buildRingedFallSource(helper, new BlockPos(2, 8, 2));

        // In the corner at (0,2,0), outside the ring.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(0, 2, 0));
        sunProof(zombie);

        // Target (2,4,2) lies in the falling column.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 4, 2));
        // A cap at relative y=3, far below the source at y=8.
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(40, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2)))
                .thenExecuteFor(200, () -> {
                    if (last[0] == Result.ISOLATED) return;
                    // Stops on the first ISOLATED.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED walls=0 \u2014 the dike IS the perimeter; got " + last[0]);
                    // The four ring cells must still be the stone placed by the fixture.
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(1, 2, 2));
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(3, 2, 2));
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(2, 2, 1));
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(2, 2, 3));
                    // The touchdown must still hold water.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2));
                    for (int x = 0; x <= 4; x++) {
                        for (int z = 0; z <= 4; z++) {
                            // No cell at y=2 in the 5×5 area may be cobblestone: the existing ring
                            // is accepted as it is, and nothing is written.
                            helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, z));
                        }
                    }
                })
                .thenSucceed();
    }

    /**
     * A 120-tick wait, 300 polling ticks, the check and a 120-tick drain wait, under a 560-tick
     * timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 560, batch = "liquidHandlerIsolateLedge")
    public static void damsFirstLandingPlaneOnLedgeSpill(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // A 5×5 ledge at y=5 under the fall; the water spills off it onto the floor.
        for (int x = 3; x <= 7; x++) {
            // A 5×5 ledge of stone at y=5, x,z 3..7, under the fall; its top surface is y=6.
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            }
        }
        // The source at y=9 falls to the ledge surface at (5,6,5).
        buildRingedFallSource(helper, new BlockPos(5, 9, 5));

        // The target is a floor cell, (2,2,5), in the runoff that spilled off the ledge, not in
        // the fall itself.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 2, 5));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Zombie[] zombie = new Zombie[1];
        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(120, () -> {
                    // (5,6,5) is the touchdown on the ledge; water at (2,2,5) on the floor shows
                    // the spill has arrived.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 6, 5));
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 5));
                    // Spawned on the ledge corner at (3,6,3) once the spill exists.
                    zombie[0] = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                            new BlockPos(3, 6, 3));
                    sunProof(zombie[0]);
                })
                .thenExecuteFor(300, () -> {
                    if (last[0] == Result.ISOLATED) return;
                    // The handler receives a floor target while the touchdown is on the ledge.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie[0], targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // ISOLATED must be reached, with the walls on the ledge.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED at the FIRST landing plane (the ledge); got " + last[0]);
                    // The four cells around the ledge touchdown at y=6 must be cobblestone.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(4, 6, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(6, 6, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 6, 4));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 6, 6));
                    for (int x = 1; x <= 9; x++) {
                        for (int z = 1; z <= 9; z++) {
                            // No cobblestone on the floor plane at y=2 anywhere in the 9×9
                            // interior.
                            helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, z));
                        }
                    }
                    // Survival is checked because the mob was spawned on the ledge near the
                    // touchdown.
                    helper.assertTrue(zombie[0].isAlive(), "mob must survive");
                })
                .thenExecuteAfter(120, () -> helper.assertBlockNotPresent(Blocks.WATER, new BlockPos(2, 2, 5)))
                .thenSucceed();
    }

    /**
     * A 60-tick wait plus 260 polling ticks, under a 400-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 400, batch = "liquidHandlerIsolatePreempt")
    public static void isolatesInsteadOfFillingFedBasin(GameTestHelper helper) {
        // A rimmed 3×3 basin fed by a fall from above.
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                boolean rim = x == 0 || x == 4 || z == 0 || z == 4;
                if (rim) {
                    // The rim cells get a second stone layer at y=2, leaving a 3×3 basin at x,z
                    // 1..3.
                    helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
                }
            }
        }
        // The fall lands at (2,2,2), the basin centre.
        buildRingedFallSource(helper, new BlockPos(2, 8, 2));

        // Standing on the rim corner at (0,2,0).
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(0, 3, 0));
        sunProof(zombie);

        // Target (2,2,1) is a flowing basin cell just north of the touchdown.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 2, 1));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Latches if NEUTRALIZED is ever returned.
        boolean[] filled = {false};
        helper.startSequence()
                .thenExecuteAfter(60, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 1)))
                .thenExecuteFor(260, () -> {
                    // Calls continue until ISOLATED. The NEUTRALIZED check below runs on every
                    // tick, so a fill reported at any point is remembered even if later calls
                    // return something else.
                    if (last[0] != Result.ISOLATED) {
                        last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                                lowCap, ALLOW_ALL);
                    }
                    if (last[0] == Result.NEUTRALIZED) {
                        filled[0] = true;
                    }
                })
                .thenExecute(() -> {
                    helper.assertTrue(!filled[0],
                            "NEUTRALIZED on a fall-fed basin is the false-success FILL pre-emption exists to prevent");
                    // ISOLATED must be the result at the end of polling.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED (ring inside the fed basin); got " + last[0]);
                    for (int x = 0; x <= 4; x++) {
                        for (int z = 0; z <= 4; z++) {
                            // No gravel anywhere in the basin or on the rim.
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    // The touchdown still holds water inside its ring.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2));
                    // Survival is checked after the ring is written.
                    helper.assertTrue(zombie.isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * A 260-tick wait plus 140 polling ticks, under a 500-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 500, batch = "liquidHandlerIsolateLava")
    public static void lavaFallDeclinesIsolateHonestly(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // A lava fall from y=8 onto the pool centre.
        buildRingedFallSource(helper, new BlockPos(5, 8, 5), Blocks.LAVA);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(2, 2, 2));
        sunProof(zombie);

        // Target (5,2,5) is the lava touchdown.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(5, 2, 5));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        // Latches if any call returns ISOLATED, NEUTRALIZED or HANDLING.
        boolean[] falseSuccess = {false};
        helper.startSequence()
                .thenExecuteAfter(260, () -> helper.assertBlockPresent(Blocks.LAVA, new BlockPos(5, 2, 5)))
                .thenExecuteFor(140, () -> {
                    // No guard: every one of the 140 ticks makes a call, and each result is
                    // checked.
                    Result r = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, lowCap, ALLOW_ALL);
                    // HANDLING counts as a failure too, because the expected behaviour is to
                    // decline outright without opening a session.
                    if (r == Result.ISOLATED || r == Result.NEUTRALIZED
                            || r == Result.HANDLING) {
                        falseSuccess[0] = true;
                    }
                })
                .thenExecute(() -> {
                    // None of the three results may have appeared in any tick.
                    helper.assertTrue(!falseSuccess[0],
                            "a LAVA fall must decline ISOLATE (lavaFall) and never FILL \u2014 no session, no success result");
                    for (int x = 1; x <= 9; x++) {
                        for (int z = 1; z <= 9; z++) {
                            helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, z));
                            // No cobblestone or gravel anywhere on the y=2 plane inside the pool.
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    // The mob must be alive and not in lava at the end.
                    helper.assertTrue(zombie.isAlive() && !zombie.isInLava(), "the mob must never be driven into the lava");
                })
                .thenSucceed();
    }

    /**
     * A 40-tick wait plus 340 polling ticks, under a 460-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 460, batch = "liquidHandlerIsolateInCup")
    public static void mobInsideNaturalCupIsDrivenOutThenCertified(GameTestHelper helper) {
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // A stone cup around (2,2,2), the cell the fall lands in.
        helper.setBlock(new BlockPos(1, 2, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 1), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 2, 3), Blocks.STONE);
        // The fall lands inside the cup.
        buildRingedFallSource(helper, new BlockPos(2, 8, 2));

        // Spawned inside the stone cup, under the fall.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(2, 2, 2));
        sunProof(zombie);

        // Target (2,4,2) lies in the falling column.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 4, 2));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(40, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2)))
                .thenExecuteFor(340, () -> {
                    // Stops on the first ISOLATED.
                    if (last[0] == Result.ISOLATED) return;
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // ISOLATED is expected only after the mob has left the cup.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED after the in-cup mob is driven out via the egress stand; got " + last[0]);
                    // The cup's touchdown still holds water.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2));
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(1, 2, 2));
                    // The cup walls stay stone, so no walls were written.
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(3, 2, 2));
                    // Survival is checked because the mob started under the fall inside the cup.
                    helper.assertTrue(zombie.isAlive(), "mob must survive its own rescue");
                })
                .thenSucceed();
    }

    /**
     * A 60-tick wait plus 280 polling ticks, under a 420-tick timeout.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 420, batch = "liquidHandlerIsolatePreemptRoute")
    public static void fedSourceTrayIsolatesInsteadOfFillingViaDominanceBypass(GameTestHelper helper) {
        // A rimmed tray of water sources fed by a fall from above.
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                // Rim cells get stone; the nine interior cells get water sources, so the tray is
                // already full before the fall arrives.
                boolean rim = x == 0 || x == 4 || z == 0 || z == 4;
                if (rim) {
                    helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
                } else {
                    helper.setBlock(new BlockPos(x, 2, z), Blocks.WATER);
                }
            }
        }
        // The fall lands on the tray centre.
        buildRingedFallSource(helper, new BlockPos(2, 8, 2));

        // On the rim corner.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(0, 3, 0));
        sunProof(zombie);

        // Target (2,2,1) is a tray source just north of the touchdown.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 2, 1));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        // Latches if NEUTRALIZED is ever returned.
        boolean[] filled = {false};
        helper.startSequence()
                .thenExecuteAfter(60, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2)))
                .thenExecuteFor(280, () -> {
                    // Stops calling on ISOLATED; the check below runs on every tick.
                    if (last[0] != Result.ISOLATED) {
                        last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                                lowCap, ALLOW_ALL);
                    }
                    if (last[0] == Result.NEUTRALIZED) {
                        filled[0] = true;
                    }
                })
                .thenExecute(() -> {
                    helper.assertTrue(!filled[0],
                            "NEUTRALIZED via the dominance-bypass route is the false-success the hoisted pre-emption prevents");
                    // ISOLATED must be the result at the end of polling.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED (ring inside the fed tray); got " + last[0]);
                    for (int x = 0; x <= 4; x++) {
                        for (int z = 0; z <= 4; z++) {
                            // No gravel anywhere in the tray.
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    // The touchdown still holds water.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(2, 2, 2));
                    // Survival is checked after the ring is written.
                    helper.assertTrue(zombie.isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * A 120-tick wait, 340 polling ticks, the check and a 120-tick drain wait, under a 620-tick
     * timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 620, batch = "liquidHandlerIsolateMultiSpill")
    public static void multiEdgeLedgeSpillDamsTheLedgePlane(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // A 3×3 ledge at y=5; the fall spills over several of its edges.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                // A 3×3 ledge at y=5, x,z 4..6, with its top surface at y=6.
                helper.setBlock(new BlockPos(x, 5, z), Blocks.STONE);
            }
        }
        // The touchdown at (5,6,5) is the ledge centre. Each edge is one cell away, so water
        // spills over every side.
        buildRingedFallSource(helper, new BlockPos(5, 9, 5));

        // Target (3,2,5) is a floor cell just west of the ledge.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 5));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Zombie[] zombie = new Zombie[1];
        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(120, () -> {
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 6, 5));
                    // (3,2,5) on the floor shows the spill has arrived.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(3, 2, 5));
                    // Spawned on the ledge corner at (4,6,4).
                    zombie[0] = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                            new BlockPos(4, 6, 4));
                    sunProof(zombie[0]);
                })
                .thenExecuteFor(340, () -> {
                    if (last[0] == Result.ISOLATED) return;
                    // The handler receives a floor target while the touchdown is on the ledge.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie[0], targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // ISOLATED must be reached at the ledge plane.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED at the LEDGE plane (multi-edge spill, merged floor pool); got " + last[0]);
                    // The four ring cells are the ledge's edge-centre cells, so the ring sits on
                    // the ledge itself.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(4, 6, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(6, 6, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 6, 4));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 6, 6));
                    for (int x = 1; x <= 9; x++) {
                        for (int z = 1; z <= 9; z++) {
                            // No cobblestone on the floor plane at y=2 anywhere in the interior.
                            helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, z));
                        }
                    }
                    // Survival is checked because the mob was spawned on the ledge beside the
                    // ring.
                    helper.assertTrue(zombie[0].isAlive(), "mob must survive");
                })
                .thenExecuteAfter(120, () -> helper.assertBlockNotPresent(Blocks.WATER, new BlockPos(3, 2, 5)))
                .thenSucceed();
    }

    /**
     * An 80-tick wait plus 280 polling ticks, under a 420-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 420, batch = "liquidHandlerIsolateLateralFeed")
    public static void lateralMinHeightFeedOntoTrayNeverFills(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                // A full floor at y=1, with no border wall.
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // A rimmed water tray at y=2.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                boolean rim = x == 3 || x == 7 || z == 3 || z == 7;
                // Rim cells at y=2 get stone; the 3×3 interior, x,z 4..6, gets water sources.
                helper.setBlock(new BlockPos(x, 2, z), rim ? Blocks.STONE : Blocks.WATER);
            }
        }
        // A source perched above the rim that feeds the tray sideways.
        helper.setBlock(new BlockPos(3, 4, 5), Blocks.STONE);
        // Stone at (3,4,5) above the west rim cell carries the source at (3,5,5). With walls to
        // its west, north and south, the source spills east over the tray.
        helper.setBlock(new BlockPos(2, 5, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 5, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(3, 5, 6), Blocks.STONE);
        // The source is placed after its walls.
        helper.setBlock(new BlockPos(3, 5, 5), Blocks.WATER);

        // Standing on the rim at (6,2,3).
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(6, 3, 3));
        sunProof(zombie);

        // Target (5,2,5) is the tray centre.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(5, 2, 5));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        boolean[] filled = {false};
        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                .thenExecuteAfter(80, () -> helper.assertBlockPresent(Blocks.WATER, new BlockPos(4, 4, 5)))
                .thenExecuteFor(280, () -> {
                    // Calls stop on ISOLATED, but this test never asserts ISOLATED; only the
                    // absence of NEUTRALIZED and of gravel is required.
                    if (last[0] != Result.ISOLATED) {
                        last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                                lowCap, ALLOW_ALL);
                    }
                    // Latches if NEUTRALIZED is ever returned.
                    if (last[0] == Result.NEUTRALIZED) {
                        filled[0] = true;
                    }
                })
                .thenExecute(() -> {
                    helper.assertTrue(!filled[0],
                            "gravel-FILLing a laterally-fed tray is the false NEUTRALIZED the standing-landing rule guards");
                    for (int x = 3; x <= 7; x++) {
                        for (int z = 3; z <= 7; z++) {
                            // No gravel anywhere in the tray, rim included.
                            helper.assertBlockNotPresent(Blocks.GRAVEL, new BlockPos(x, 2, z));
                        }
                    }
                    // Survival is checked at the end.
                    helper.assertTrue(zombie.isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * A 200-tick wait plus 280 polling ticks, under a 620-tick timeout.
     */
    @GameTest(template = "empty_11x10x11",
            timeoutTicks = 620, batch = "liquidHandlerIsolateDeveloped")
    public static void developedPondStillRingsTheTrueTouchdown(GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                boolean wall = x == 0 || x == 10 || z == 0 || z == 10;
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                if (wall) helper.setBlock(new BlockPos(x, 2, z), Blocks.STONE);
            }
        }
        // The same ringed fall as the ring test, landing at (5,2,5).
        buildRingedFallSource(helper, new BlockPos(5, 8, 5));

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(2, 2, 2));
        sunProof(zombie);

        // Target (5,3,5) is in the falling column.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(5, 3, 5));
        int lowCap = helper.absolutePos(new BlockPos(1, 3, 1)).getY();

        Result[] last = {Result.GATE_FAILED};
        helper.startSequence()
                // The pond is left to develop before the handler runs.
                .thenExecuteAfter(200, () -> {
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 5));
                    // After 200 ticks both the touchdown and a floor cell two blocks west hold
                    // water.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(3, 2, 5));
                })
                .thenExecuteFor(280, () -> {
                    if (last[0] == Result.ISOLATED) return;
                    // Stops on the first ISOLATED.
                    last[0] = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs,
                            lowCap, ALLOW_ALL);
                })
                .thenExecute(() -> {
                    // The expected result is the same as for the fresh pond in the ring test.
                    helper.assertTrue(last[0] == Result.ISOLATED,
                            "expected ISOLATED on the DEVELOPED pond \u2014 splash/crown cells must never outbid the touchdown; got "
                                    + last[0]);
                    // The ring must surround (5,2,5) exactly, as in the fresh-pond test.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(4, 2, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(6, 2, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 4));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 6));
                    // The touchdown still holds water.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 2, 5));
                    helper.assertTrue(zombie.isAlive(), "mob must survive");
                })
                .thenSucceed();
    }

    /**
     * 40-tick timeout and a single call: the decline must come on the first call.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 40, batch = "liquidHandlerDecline")
    public static void capReachedWhenSourceAboveCap(GameTestHelper helper) {
        // This test shares the decline batch with other single-call tests, so the primitive's
        // trackers are cleared before the call.
        LiquidHandlerPrimitive.clearTrackersForTesting();
        // The same walled source as the plug test.
        buildWallSourceScene(helper, Blocks.WATER);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // The target is the source at relative y=4.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        // The cap sits below the source.
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 2, 2)).getY();

        helper.startSequence()
                .thenExecute(() -> {
                    // One call in the first step; its result must already be CAP_REACHED.
                    Result r = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY,
                            ALLOW_ALL);
                    helper.assertTrue(r == Result.CAP_REACHED,
                            "expected CAP_REACHED when the source is above the cap; got " + r);
                    // Both column cells must still be air, so nothing was placed on the declined
                    // call.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 2));
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 3, 2));
                })
                .thenSucceed();
    }

    /**
     * 40-tick timeout, a single call, in the shared decline batch.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 40, batch = "liquidHandlerDecline")
    public static void blockedWhenColumnObstructed(GameTestHelper helper) {
        // Clears the trackers before the single call, as in the other decline tests.
        LiquidHandlerPrimitive.clearTrackersForTesting();
        buildWallSourceScene(helper, Blocks.WATER);
        // Bedrock in the upper column cell (2,3,2) obstructs the climb path, while the source and
        // its open face stay as built.
        helper.setBlock(new BlockPos(2, 3, 2), Blocks.BEDROCK);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        helper.startSequence()
                .thenExecute(() -> {
                    // One call; its result must be BLOCKED.
                    Result r = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY,
                            ALLOW_ALL);
                    helper.assertTrue(r == Result.BLOCKED,
                            "expected BLOCKED when the climb column is obstructed; got " + r);
                    // The lower column cell stays air, so no scaffold was placed under the
                    // obstruction.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 2));
                })
                .thenSucceed();
    }

    /**
     * 40-tick timeout, a single call, in the shared decline batch.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 40, batch = "liquidHandlerDecline")
    public static void gateFailedWhenTargetNotLiquid(GameTestHelper helper) {
        // Clears the trackers before the single call.
        LiquidHandlerPrimitive.clearTrackersForTesting();
        buildWallSourceScene(helper, Blocks.WATER);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // The stone block below the source.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 3, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        helper.startSequence()
                .thenExecute(() -> {
                    // One call on the stone target; GATE_FAILED is expected.
                    Result r = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY,
                            ALLOW_ALL);
                    helper.assertTrue(r == Result.GATE_FAILED,
                            "expected GATE_FAILED when the target is not a liquid block; got " + r);
                })
                .thenSucceed();
    }

    /**
     * 1 + 80 + 10 ticks under a 160-tick timeout. This test has its own batch and does not clear
     * trackers.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 160, batch = "liquidHandlerDeath")
    public static void columnTornDownWhenMobDies(GameTestHelper helper) {
        // The same walled source as the plug test.
        buildWallSourceScene(helper, Blocks.WATER);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // The source is the target, with a high cap.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        boolean[] killed = {false};
        helper.startSequence()
                .thenExecute(() -> {
                    // The first call must open a session (HANDLING) without placing any scaffold
                    // yet at (2,2,2).
                    Result r = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY,
                            ALLOW_ALL);
                    helper.assertTrue(r == Result.HANDLING,
                            "expected HANDLING after the first call; got " + r);
                    helper.assertBlockNotPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(2, 2, 2));
                })
                .thenExecuteFor(80, () -> {
                    // After the removal no more calls are made, so the teardown checked below has
                    // to happen without the test calling tryHandle again.
                    if (killed[0]) return;
                    LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                    // Remove the mob as soon as its column appears.
                    if (helper.getBlockState(new BlockPos(2, 2, 2)).is(FreedomBlocks.CLIMB_SCAFFOLD.get())) {
                        // Fires on the first tick the bottom rung is seen.
                        killed[0] = true;
                        // discard removes the zombie from the world mid-session.
                        zombie.discard();
                    }
                })
                .thenExecuteAfter(10, () -> {
                    // Fails if the rung never appeared, since then the removal was never staged.
                    helper.assertTrue(killed[0], "fixture: the column never appeared, kill was never staged");
                    // 10 ticks after polling ends, neither column cell may still hold scaffold.
                    helper.assertBlockNotPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(2, 2, 2));
                    helper.assertBlockNotPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(2, 3, 2));
                })
                .thenSucceed();
    }

    /**
     * 40-tick timeout, a single call, in the shared decline batch.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 40, batch = "liquidHandlerDecline")
    public static void protectedWhenSourceProtected(GameTestHelper helper) {
        // Clears the trackers before the single call.
        LiquidHandlerPrimitive.clearTrackersForTesting();
        buildWallSourceScene(helper, Blocks.WATER);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();
        // Vetoes only the source cell, in world coordinates.
        BlockProtectionPredicate vetoSource = (level, pos) -> pos.equals(targetAbs);

        helper.startSequence()
                .thenExecute(() -> {
                    // One call with the vetoing predicate; its result must be PROTECTED.
                    Result r = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY,
                            vetoSource);
                    helper.assertTrue(r == Result.PROTECTED,
                            "expected PROTECTED when the source cell is host-protected; got " + r);
                    // The lower column cell stays air, so nothing was placed for a protected
                    // source.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 2));
                })
                .thenSucceed();
    }

    /**
     * 40-tick timeout, a single call, in the shared decline batch.
     */
    @GameTest(template = "empty_5x50x5",
            timeoutTicks = 40, batch = "liquidHandlerDecline")
    public static void unreachableWhenSourceEnclosed(GameTestHelper helper) {
        // Clears the trackers before the single call.
        LiquidHandlerPrimitive.clearTrackersForTesting();
        buildWallSourceScene(helper, Blocks.WATER);
        // Closes the source's only open side.
        helper.setBlock(new BlockPos(2, 4, 2), Blocks.STONE);

        // On the floor west of the now fully walled source.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(1, 2, 2));
        sunProof(zombie);

        // The source itself is the target, enclosed on every side.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 4, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        helper.startSequence()
                .thenExecute(() -> {
                    // One call; its result must be UNREACHABLE.
                    Result r = LiquidHandlerPrimitive.tryHandle(zombie, targetAbs, maxColumnTopY,
                            ALLOW_ALL);
                    helper.assertTrue(r == Result.UNREACHABLE,
                            "expected UNREACHABLE when the source has no open climb side; got " + r);
                })
                .thenSucceed();
    }
}
