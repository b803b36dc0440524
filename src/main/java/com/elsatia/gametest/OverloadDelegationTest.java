package com.elsatia.gametest;

import com.elsatia.primitive.BreakBlockPrimitive;
import com.elsatia.primitive.DigDownStep;
import com.elsatia.primitive.DigForwardStep;
import com.elsatia.primitive.DigUpStep;
import com.elsatia.primitive.GravelStackPrimitive;
import com.elsatia.primitive.SealAdjacentLiquidPrimitive;
import com.elsatia.primitive.SourcePlugPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that each primitive's low-arity convenience overload returns the
 * same {@code Result} as its high-arity overload when the latter is called
 * with matching defaults and {@code protection=null}.
 *
 * <p>Every case uses the {@code empty_11x10x11} template and builds its own
 * fixture in helper-relative coordinates.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class OverloadDelegationTest {

    /**
     * Holds only static game tests and helpers; it is never instantiated.
     */
    private OverloadDelegationTest() {}

    // ====================================================================
    // Geometry constants. Each scenario sets up its own minimal fixture.
    // Helper coordinates are RELATIVE; the helper translates to world.
    // ====================================================================

    /** Center of the 11x10x11 template (0-indexed). */
    private static final int CENTER_X = 5;
    /**
     * Both centers must leave room for the 5x5 floor (center ±2) inside the 11-wide template.
     */
    private static final int CENTER_Z = 5;

    /** Helper-relative Y at which test mobs are spawned, on top of the y=1 floor. */
    private static final int MOB_Y = 2;

    /** Yaw pointing east (+X) — used by the {@link DigForwardStep} case. */
    private static final float EAST_YAW = Direction.EAST.toYRot();

    // ====================================================================
    // 1. BreakBlock — 3-arg low-arity ≡ 8-arg high-arity (matching defaults
    //    + protection=null).
    // ====================================================================

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void breakBlock_lowArityMatchesHighArity(GameTestHelper helper) {
        // Trackers are class-level state and may hold entries from earlier tests, so clear them
        // before the first run.
        BreakBlockPrimitive.clearTrackersForTesting();

        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(CENTER_X + 1, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.STONE);

        Zombie zombieLow = spawnZombieAtCenter(helper);
        // Primitives take world coordinates, so the helper-relative target is translated with
        // absolutePos.
        BreakBlockPrimitive.Result low = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombieLow, helper.absolutePos(targetRel));

        // Reset for the high-arity call.
        helper.setBlock(targetRel, Blocks.STONE);
        // Clearing the trackers again makes the high-arity call start from the same tracker state
        // as the low-arity call, so any difference comes from the arguments.
        BreakBlockPrimitive.clearTrackersForTesting();
        // The first mob is removed so the second one, spawned on the same cell, is the only zombie
        // in the fixture.
        zombieLow.discard();
        Zombie zombieHigh = spawnZombieAtCenter(helper);
        // These literals must track the 3-arg overload's defaults; if a default changes, this
        // assert fails even though both paths still work.
        BreakBlockPrimitive.Result high = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombieHigh, helper.absolutePos(targetRel),
                16,
                3.0F,
                false,
                20.25,
                /* protection */ null);

        // Equality alone would pass if both runs failed the same way, so the next assert also pins
        // the expected outcome for this fixture.
        helper.assertTrue(low == high,
                "BreakBlock 3-arg low-arity Result " + low
                        + " must equal 8-arg high-arity Result " + high
                        + " (with matching defaults + protection=null)");
        helper.assertTrue(low == BreakBlockPrimitive.Result.BROKEN,
                "expected BROKEN on stone-in-reach scenario; got " + low);
        helper.succeed();
    }

    // ====================================================================
    // 2. DigDown — 2-arg ≡ 4-arg (matching defaults + protection=null).
    // ====================================================================

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digDown_lowArityMatchesHighArity(GameTestHelper helper) {
        DigDownStep.clearTrackersForTesting();

        // 3x3 stone plate under and around the center; we want feet-block
        // stone so DigDown actually breaks something on both sub-tests.
        buildEnclosedColumn(helper, Blocks.STONE);

        Zombie zombieLow = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        DigDownStep.Result low = DigDownStep.tryStep(zombieLow, 16);

        // Reset: restore the stone under the mob before the second run.
        helper.setBlock(new BlockPos(CENTER_X, 1, CENTER_Z), Blocks.STONE);
        DigDownStep.clearTrackersForTesting();
        zombieLow.discard();
        Zombie zombieHigh = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        DigDownStep.Result high = DigDownStep.tryStep(
                zombieHigh,
                16,
                3.0F,
                /* protection */ null);

        helper.assertTrue(low == high,
                "DigDown 2-arg low-arity Result " + low
                        + " must equal 4-arg high-arity Result " + high
                        + " (with DEFAULT_HARDNESS_CEILING + protection=null)");
        helper.assertTrue(low == DigDownStep.Result.DUG,
                "expected DUG on stone-under-feet scenario; got " + low);
        helper.succeed();
    }

    // ====================================================================
    // 3. DigForward — 2-arg ≡ 4-arg (matching defaults + protection=null).
    // ====================================================================

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digForward_lowArityMatchesHighArity(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        // East-facing tunnel: stand at (5..6, 2..3) with stone wall ahead.
        buildEastFacingTunnel(helper);
        // Stone wall col-ahead (yRel 2..3, X=6) — breakable target for both runs.
        helper.setBlock(new BlockPos(CENTER_X + 1, 2, CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(CENTER_X + 1, 3, CENTER_Z), Blocks.STONE);

        Zombie zombieLow = spawnZombieFacingEast(helper);
        DigForwardStep.Result low = DigForwardStep.tryStep(zombieLow, 16);

        // Rebuild the tunnel and the wall ahead.
        buildEastFacingTunnel(helper);
        helper.setBlock(new BlockPos(CENTER_X + 1, 2, CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(CENTER_X + 1, 3, CENTER_Z), Blocks.STONE);
        DigForwardStep.clearTrackersForTesting();
        zombieLow.discard();
        Zombie zombieHigh = spawnZombieFacingEast(helper);
        DigForwardStep.Result high = DigForwardStep.tryStep(
                zombieHigh,
                16,
                3.0F,
                /* protection */ null);

        helper.assertTrue(low == high,
                "DigForward 2-arg low-arity Result " + low
                        + " must equal 4-arg high-arity Result " + high
                        + " (with DEFAULT_HARDNESS_CEILING + protection=null)");
        helper.assertTrue(low == DigForwardStep.Result.STEPPED,
                "expected STEPPED on stone-wall-ahead scenario; got " + low);
        helper.succeed();
    }

    // ====================================================================
    // 4. DigUp — 2-arg ≡ 4-arg (matching defaults + protection=null).
    // ====================================================================

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUp_lowArityMatchesHighArity(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();

        // Stone-floored 3x3 scaffold; both runs need real stone overhead at
        // (5, 4, 5).
        buildDigUpScaffold(helper);

        Zombie zombieLow = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        DigUpStep.Result low = DigUpStep.tryStep(zombieLow, 16);

        // Reset the scaffold + spawn a second mob for the high-arity call.
        buildDigUpScaffold(helper);
        DigUpStep.clearTrackersForTesting();
        zombieLow.discard();
        Zombie zombieHigh = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        DigUpStep.Result high = DigUpStep.tryStep(
                zombieHigh,
                16,
                3.0F,
                /* protection */ null);

        helper.assertTrue(low == high,
                "DigUp 2-arg low-arity Result " + low
                        + " must equal 4-arg high-arity Result " + high
                        + " (with DEFAULT_HARDNESS_CEILING + protection=null)");
        helper.assertTrue(low == DigUpStep.Result.DUG,
                "expected DUG on stone-overhead scenario; got " + low);
        helper.succeed();
    }

    // ====================================================================
    // 5. GravelStack — 2-arg ≡ 3-arg (matching defaults + protection=null).
    // ====================================================================

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gravelStack_lowArityMatchesHighArity(GameTestHelper helper) {
        GravelStackPrimitive.clearTrackersForTesting();

        buildGravelStackPool(helper);

        // Run the low-arity first with the mob standing in the water, then
        // read PLACED.
        Zombie zombieLow = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        // The same value, 7, is passed to both overloads, so only the added protection argument
        // differs.
        GravelStackPrimitive.Result low = GravelStackPrimitive.tryStep(zombieLow, 7);

        // Reset: restore the water between runs.
        helper.setBlock(new BlockPos(CENTER_X, MOB_Y, CENTER_Z), Blocks.WATER);
        GravelStackPrimitive.clearTrackersForTesting();
        zombieLow.discard();
        Zombie zombieHigh = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        GravelStackPrimitive.Result high = GravelStackPrimitive.tryStep(
                zombieHigh,
                7,
                /* protection */ null);

        helper.assertTrue(low == high,
                "GravelStack 2-arg low-arity Result " + low
                        + " must equal 3-arg high-arity Result " + high
                        + " (with protection=null)");
        helper.assertTrue(low == GravelStackPrimitive.Result.PLACED,
                "expected PLACED on mob-in-water scenario; got " + low);
        helper.succeed();
    }

    // ====================================================================
    // 6. SealAdjacentLiquid — 1-arg ≡ 7-arg (matching defaults + protection=null).
    // ====================================================================

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealAdjacent_lowArityMatchesHighArity(GameTestHelper helper) {
        // Stone floor with a single water block in the floor, east of the
        // block the mob stands on.
        BlockPos waterRel = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        buildSealAdjacentScenario(helper, waterRel);

        Zombie zombieLow = spawnZombieAtCenter(helper);
        SealAdjacentLiquidPrimitive.Result low = SealAdjacentLiquidPrimitive.tryStep(zombieLow);

        // Reset: rebuild the scenario and spawn a fresh mob for the
        // high-arity call.
        buildSealAdjacentScenario(helper, waterRel);
        zombieLow.discard();
        Zombie zombieHigh = spawnZombieAtCenter(helper);
        // Position is read from the freshly spawned mob, matching what the 1-arg overload derives
        // from its zombie.
        SealAdjacentLiquidPrimitive.Result high = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(),
                zombieHigh.blockPosition(),
                zombieHigh,
                8,
                SourcePlugPrimitive.defaultSealState(),
                false,
                /* protection */ null);

        helper.assertTrue(low == high,
                "SealAdjacent 1-arg low-arity Result " + low
                        + " must equal 7-arg high-arity Result " + high
                        + " (with matching defaults + protection=null)");
        helper.assertTrue(low == SealAdjacentLiquidPrimitive.Result.SEALED,
                "expected SEALED on water-adjacent scenario; got " + low);
        helper.succeed();
    }

    // ====================================================================
    // 7. SourcePlug — 2-arg ≡ 4-arg (matching defaultSealState + protection=null).
    // ====================================================================

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sourcePlug_lowArityMatchesHighArity(GameTestHelper helper) {
        // Water source with a 3x3 stone floor below and stone on its four
        // horizontal sides; only the block above is open.
        BlockPos waterRel = new BlockPos(CENTER_X, MOB_Y, CENTER_Z);
        buildSourcePlugScenario(helper, waterRel);

        SourcePlugPrimitive.Result low = SourcePlugPrimitive.tryPlug(
                helper.getLevel(), helper.absolutePos(waterRel));

        // Reset water before the high-arity call.
        helper.setBlock(waterRel, Blocks.WATER);
        SourcePlugPrimitive.Result high = SourcePlugPrimitive.tryPlug(
                helper.getLevel(),
                helper.absolutePos(waterRel),
                SourcePlugPrimitive.defaultSealState(),
                /* protection */ null);

        helper.assertTrue(low == high,
                "SourcePlug 2-arg low-arity Result " + low
                        + " must equal 4-arg high-arity Result " + high
                        + " (with defaultSealState + protection=null)");
        helper.assertTrue(low == SourcePlugPrimitive.Result.PLUGGED,
                "expected PLUGGED on water-source scenario; got " + low);
        helper.succeed();
    }

    // ====================================================================
    // Structure-builders. We paint helper-relative positions before
    // spawning mobs / firing primitives.
    // ====================================================================

    /** 5x5 stone floor at y=1 covering x=3..7, z=3..7. */
    private static void buildStoneFloor(GameTestHelper helper) {
        // With CENTER = 5 the floor spans x and z 3..7, well inside the 0..10 template bounds.
        for (int x = CENTER_X - 2; x <= CENTER_X + 2; x++) {
            for (int z = CENTER_Z - 2; z <= CENTER_Z + 2; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
    }

    /** Spawn a Zombie at {@link #MOB_Y}-relative center. */
    private static Zombie spawnZombieAtCenter(GameTestHelper helper) {
        return helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
    }

    /**
     * A 3x3 platform at y=1 around the center filled with the supplied
     * block, plus a stone block at y=0 under the center.
     */
    private static void buildEnclosedColumn(GameTestHelper helper, Block fill) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(CENTER_X + dx, 1, CENTER_Z + dz), fill);
            }
        }
        // Keeps a solid block at y=0 under the center, so after the y=1 block is dug there is
        // still something below it.
        helper.setBlock(new BlockPos(CENTER_X, 0, CENTER_Z), Blocks.STONE);
    }

    /**
     * East-facing tunnel: stone floor at y=1 (x=4..7, z=4..6), tunnel walls
     * at z=4 and z=6, open air at y=2..3 for x=5..6 between walls. Caller
     * stamps a target block at x=6 to give the forward slot something to
     * break.
     */
    private static void buildEastFacingTunnel(GameTestHelper helper) {
        for (int x = CENTER_X - 1; x <= CENTER_X + 2; x++) {
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Side walls at z=4 and z=6 run from x=4 to x=7 at y=2..3, so only the +X cells are open
        // to the mob.
        for (int x = CENTER_X - 1; x <= CENTER_X + 2; x++) {
            for (int y = MOB_Y; y <= MOB_Y + 1; y++) {
                helper.setBlock(new BlockPos(x, y, CENTER_Z - 1), Blocks.STONE);
                helper.setBlock(new BlockPos(x, y, CENTER_Z + 1), Blocks.STONE);
            }
        }
        // These four cells, (5..6, 2..3, 5), form the open passage: the mob's feet and head cells
        // and the two cells ahead of it.
        helper.setBlock(new BlockPos(CENTER_X, MOB_Y, CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(CENTER_X, MOB_Y + 1, CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(CENTER_X + 1, MOB_Y, CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(CENTER_X + 1, MOB_Y + 1, CENTER_Z), Blocks.AIR);
    }

    /** Spawn a Zombie at the center facing +X (east). */
    private static Zombie spawnZombieFacingEast(GameTestHelper helper) {
        Zombie zombie =
                helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                        new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        // All three rotations are set to east so the step sees the mob facing +X whichever of them
        // it reads.
        zombie.setYRot(EAST_YAW);
        zombie.setYHeadRot(EAST_YAW);
        zombie.setYBodyRot(EAST_YAW);
        return zombie;
    }

    /**
     * Stone-floored 3x3 scaffold for the DigUp case: stone platform at
     * y=1 under air at 2..3 under a stone canopy at y=4, with air above the
     * center at y=5. Mob stands at feet (5, 2, 5); the canopy at y=4 is the
     * breakable target.
     */
    private static void buildDigUpScaffold(GameTestHelper helper) {
        // y=1 stone floor (3x3).
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(CENTER_X + dx, 1, CENTER_Z + dz), Blocks.STONE);
            }
        }
        // y=2..3 air (at the mob's feet + head).
        helper.setBlock(new BlockPos(CENTER_X, 2, CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(CENTER_X, 3, CENTER_Z), Blocks.AIR);
        // y=4 stone canopy (3x3) — the breakable target.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(CENTER_X + dx, 4, CENTER_Z + dz), Blocks.STONE);
            }
        }
        // Air at (5, 5, 5) leaves an open cell above the canopy target.
        helper.setBlock(new BlockPos(CENTER_X, 5, CENTER_Z), Blocks.AIR);
    }

    /**
     * 3x3 stone floor at y=1 + 4 stone "walls" at y=2 (orthogonal to mob
     * position) + a single water source block at the mob's position.
     */
    private static void buildGravelStackPool(GameTestHelper helper) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(new BlockPos(CENTER_X + dx, 1, CENTER_Z + dz), Blocks.STONE);
            }
        }
        // 4-sided side-walls at y=2 around the water cell.
        helper.setBlock(new BlockPos(CENTER_X - 1, 2, CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(CENTER_X + 1, 2, CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(CENTER_X, 2, CENTER_Z - 1), Blocks.STONE);
        helper.setBlock(new BlockPos(CENTER_X, 2, CENTER_Z + 1), Blocks.STONE);
        // Water source at the mob's spawn position (y=2).
        helper.setBlock(new BlockPos(CENTER_X, MOB_Y, CENTER_Z), Blocks.WATER);
    }

    /** 5x5 stone floor at y=1 with the given position replaced by water. */
    private static void buildSealAdjacentScenario(GameTestHelper helper, BlockPos waterRel) {
        buildStoneFloor(helper);
        helper.setBlock(waterRel, Blocks.WATER);
    }

    /**
     * Water source at the given position, with a 3x3 stone floor below it
     * and stone on its four horizontal neighbours.
     */
    private static void buildSourcePlugScenario(GameTestHelper helper, BlockPos waterRel) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                helper.setBlock(waterRel.offset(dx, -1, dz), Blocks.STONE);
            }
        }
        helper.setBlock(waterRel.offset(-1, 0, 0), Blocks.STONE);
        helper.setBlock(waterRel.offset(1, 0, 0), Blocks.STONE);
        helper.setBlock(waterRel.offset(0, 0, -1), Blocks.STONE);
        helper.setBlock(waterRel.offset(0, 0, 1), Blocks.STONE);
        // Water goes in last, after every neighbour except the one above has been set to stone.
        helper.setBlock(waterRel, Blocks.WATER);
    }
}
