package com.elsatia.gametest;

import com.elsatia.primitive.SealAdjacentLiquidPrimitive;
import com.elsatia.primitive.SourcePlugPrimitive;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-game tests for {@link SealAdjacentLiquidPrimitive}.
 *
 * <p>Uses the {@code empty_11x10x11} template. Floor stone is placed at
 * {@code y=1} across {@code (3..7, 3..7)} so the scan has a deterministic
 * substrate. The mob is spawned at {@code (5, 2, 5)}, one block above the
 * stone.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class SealAdjacentLiquidTest {

    /**
     * Template-relative coordinates of the column the mob stands in. Every fixture position is
     * derived from these.
     */
    private static final int CENTER_X = 5;
    private static final int CENTER_Z = 5;
    /**
     * One block above the stone floor at y=1.
     */
    private static final int MOB_Y = 2;

    /**
     * Holder for static test methods only; never instantiated.
     */
    private SealAdjacentLiquidTest() {}

    /**
     * One water source at {@code (6, 1, 5)}, default cap. Expects SEALED and
     * the water replaced with cobblestone.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealSingleWaterSourceBelow(GameTestHelper helper) {
        // The floor must be built before any fluid or host block is placed. Placing it afterwards
        // would overwrite those cells with stone.
        buildStoneFloor(helper);
        // The target sits at floor height, diagonally below the mob (one block east, one block
        // down). The floor cell it replaces becomes the only fluid in the scan.
        BlockPos waterPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(waterPos, Blocks.WATER);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(zombie);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "single water source in scan must return SEALED; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, waterPos);
        // All checks run in the first tick, so the 40-tick timeout is never the limiting factor.
        helper.succeed();
    }

    /**
     * 3 water sources within scan distance, default cap. Expects SEALED and
     * all 3 cells replaced with cobblestone.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealMultipleSourcesInScan(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos[] sources = {
                new BlockPos(CENTER_X - 1, 1, CENTER_Z),
                new BlockPos(CENTER_X + 1, 1, CENTER_Z),
                new BlockPos(CENTER_X, 1, CENTER_Z + 1)
        };
        for (BlockPos src : sources) {
            helper.setBlock(src, Blocks.WATER);
        }
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(zombie);
        // Default cap is above 3, so all sources are seal-eligible.
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "3 sources in scan must return SEALED (not CAP_REACHED at default 8); got " + r);
        for (BlockPos src : sources) {
            helper.assertBlockPresent(Blocks.COBBLESTONE, src);
        }
        helper.succeed();
    }

    /**
     * No water in scan distance. Expects NO_LIQUID_FOUND; floor stays intact.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void noLiquidFoundOnDryScan(GameTestHelper helper) {
        buildStoneFloor(helper);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(zombie);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND,
                "dry scan must return NO_LIQUID_FOUND; got " + r);
        // Stone unchanged.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X - 1, 1, CENTER_Z));
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X + 1, 1, CENTER_Z));
        // The cell directly beneath the mob is checked too. A dry scan must leave all three of
        // these floor cells as stone.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, 1, CENTER_Z));
        helper.succeed();
    }

    /**
     * 4 water sources, maxSeal=2. Expects CAP_REACHED after sealing 2,
     * with 2 sources still water.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void capReachedHaltsScan(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos[] sources = {
                new BlockPos(CENTER_X - 1, 1, CENTER_Z),
                new BlockPos(CENTER_X + 1, 1, CENTER_Z),
                new BlockPos(CENTER_X, 1, CENTER_Z - 1),
                new BlockPos(CENTER_X, 1, CENTER_Z + 1)
        };
        for (BlockPos src : sources) {
            helper.setBlock(src, Blocks.WATER);
        }
        Zombie zombie = spawnZombieAtCenter(helper);

        // A cap of 2 against 4 sources should stop the scan after the second seal. That leaves
        // exactly 2 cells as water.
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                zombie, 2, SourcePlugPrimitive.defaultSealState());
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.CAP_REACHED,
                "4 sources with maxSeal=2 must return CAP_REACHED; got " + r);

        // Exactly 2 cells should be cobblestone, exactly 2 should be water.
        int cobbleCount = 0;
        int waterCount = 0;
        // The cap leaves the choice of which two sources are sealed to the scan order. The test
        // therefore counts outcomes instead of naming positions. A cell that is neither
        // cobblestone nor water adds to neither count, so it fails at least one assertion.
        for (BlockPos src : sources) {
            BlockState state = helper.getBlockState(src);
            // Anything that is neither cobblestone nor water is left out of both counts.
            if (state.is(Blocks.COBBLESTONE)) cobbleCount++;
            else if (state.is(Blocks.WATER)) waterCount++;
        }
        helper.assertTrue(cobbleCount == 2,
                "exactly 2 sources must be sealed at maxSeal=2; got " + cobbleCount + " cobble");
        helper.assertTrue(waterCount == 2,
                "exactly 2 sources must remain water at maxSeal=2; got " + waterCount + " water");
        helper.succeed();
    }

    /**
     * Flowing water (level≥1) at the seal-target position. Expects
     * NO_LIQUID_FOUND (sources only).
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void flowingCellSkippedSourceOnly(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos flowingPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        // LiquidBlock.LEVEL is 0..15 with 0 = source.
        BlockState flowingWater =
                Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1);
        // Flag 2 only notifies clients and skips neighbour updates. The state is set through the
        // level because it carries a LEVEL value; the position must therefore be converted with
        // absolutePos, since the level knows nothing of the test's relative coordinates.
        helper.getLevel().setBlock(helper.absolutePos(flowingPos), flowingWater, 2);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(zombie);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND,
                "flowing-only scan must return NO_LIQUID_FOUND (sources only); got " + r);
        // Flowing water unchanged.
        helper.assertBlockPresent(Blocks.WATER, flowingPos);
        helper.succeed();
    }

    /**
     * Waterlogged non-fluid host (seagrass at the seal target). Expects
     * NO_LIQUID_FOUND; the host block is not sealed.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void waterloggedHostPreserved(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos seagrassPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(seagrassPos, Blocks.SEAGRASS);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(zombie);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND,
                "waterlogged seagrass must return NO_LIQUID_FOUND (SourcePlug guard catches host-block); got " + r);
        // Seagrass preserved.
        helper.assertBlockPresent(Blocks.SEAGRASS, seagrassPos);
        helper.succeed();
    }

    /**
     * Lava source at the seal target. Expects SEALED with cobblestone.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void lavaSourceSealedWithCobble(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos lavaPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(lavaPos, Blocks.LAVA);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(zombie);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "lava source must return SEALED; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, lavaPos);
        helper.succeed();
    }

    /**
     * Custom {@code sealBlock} overload. Uses {@code Blocks.STONE} as the
     * seal block; expects SEALED with stone at the source position.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void customSealBlockPropagated(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos waterPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(waterPos, Blocks.WATER);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                zombie, 8, Blocks.STONE.defaultBlockState());
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "single source with custom seal must return SEALED; got " + r);
        helper.assertBlockPresent(Blocks.STONE, waterPos);
        helper.succeed();
    }

    /**
     * Center parameter of the level/center overload. A water source at
     * {@code (7, 1, 5)} lies outside the mob-centered scan but within one
     * block of a custom center at {@code (6, 2, 5)}; only the custom-center
     * call finds it.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void customCenterFindsSourceOutsideMobScan(GameTestHelper helper) {
        // Build a wider floor than the default so a source can sit at
        // distance 2 from the mob.
        for (int x = 3; x <= 8; x++) {
            // Same floor as buildStoneFloor, widened one column east to x=8. The stone around the
            // water at x=7 stays continuous.
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        BlockPos waterPos = new BlockPos(7, 1, 5);
        helper.setBlock(waterPos, Blocks.WATER);
        Zombie zombie = spawnZombieAtCenter(helper);

        // First call: mob-centered scan should NOT see the water at distance 2.
        SealAdjacentLiquidPrimitive.Result rMobCentered = SealAdjacentLiquidPrimitive.tryStep(zombie);
        // With the mob at (5, 2, 5), the water at (7, 1, 5) is two blocks away on x. A
        // NO_LIQUID_FOUND here pins the default scan reach to one block. If that reach grows, the
        // first assertion fails rather than the second.
        helper.assertTrue(rMobCentered == SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND,
                "mob-centered scan must MISS the distance-2 source; got " + rMobCentered);
        // Water still there.
        helper.assertBlockPresent(Blocks.WATER, waterPos);

        // Second call: custom-center scan at (6, 2, 5) should reach the water.
        ServerLevel sl = helper.getLevel();
        // The custom centre is still given in template coordinates and converted here. The water
        // at (7, 1, 5) is then one block east and one block down from it.
        BlockPos absoluteCustomCenter = helper.absolutePos(new BlockPos(6, 2, 5));
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                sl, absoluteCustomCenter, zombie, 8,
                SourcePlugPrimitive.defaultSealState(), false);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "custom-center scan must SEAL the distance-2 source; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, waterPos);
        helper.succeed();
    }

    /**
     * Flowing water at {@code (6, 1, 5)} with {@code sealFlowing=true}.
     * Expects SEALED; flowing cell replaced with cobblestone.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealFlowingTrueSealsFlowingWater(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos flowingPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        BlockState flowingWater =
                Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1);
        helper.getLevel().setBlock(helper.absolutePos(flowingPos), flowingWater, 2);
        Zombie zombie = spawnZombieAtCenter(helper);

        ServerLevel sl = helper.getLevel();
        // This centre is the mob's own cell in absolute form. The only difference from the
        // one-argument overload is therefore sealFlowing=true.
        BlockPos absoluteCenter = helper.absolutePos(new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                sl, absoluteCenter, zombie, 8,
                SourcePlugPrimitive.defaultSealState(), true);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "sealFlowing=true with flowing cell must return SEALED; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, flowingPos);
        helper.succeed();
    }

    /**
     * Waterlogged seagrass at {@code (6, 1, 5)} with {@code sealFlowing=true}.
     * Expects NO_LIQUID_FOUND; the host block must not be replaced.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealFlowingTrueWaterloggedHostPreserved(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos seagrassPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(seagrassPos, Blocks.SEAGRASS);
        Zombie zombie = spawnZombieAtCenter(helper);

        ServerLevel sl = helper.getLevel();
        // Same setup as waterloggedHostPreserved, but with sealFlowing=true. Even with flowing
        // cells eligible, a non-fluid host block with water in it must not be replaced.
        BlockPos absoluteCenter = helper.absolutePos(new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                sl, absoluteCenter, zombie, 8,
                SourcePlugPrimitive.defaultSealState(), true);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND,
                "sealFlowing=true with waterlogged host (no real fluid) must return "
                        + "NO_LIQUID_FOUND (host preserved); got " + r);
        // Seagrass must NOT be replaced by cobble.
        helper.assertBlockPresent(Blocks.SEAGRASS, seagrassPos);
        helper.succeed();
    }

    /**
     * Mixed source + flowing scan with {@code sealFlowing=false}: a water
     * source at {@code (4, 1, 5)} and a flowing cell at {@code (6, 1, 5)}.
     * Expects SEALED; the source is sealed and the flowing cell survives.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealFlowingFalseRegressionMixedSourceAndFlowing(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos sourcePos = new BlockPos(CENTER_X - 1, 1, CENTER_Z);
        BlockPos flowingPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(sourcePos, Blocks.WATER);
        BlockState flowingWater =
                Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1);
        // The source and the flowing cell sit on opposite sides of the mob, so both are in the
        // same scan. With sealFlowing=false, only the source may be converted.
        helper.getLevel().setBlock(helper.absolutePos(flowingPos), flowingWater, 2);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(zombie);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "mixed source+flowing with sealFlowing=false must return SEALED (source sealed); got " + r);
        // Source replaced with cobble; flowing cell unchanged.
        helper.assertBlockPresent(Blocks.COBBLESTONE, sourcePos);
        helper.assertBlockPresent(Blocks.WATER, flowingPos);
        helper.succeed();
    }

    /**
     * Cross-dimension sanity gate: passing the Nether level while the mob is
     * in the test level must return {@code GATE_FAILED} without touching the
     * world.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void crossDimSanityReturnsGateFailed(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos waterPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(waterPos, Blocks.WATER);
        Zombie zombie = spawnZombieAtCenter(helper);

        // getLevel can return null when the dimension is not loaded. The assertion throws before
        // tryStep is reached, so a missing Nether is reported as a setup failure, not as a
        // GATE_FAILED mismatch.
        ServerLevel netherLevel = helper.getLevel().getServer().getLevel(Level.NETHER);
        helper.assertTrue(netherLevel != null,
                "test setup: nether ServerLevel must be available; got null");

        BlockPos absoluteCenter = helper.absolutePos(new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        // Only the level differs from the working overload here. The centre is still the overworld
        // position, so GATE_FAILED must come from the mob and level being in different dimensions.
        // The water check below proves nothing was written into either world.
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                netherLevel, absoluteCenter, zombie, 8,
                SourcePlugPrimitive.defaultSealState(), false);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.GATE_FAILED,
                "cross-dim mismatch (mob in overworld, level=nether) must return GATE_FAILED; got " + r);
        // The water block is unchanged.
        helper.assertBlockPresent(Blocks.WATER, waterPos);
        helper.succeed();
    }

    /**
     * {@code sealFlowing=true} with a flowing lava cell. Expects SEALED with
     * cobblestone, symmetric with {@link #sealFlowingTrueSealsFlowingWater}.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealFlowingTrueLavaCellSealedWithCobble(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos flowingLavaPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        BlockState flowingLava =
                Blocks.LAVA.defaultBlockState()
                        .setValue(LiquidBlock.LEVEL, 1);
        helper.getLevel().setBlock(helper.absolutePos(flowingLavaPos), flowingLava, 2);
        Zombie zombie = spawnZombieAtCenter(helper);

        ServerLevel sl = helper.getLevel();
        BlockPos absoluteCenter = helper.absolutePos(new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                sl, absoluteCenter, zombie, 8,
                SourcePlugPrimitive.defaultSealState(), true);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "sealFlowing=true with flowing lava cell must return SEALED; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, flowingLavaPos);
        helper.succeed();
    }

    /**
     * {@code sealFlowing=true} with a protection predicate covering the only
     * flowing cell. When every fluid candidate is rejected by the predicate,
     * the primitive returns {@code PROTECTED}.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealFlowingTrueProtectedCellReturnsProtected(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos flowingLavaPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        BlockState flowingLava =
                Blocks.LAVA.defaultBlockState()
                        .setValue(LiquidBlock.LEVEL, 1);
        // A flowing lava cell is used so that it is a candidate only because of sealFlowing=true.
        // Protecting it then leaves every candidate rejected.
        helper.getLevel().setBlock(helper.absolutePos(flowingLavaPos), flowingLava, 2);
        Zombie zombie = spawnZombieAtCenter(helper);

        // The predicate receives absolute world positions, so the protected cell must be converted
        // here. A relative BlockPos would never be equal to any scanned position, and the test
        // would get SEALED instead of PROTECTED.
        final BlockPos protectedAbs = helper.absolutePos(flowingLavaPos);
        BiPredicate<Level, BlockPos> protectsFlowingCell =
                (lvl, pos) -> pos.equals(protectedAbs);

        // zombie.blockPosition() is already absolute, so it needs no absolutePos call. With no AI
        // the mob stays at the centre cell, which keeps this call equivalent to the mob-centred
        // scan.
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(), zombie.blockPosition(), zombie, 8,
                SourcePlugPrimitive.defaultSealState(), true, protectsFlowingCell);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.PROTECTED,
                "sealFlowing=true with sole flowing cell protected must return PROTECTED "
                        + "(all-fluid-protected scan); got " + r);
        // The lava cell is left intact.
        helper.assertBlockPresent(Blocks.LAVA, flowingLavaPos);
        helper.succeed();
    }

    // ---- protection predicate tests -----------------------------------------

    /**
     * {@code sealFlowing=false} scan of 3 sources where the predicate
     * protects all of them. Expects PROTECTED and no source sealed.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealAllProtectedReturnsProtected(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos[] sources = {
            new BlockPos(CENTER_X - 1, 1, CENTER_Z),
            new BlockPos(CENTER_X + 1, 1, CENTER_Z),
            new BlockPos(CENTER_X, 1, CENTER_Z + 1)
        };
        for (BlockPos src : sources) {
            helper.setBlock(src, Blocks.WATER);
        }
        Zombie zombie = spawnZombieAtCenter(helper);

        // Predicate returns true for ALL candidates regardless of input.
        BiPredicate<Level, BlockPos> alwaysProtected = (lvl, pos) -> true;
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(), zombie.blockPosition(), zombie, 8,
                SourcePlugPrimitive.defaultSealState(), false, alwaysProtected);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.PROTECTED,
                "all-fluid-protected scan must return PROTECTED; got " + r);
        // No cobble placed — all sources intact.
        for (BlockPos src : sources) {
            helper.assertBlockPresent(Blocks.WATER, src);
        }
        helper.succeed();
    }

    /**
     * {@code sealFlowing=false} scan of 3 sources where the predicate
     * protects only 1. Expects SEALED_PARTIAL with the 2 unprotected sources
     * sealed and the protected one intact.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealMixedProtectionReturnsSealedPartial(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos protectedSrc = new BlockPos(CENTER_X - 1, 1, CENTER_Z);
        BlockPos open1 = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        BlockPos open2 = new BlockPos(CENTER_X, 1, CENTER_Z + 1);
        helper.setBlock(protectedSrc, Blocks.WATER);
        helper.setBlock(open1, Blocks.WATER);
        helper.setBlock(open2, Blocks.WATER);
        Zombie zombie = spawnZombieAtCenter(helper);

        final BlockPos protectedAbs = helper.absolutePos(protectedSrc);
        // Only the western source is protected, and the other two stay sealable. One seal blocked
        // by protection while others succeed is what separates SEALED_PARTIAL from SEALED.
        BiPredicate<Level, BlockPos> protectsOnlyOne =
                (lvl, pos) -> pos.equals(protectedAbs);
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(), zombie.blockPosition(), zombie, 8,
                SourcePlugPrimitive.defaultSealState(), false, protectsOnlyOne);
        // Mixed scan (1 protected + 2 sealable) → SEALED_PARTIAL.
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED_PARTIAL,
                "mixed scan (some protected, some sealable) must return SEALED_PARTIAL "
                        + "(distinguished from SEALED); got " + r);
        // Protected source intact; the other 2 sealed.
        helper.assertBlockPresent(Blocks.WATER, protectedSrc);
        helper.assertBlockPresent(Blocks.COBBLESTONE, open1);
        helper.assertBlockPresent(Blocks.COBBLESTONE, open2);
        helper.succeed();
    }

    /**
     * A null protection predicate protects nothing; a single source yields
     * SEALED.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealNullProtectionAllowedHappyPath(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos waterPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(waterPos, Blocks.WATER);
        Zombie zombie = spawnZombieAtCenter(helper);

        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(), zombie.blockPosition(), zombie, 8,
                SourcePlugPrimitive.defaultSealState(), false, null);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "null protection must allow SEALED happy-path; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, waterPos);
        helper.succeed();
    }

    /**
     * A protected waterlogged host (seagrass) is never a seal candidate, so
     * the PROTECTED result must not fire on it. With no other fluid present,
     * the scan must return NO_LIQUID_FOUND, not PROTECTED.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void protectedWaterloggedHostReturnsNoLiquidFound(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos seagrassPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(seagrassPos, Blocks.SEAGRASS);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Predicate matches the waterlogged host, which is never a candidate,
        // so it must NOT trigger PROTECTED.
        final BlockPos protectedAbs = helper.absolutePos(seagrassPos);
        // sealFlowing=true is used so that the host is the only possible target even under the
        // widest eligibility.
        BiPredicate<Level, BlockPos> protectsHost =
                (lvl, pos) -> pos.equals(protectedAbs);
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(), zombie.blockPosition(), zombie, 8,
                SourcePlugPrimitive.defaultSealState(), true, protectsHost);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND,
                "a protected waterlogged host (never seal-eligible) must return NO_LIQUID_FOUND,"
                        + " not PROTECTED; got " + r);
        // Seagrass untouched — no cobble replacement.
        helper.assertBlockPresent(Blocks.SEAGRASS, seagrassPos);
        helper.succeed();
    }

    /**
     * A protected flowing cell under {@code sealFlowing=false} is not
     * seal-eligible. With no sealable source present, the scan must return
     * NO_LIQUID_FOUND even though the predicate protected a fluid block.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void protectedFlowingSealFlowingFalseReturnsNoLiquidFound(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos flowingPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        BlockState flowingWater =
                Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 1);
        helper.getLevel().setBlock(helper.absolutePos(flowingPos), flowingWater, 2);
        Zombie zombie = spawnZombieAtCenter(helper);

        final BlockPos protectedAbs = helper.absolutePos(flowingPos);
        // The flowing cell is protected but was never eligible under sealFlowing=false. Protection
        // only counts toward PROTECTED for cells that would otherwise be sealed.
        BiPredicate<Level, BlockPos> protectsFlowing =
                (lvl, pos) -> pos.equals(protectedAbs);
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(), zombie.blockPosition(), zombie, 8,
                SourcePlugPrimitive.defaultSealState(), false, protectsFlowing);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND,
                "a protected flowing cell under sealFlowing=false (not seal-eligible) must return"
                        + " NO_LIQUID_FOUND, not PROTECTED; got " + r);
        helper.assertBlockPresent(Blocks.WATER, flowingPos);
        helper.succeed();
    }

    /**
     * Counterpart to {@link #protectedWaterloggedHostReturnsNoLiquidFound}:
     * one unprotected source is sealed while a protected waterlogged host is
     * present. The host is not seal-eligible, so the result is SEALED, not
     * SEALED_PARTIAL.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void sealedSourceWithProtectedHostReturnsSealedNotPartial(GameTestHelper helper) {
        buildStoneFloor(helper);
        BlockPos sourcePos = new BlockPos(CENTER_X - 1, 1, CENTER_Z);
        BlockPos seagrassPos = new BlockPos(CENTER_X + 1, 1, CENTER_Z);
        helper.setBlock(sourcePos, Blocks.WATER);
        helper.setBlock(seagrassPos, Blocks.SEAGRASS);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Predicate matches ONLY the host block, which is never a seal
        // candidate. The source is unprotected and gets sealed.
        final BlockPos protectedHostAbs = helper.absolutePos(seagrassPos);
        // Protecting a cell that is not a candidate must not turn a full seal into SEALED_PARTIAL.
        BiPredicate<Level, BlockPos> protectsHost =
                (lvl, pos) -> pos.equals(protectedHostAbs);
        SealAdjacentLiquidPrimitive.Result r = SealAdjacentLiquidPrimitive.tryStep(
                helper.getLevel(), zombie.blockPosition(), zombie, 8,
                SourcePlugPrimitive.defaultSealState(), false, protectsHost);
        helper.assertTrue(r == SealAdjacentLiquidPrimitive.Result.SEALED,
                "an unprotected source sealed beside a protected (non-eligible) waterlogged host"
                        + " must return SEALED, not SEALED_PARTIAL; got " + r);
        helper.assertBlockPresent(Blocks.COBBLESTONE, sourcePos);
        helper.assertBlockPresent(Blocks.SEAGRASS, seagrassPos);
        helper.succeed();
    }

    // ---- helpers ------------------------------------------------------------

    private static void buildStoneFloor(GameTestHelper helper) {
        // Covers x and z from 3 to 7, two cells either side of the centre (5, 5). Every cell at
        // y=1 within the default one-block scan is stone unless a test overrides it.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
    }

    private static Zombie spawnZombieAtCenter(GameTestHelper helper) {
        // spawnWithNoFreeWill gives the mob no AI, so it cannot move before tryStep reads its
        // position.
        return helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z));
    }
}
