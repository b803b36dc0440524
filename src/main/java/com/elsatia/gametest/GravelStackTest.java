package com.elsatia.gametest;

import com.elsatia.primitive.GravelStackPrimitive;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for {@link GravelStackPrimitive}.
 *
 * <p><b>Substrate:</b> {@code empty_11x10x11}. The pool tests build a stone
 * floor at local Y=1 and a stone-lined water column at the centre cell.
 *
 * <p>Layout used by the pool tests:
 * <ul>
 *   <li>Floor: {@code (x,1,z)} = STONE for x,z in 4..6.</li>
 *   <li>Walls: {@code (x,y,z)} = STONE for y in 2..1+depth, non-centre x,z.</li>
 *   <li>Water column: {@code (5,y,5)} = WATER for y in 2..1+depth.</li>
 * </ul>
 *
 * <p>Gravel is expected at the feet cell {@code (5, y, 5)} where the zombie
 * is spawned.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class GravelStackTest {

    private GravelStackTest() {}

    private static final int CENTER_X = 5;
    private static final int CENTER_Z = 5;

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackSeals2DeepPool(GameTestHelper helper) {
        // The trackers are reached through a static call, so they outlive one test. Clearing them
        // first makes the placement count start at 0, which the PLACED/SUCCESS sequence below
        // depends on.
        GravelStackPrimitive.clearTrackersForTesting();
        // Depth 2 puts water at y=2 and y=3, and the zombie is spawned into the lower of the two
        // water cells.
        buildEnclosedPool(helper, 2);

        // With no free will the zombie does not move, so its feet cell stays at the spawn cell for
        // every tryStep call.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 2, CENTER_Z));
        // This is a relative position, like all helper positions; setBlock and assertBlock map it
        // into the test structure.
        BlockPos feetRel = new BlockPos(CENTER_X, 2, CENTER_Z);

        // First call: mob in water, count=0 < cap → PLACED.
        helper.assertTrue(
                GravelStackPrimitive.tryStep(zombie, 7) == GravelStackPrimitive.Result.PLACED,
                "1st call must return PLACED (mob in water, count=0 < cap)");
        // Re-install water so the mob is in water for the next call.
        helper.setBlock(feetRel, Blocks.WATER);

        helper.assertTrue(
                GravelStackPrimitive.tryStep(zombie, 7) == GravelStackPrimitive.Result.PLACED,
                "2nd call must return PLACED (count=1 < cap)");

        // Third call: feet block is gravel (from prior placements), no water
        // fluid → SUCCESS.
        helper.assertTrue(
                GravelStackPrimitive.tryStep(zombie, 7) == GravelStackPrimitive.Result.SUCCESS,
                "3rd call must return SUCCESS (feet block is gravel, no water fluid, "
                        + "had prior placements)");
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackSeals4DeepPool(GameTestHelper helper) {
        GravelStackPrimitive.clearTrackersForTesting();
        buildEnclosedPool(helper, 4);

        // Depth 4 puts water at y=2..5, and the zombie stands in y=4.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 4, CENTER_Z));
        BlockPos feetRel = new BlockPos(CENTER_X, 4, CENTER_Z);

        // 4 PLACED calls + 1 SUCCESS. After each PLACED except the last, the
        // water at feetRel is re-installed.
        int placementCount = 4;
        // With cap 7, the counts 0..3 all stay below the cap, so the cap never decides these
        // calls.
        for (int i = 1; i <= placementCount; i++) {
            helper.assertTrue(
                    GravelStackPrimitive.tryStep(zombie, 7) == GravelStackPrimitive.Result.PLACED,
                    "call #" + i + " must return PLACED (count=" + (i - 1) + " < cap)");
            // Water is skipped after the last placement so the final call sees gravel and no water
            // at the feet, which is the SUCCESS condition.
            if (i < placementCount) {
                helper.setBlock(feetRel, Blocks.WATER);
            }
        }
        helper.assertTrue(
                GravelStackPrimitive.tryStep(zombie, 7) == GravelStackPrimitive.Result.SUCCESS,
                "5th call must return SUCCESS (feet block is gravel, no water fluid, "
                        + "had prior placements)");

        // Sanity: no scaffolding anywhere in the 3×6×3 pool region.
        for (int x = 4; x <= 6; x++) {
            for (int zCell = 4; zCell <= 6; zCell++) {
                // y runs from the floor at 1 up to 6, one cell above the top water cell at 1+4=5.
                for (int y = 1; y <= 6; y++) {
                    BlockPos rel = new BlockPos(x, y, zCell);
                    helper.assertBlock(rel,
                            block -> block != Blocks.SCAFFOLDING,
                            "no scaffolding may be placed (found at " + rel + ")");
                }
            }
        }

        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackGateFailsOnDryFeet(GameTestHelper helper) {
        // Without water at the feet, the first call must fail at the gate before any count or
        // placement logic.
        GravelStackPrimitive.clearTrackersForTesting();
        // Stone floor x,z 4..6 at y=1; no water anywhere.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // The feet cell (5,2,5) is air resting on the stone floor.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 2, CENTER_Z));

        GravelStackPrimitive.Result r =
                GravelStackPrimitive.tryStep(zombie, 7);
        helper.assertTrue(r == GravelStackPrimitive.Result.GATE_FAILED,
                "dry feet must return GATE_FAILED, got " + r);

        // No gravel placed at the candidate cell.
        helper.assertBlock(new BlockPos(CENTER_X, 2, CENTER_Z),
                block -> block != Blocks.GRAVEL,
                "no gravel must be placed when gate fails");
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackCapReached(GameTestHelper helper) {
        GravelStackPrimitive.clearTrackersForTesting();
        // This is a 4-deep pool, but the zombie is spawned at its bottom cell y=2, leaving water
        // above it throughout.
        buildEnclosedPool(helper, 4);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 2, CENTER_Z));
        // A cap below the default 7 used elsewhere reaches the limit in 3 placements.
        int maxStack = 3;
        BlockPos feetRel = new BlockPos(CENTER_X, 2, CENTER_Z);

        // Unlike the seal tests, water is re-installed after every placement, including the last.
        // The 4th call therefore still passes the water gate, and only the cap can stop it rather
        // than SUCCESS.
        for (int i = 1; i <= maxStack; i++) {
            GravelStackPrimitive.Result r =
                    GravelStackPrimitive.tryStep(zombie, maxStack);
            helper.assertTrue(r == GravelStackPrimitive.Result.PLACED,
                    "expected PLACED on call #" + i
                            + " (count=" + (i - 1) + " < maxStack=" + maxStack + ")"
                            + "; got " + r);
            // Re-install water at feetRel so the next call still has water
            // fluid at the gate.
            helper.setBlock(feetRel, Blocks.WATER);
        }

        // The count is now 3, equal to maxStack, so this call is refused by the cap.
        GravelStackPrimitive.Result r =
                GravelStackPrimitive.tryStep(zombie, maxStack);
        helper.assertTrue(r == GravelStackPrimitive.Result.CAP_REACHED,
                "expected CAP_REACHED on 4th call after 3 placements; got " + r);

        helper.succeed();
    }

    /**
     * A waterlogged plant at the feet (seagrass) must fail the gate and must
     * not be replaced by gravel.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackGateFailsOnWaterloggedPlant(GameTestHelper helper) {
        GravelStackPrimitive.clearTrackersForTesting();
        // Stone floor; no water.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Waterlogged plant at feet.
        helper.setBlock(new BlockPos(CENTER_X, 2, CENTER_Z), Blocks.SEAGRASS);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 2, CENTER_Z));
        GravelStackPrimitive.Result r =
                GravelStackPrimitive.tryStep(zombie, 7);
        helper.assertTrue(r == GravelStackPrimitive.Result.GATE_FAILED,
                "waterlogged plant (seagrass) at feet must return GATE_FAILED; got " + r);
        // Seagrass NOT replaced by gravel.
        helper.assertBlockPresent(Blocks.SEAGRASS,
                new BlockPos(CENTER_X, 2, CENTER_Z));
        helper.succeed();
    }

    /**
     * Lava at the feet is not handled: the primitive returns GATE_FAILED and
     * places no gravel.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackLavaNotHandled(GameTestHelper helper) {
        GravelStackPrimitive.clearTrackersForTesting();
        // Stone floor.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Lava column at the centre, lined with stone.
        for (int y = 2; y <= 3; y++) {
            for (int x = 4; x <= 6; x++) {
                for (int z = 4; z <= 6; z++) {
                    BlockPos rel = new BlockPos(x, y, z);
                    if (x == CENTER_X && z == CENTER_Z) {
                        helper.setBlock(rel, Blocks.LAVA);
                    } else {
                        helper.setBlock(rel, Blocks.STONE);
                    }
                }
            }
        }
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 2, CENTER_Z));

        GravelStackPrimitive.Result r =
                GravelStackPrimitive.tryStep(zombie, 7);
        helper.assertTrue(r == GravelStackPrimitive.Result.GATE_FAILED,
                "lava feet must return GATE_FAILED (lava is out of scope); got " + r);
        // No gravel placed.
        helper.assertBlock(new BlockPos(CENTER_X, 2, CENTER_Z),
                block -> block != Blocks.GRAVEL,
                "no gravel must be placed when feet are in lava");
        helper.succeed();
    }

    /**
     * When a non-null protection callback returns {@code true} for the
     * placement cell, the primitive returns
     * {@link GravelStackPrimitive.Result#PROTECTED} and the water block at
     * feet is preserved (no gravel placed).
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackRefusedByProtection(GameTestHelper helper) {
        GravelStackPrimitive.clearTrackersForTesting();
        buildEnclosedPool(helper, 2);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 2, CENTER_Z));
        BlockPos feetRel = new BlockPos(CENTER_X, 2, CENTER_Z);

        // The predicate receives the level and the placement position, and it refuses every cell.
        BiPredicate<Level, BlockPos> alwaysProtected =
                (lvl, pos) -> true;

        // This is the three-argument overload; the other tests use the form without a protection
        // callback.
        GravelStackPrimitive.Result r =
                GravelStackPrimitive.tryStep(zombie, 7, alwaysProtected);
        helper.assertTrue(r == GravelStackPrimitive.Result.PROTECTED,
                "non-null protection returning true must return PROTECTED; got " + r);
        // Water block preserved; gravel NOT placed.
        helper.assertBlockPresent(Blocks.WATER, feetRel);
        helper.succeed();
    }

    /**
     * Same fixture as {@link #gravelStackRefusedByProtection} but with the
     * predicate returning {@code false}: the primitive places gravel at feet
     * and returns PLACED.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStackAllowedByProtectionFalse(GameTestHelper helper) {
        GravelStackPrimitive.clearTrackersForTesting();
        buildEnclosedPool(helper, 2);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, 2, CENTER_Z));
        BlockPos feetRel = new BlockPos(CENTER_X, 2, CENTER_Z);

        // This differs from the refused-by-protection fixture only in the predicate's answer.
        BiPredicate<Level, BlockPos> neverProtected =
                (lvl, pos) -> false;

        GravelStackPrimitive.Result r =
                GravelStackPrimitive.tryStep(zombie, 7, neverProtected);
        helper.assertTrue(r == GravelStackPrimitive.Result.PLACED,
                "protection returning false must allow PLACED happy-path; got " + r);
        // Gravel placed at feet.
        helper.assertBlockPresent(Blocks.GRAVEL, feetRel);
        helper.succeed();
    }

    /**
     * Builds a stone floor at local Y=1 and a stone wall lining at
     * Y=2..{@code 1+depth} around a water column at {@code (CENTER_X, 2..1+depth,
     * CENTER_Z)}.
     */
    private static void buildEnclosedPool(GameTestHelper helper, int depth) {
        // Floor: stone at local Y=1 for x,z in 4..6.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Walls: stone at x,z in 4..6 except the water column.
        for (int y = 2; y <= 1 + depth; y++) {
            for (int x = 4; x <= 6; x++) {
                for (int z = 4; z <= 6; z++) {
                    BlockPos rel = new BlockPos(x, y, z);
                    // The centre becomes a water source, and the eight surrounding stone cells
                    // keep it from spreading sideways.
                    if (x == CENTER_X && z == CENTER_Z) {
                        helper.setBlock(rel, Blocks.WATER);
                    } else {
                        helper.setBlock(rel, Blocks.STONE);
                    }
                }
            }
        }
    }
}
