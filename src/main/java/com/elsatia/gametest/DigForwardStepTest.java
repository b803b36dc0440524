package com.elsatia.gametest;

import com.elsatia.primitive.DigForwardStep;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for {@link DigForwardStep}.
 *
 * <p>The scenarios cover every {@link DigForwardStep.Result} branch
 * (STEPPED, BLOCKED, LIQUID_HAZARD, CAP_REACHED, PROTECTED), the 3-arg
 * {@code tryStep} overload with a custom hardness ceiling, and the 4-arg
 * overload with a protection predicate that is matched against the
 * forward-feet, forward-head and forward-floor cells.</p>
 *
 * <p>Geometry: an {@code empty_11x10x11} template. The mob spawns at
 * {@code (4, 2, 5)} facing EAST. The forward-feet cell is
 * {@code (5, 2, 5)}, the forward-head cell is {@code (5, 3, 5)} and the
 * forward-floor cell is {@code (5, 1, 5)}. The tunnel has a stone floor at
 * {@code y=1} and stone side walls at {@code z=4} and {@code z=6}.
 * {@link DigForwardStep#tryStep} is called directly, so no AI tick is
 * needed.</p>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class DigForwardStepTest {

    /** Mob spawn x. */
    private static final int MOB_X = 4;
    /** Z of the tunnel centre line. */
    private static final int CENTER_Z = 5;
    /** Mob-feet y level (floor at y=1). */
    private static final int MOB_Y = 2;
    /** Forward x = MOB_X + 1 (mob faces EAST). */
    private static final int FWD_X = MOB_X + 1;

    /**
     * This class only holds static test methods and is never instantiated.
     */
    private DigForwardStepTest() {}

    /** Yaw for facing east (south = 0, east = 270). */
    private static final float EAST_YAW = Direction.EAST.toYRot();

    // =====================================================================
    // (1) stepForwardThroughStoneWall — STEPPED, forward-feet (y+0) and
    //     forward-head (y+1) both mined.
    // =====================================================================

    /**
     * Stone walls ahead of the mob are below the default hardness ceiling
     * ({@code 3.0}). Both forward-feet and forward-head are destroyed, the
     * floor stays, and the mob moves one block east.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepForwardThroughStoneWall(GameTestHelper helper) {
        // Resets the step counters DigForwardStep keeps between calls. The cap test shows counts
        // build up across calls, so leftovers from an earlier test could otherwise push this one
        // toward CAP_REACHED.
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        // The mob is spawned after the blocks are placed, so it starts in the finished tunnel.
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.STEPPED,
                "stone wall ahead must return STEPPED (hardness 1.5 < ceiling 3.0); got " + r);
        // The check only requires that the stone is gone, without fixing what replaces it.
        helper.assertBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), block -> block != Blocks.STONE,
                "forward-feet stone must be destroyed");
        helper.assertBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), block -> block != Blocks.STONE,
                "forward-head stone must be destroyed");
        // Only the feet and head cells are mined, so the stone floor under the forward cell must
        // survive.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z));

        // blockPosition() is in world coordinates, while test positions are relative to the
        // structure, so the expected cell is converted first.
        BlockPos absExpected = helper.absolutePos(new BlockPos(FWD_X, MOB_Y, CENTER_Z));
        helper.assertTrue(zombie.blockPosition().equals(absExpected),
                "mob feet must be at X=" + FWD_X + " after step; got " + zombie.blockPosition());

        helper.succeed();
    }

    // =====================================================================
    // (2) stepOverGapWithCobblePlacement — bridge the gap in the floor.
    // =====================================================================

    /**
     * Forward-feet, forward-head and forward-floor are all air:
     * {@link DigForwardStep} places {@link Blocks#COBBLESTONE} at the
     * forward-floor cell ({@code y-1}) and the mob ends up standing on it.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepOverGapWithCobblePlacement(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        // The template is already empty; these cells are set explicitly so the test states the
        // full condition it relies on.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.AIR);
        // Remove the forward floor so there is a gap to bridge.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z), Blocks.AIR);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.STEPPED,
                "clear path with air floor must return STEPPED; got " + r);
        // The cobble is placed at the forward-floor cell, y-1, which gives the mob something to
        // stand on.
        helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z));
        BlockPos absExpected = helper.absolutePos(new BlockPos(FWD_X, MOB_Y, CENTER_Z));
        helper.assertTrue(zombie.blockPosition().equals(absExpected),
                "mob must land on cobble at X=" + FWD_X + "; got " + zombie.blockPosition());

        helper.succeed();
    }

    // =====================================================================
    // (3) stepThroughClearCorridor — STEPPED with no breaks, no bridging.
    // =====================================================================

    /**
     * Both forward-feet and forward-head are clear and forward-floor is
     * solid: {@link DigForwardStep#tryStep} returns {@code STEPPED}, the
     * floor stays intact and the mob advances one block.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepThroughClearCorridor(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.AIR);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.STEPPED,
                "clear corridor must return STEPPED with no breaks; got " + r);
        // Floor intact.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z));
        // Mob advanced.
        BlockPos absExpected = helper.absolutePos(new BlockPos(FWD_X, MOB_Y, CENTER_Z));
        helper.assertTrue(zombie.blockPosition().equals(absExpected),
                "mob must walk through clear cell to X=" + FWD_X + "; got " + zombie.blockPosition());

        helper.succeed();
    }

    // =====================================================================
    // (4) stepBlockedByObsidian — hardness ceiling rejects obsidian.
    // =====================================================================

    /**
     * Obsidian at forward-feet is above the default hardness ceiling: the
     * 2-arg {@code tryStep} returns {@link DigForwardStep.Result#BLOCKED},
     * the obsidian stays and the mob does not move.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepBlockedByObsidian(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.OBSIDIAN);
        // Head stone has hardness 1.5, within the ceiling, so only the obsidian at the feet can
        // cause BLOCKED.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.BLOCKED,
                "obsidian forward-feet must return BLOCKED; got " + r);
        helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(FWD_X, MOB_Y, CENTER_Z));
        // The start cell is converted to world coordinates to compare with blockPosition().
        BlockPos absStart = helper.absolutePos(new BlockPos(MOB_X, MOB_Y, CENTER_Z));
        helper.assertTrue(zombie.blockPosition().equals(absStart),
                "mob must not move when BLOCKED; got " + zombie.blockPosition());

        helper.succeed();
    }

    // =====================================================================
    // (5) stepBlockedByBedrockHead — bedrock at y+1 (forward-head).
    // =====================================================================

    /**
     * Bedrock at the forward-head cell ({@code y+1}) returns BLOCKED,
     * proving the head cell is probed and not just the feet. The stone at
     * forward-feet is left in place.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepBlockedByBedrockHead(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.BEDROCK);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        // The stone at the feet is below the ceiling, so the bedrock at the head is the only cause
        // of BLOCKED.
        helper.assertTrue(r == DigForwardStep.Result.BLOCKED,
                "bedrock forward-head must return BLOCKED; got " + r);
        helper.assertBlockPresent(Blocks.BEDROCK, new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z));
        // Forward-feet stone not mined.
        helper.assertBlockPresent(Blocks.STONE,   new BlockPos(FWD_X, MOB_Y,     CENTER_Z));

        helper.succeed();
    }

    // =====================================================================
    // (6) stepBlockedByBlockEntity — block entity at forward-feet.
    // =====================================================================

    /**
     * A block entity (chest) at the forward-feet cell ({@code y+0}) returns
     * BLOCKED and the chest stays in place.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepBlockedByBlockEntity(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        // Chest hardness of 2.5 is below the 3.0 ceiling and the head is air, so BLOCKED must come
        // from the chest being a block entity.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.CHEST);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.AIR);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.BLOCKED,
                "BE forward-feet (chest) must return BLOCKED; got " + r);
        helper.assertBlockPresent(Blocks.CHEST, new BlockPos(FWD_X, MOB_Y, CENTER_Z));

        helper.succeed();
    }

    // =====================================================================
    // (7) liquidHazardWaterInCellAhead — fluid in the forward cell itself.
    // =====================================================================

    /**
     * Water at the forward-feet cell ({@code y+0}) returns
     * {@link DigForwardStep.Result#LIQUID_HAZARD} and the water stays.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void liquidHazardWaterInCellAhead(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.WATER);
        // The head stone can be mined, so the water is the only cause of LIQUID_HAZARD.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.LIQUID_HAZARD,
                "water at forward-feet must return LIQUID_HAZARD; got " + r);
        helper.assertBlockPresent(Blocks.WATER, new BlockPos(FWD_X, MOB_Y, CENTER_Z));

        helper.succeed();
    }

    // =====================================================================
    // (8) liquidHazardLavaInLateralWall — fluid adjacent to the forward cell.
    // =====================================================================

    /**
     * Stone walls in front of the mob plus lava at the cell south of
     * forward-feet ({@code (FWD_X, MOB_Y, CENTER_Z + 1)}) returns
     * {@link DigForwardStep.Result#LIQUID_HAZARD} without mutating the
     * stone.
     *
     * <p>{@code buildBaseTunnel} places stone walls at {@code z=4} and
     * {@code z=6}; the lava replaces one wall cell next to the forward
     * cell.</p>
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void liquidHazardLavaInLateralWall(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z),     Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z),     Blocks.STONE);
        // This overwrites the z=6 wall stone beside the forward-feet cell that buildBaseTunnel
        // placed.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z + 1), Blocks.LAVA);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.LIQUID_HAZARD,
                "lava in lateral wall must return LIQUID_HAZARD; got " + r);
        // The forward stone remaining shows the lateral hazard check runs before anything is
        // mined.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y,     CENTER_Z));
        helper.assertBlockPresent(Blocks.LAVA,  new BlockPos(FWD_X, MOB_Y,     CENTER_Z + 1));

        helper.succeed();
    }

    // =====================================================================
    // (9) liquidHazardWaterInFloorBelow — fluid in the forward floor.
    // =====================================================================

    /**
     * Air in the forward corridor plus water at the forward-floor cell
     * returns {@link DigForwardStep.Result#LIQUID_HAZARD}; no cobble is
     * placed over the water.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void liquidHazardWaterInFloorBelow(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.AIR);
        // With air ahead, an air floor here would be bridged with cobble, as the gap test shows.
        // Water instead must stop the step and leave the water in place.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z), Blocks.WATER);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.LIQUID_HAZARD,
                "water at forward-floor must return LIQUID_HAZARD; got " + r);
        helper.assertBlockPresent(Blocks.WATER, new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z));

        helper.succeed();
    }

    // =====================================================================
    // (10) liquidHazardLavaInFloorBelow — same as (9) but with lava.
    // =====================================================================

    /**
     * Lava in the forward floor — same as (9) but with
     * {@code Blocks.LAVA}.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void liquidHazardLavaInFloorBelow(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.AIR);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z), Blocks.LAVA);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.LIQUID_HAZARD,
                "lava at forward-floor must return LIQUID_HAZARD; got " + r);
        helper.assertBlockPresent(Blocks.LAVA, new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z));

        helper.succeed();
    }

    // =====================================================================
    // (11) stepCapReached — 3-call cycle exercises CAP_REACHED on 3rd call.
    // =====================================================================

    /**
     * Three sequential {@link DigForwardStep#tryStep} calls with
     * {@code maxDistance == 2}: the first two return {@code STEPPED}; the
     * third returns {@link DigForwardStep.Result#CAP_REACHED}.
     *
     * <p>Geometry: two stone walls at x in [FWD_X, FWD_X + 1], so each of
     * the first two calls has a wall to mine.</p>
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepCapReached(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        // Two walls in front of the mob — the mob advances exactly two
        // blocks across the first two STEPPED calls, then the cap kicks in.
        for (int dx = 0; dx <= 1; dx++) {
            int x = FWD_X + dx;
            helper.setBlock(new BlockPos(x, MOB_Y,     CENTER_Z), Blocks.STONE);
            helper.setBlock(new BlockPos(x, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        }
        Zombie zombie = spawnFacingEast(helper);
        // A cap of 2 allows exactly two steps, since the count runs 0 then 1 before the third call
        // sees 2.
        int maxDist = 2;

        DigForwardStep.Result r1 = DigForwardStep.tryStep(zombie, maxDist);
        helper.assertTrue(r1 == DigForwardStep.Result.STEPPED,
                "call #1 must return STEPPED (count=0 < maxDist); got " + r1);

        DigForwardStep.Result r2 = DigForwardStep.tryStep(zombie, maxDist);
        helper.assertTrue(r2 == DigForwardStep.Result.STEPPED,
                "call #2 must return STEPPED (count=1 < maxDist); got " + r2);

        // After two steps the mob stands at x=6. The cell ahead at x=7 is open air over the stone
        // floor, so without the counter this call would return STEPPED. CAP_REACHED can therefore
        // only come from the step count reaching maxDist.
        DigForwardStep.Result r3 = DigForwardStep.tryStep(zombie, maxDist);
        helper.assertTrue(r3 == DigForwardStep.Result.CAP_REACHED,
                "call #3 must return CAP_REACHED (count=2 == maxDist); got " + r3);

        helper.succeed();
    }

    // =====================================================================
    // (12) stepForwardHardnessCeilingDefaultRejectsDeepslateIronOre — the
    //      2-arg call keeps the default ceiling.
    // =====================================================================

    /**
     * The 2-arg {@code tryStep(mob, max)} uses the default hardness
     * ceiling ({@code 3.0}) and rejects {@link Blocks#DEEPSLATE_IRON_ORE}
     * ({@code 4.5}) with {@link DigForwardStep.Result#BLOCKED}; the ore is
     * left in place.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepForwardHardnessCeilingDefaultRejectsDeepslateIronOre(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.DEEPSLATE_IRON_ORE);
        // Head stone is within the default ceiling, leaving the ore's 4.5 as the only cause of
        // BLOCKED.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16);

        helper.assertTrue(r == DigForwardStep.Result.BLOCKED,
                "2-arg tryStep must reject deepslate iron ore (4.5 > default 3.0); got " + r);
        helper.assertBlockPresent(Blocks.DEEPSLATE_IRON_ORE, new BlockPos(FWD_X, MOB_Y, CENTER_Z));

        helper.succeed();
    }

    // =====================================================================
    // (13) stepForwardHardnessCeilingCustomAcceptsDeepslateIronOre — the
    //      3-arg call widens the ceiling.
    // =====================================================================

    /**
     * 3-arg <b>tryStep(mob, max, 4.5f)</b> with deepslate iron ore at
     * forward-feet and cobbled deepslate at forward-head returns STEPPED;
     * both blocks are destroyed and the mob advances.
     *
     * <p>Counterpart of {@link #stepForwardHardnessCeilingDefaultRejectsDeepslateIronOre},
     * where the same ore is rejected under the default ceiling.</p>
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepForwardHardnessCeilingCustomAcceptsDeepslateIronOre(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        // Deepslate iron ore at the feet and cobbled deepslate at the
        // head — both within the 4.5f ceiling.
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.DEEPSLATE_IRON_ORE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.COBBLED_DEEPSLATE);
        Zombie zombie = spawnFacingEast(helper);

        // The 4.5F ceiling equals the ore's hardness of 4.5, so STEPPED here also fixes that a
        // hardness equal to the ceiling is accepted.
        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16, 4.5F);

        helper.assertTrue(r == DigForwardStep.Result.STEPPED,
                "3-arg tryStep with 4.5f ceiling must accept deepslate iron ore "
                        + "+ cobbled deepslate; got " + r);
        helper.assertBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z),
                block -> block != Blocks.DEEPSLATE_IRON_ORE,
                "forward-feet deepslate iron ore must be destroyed under 4.5f ceiling");
        helper.assertBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z),
                block -> block != Blocks.COBBLED_DEEPSLATE,
                "forward-head cobbled deepslate must be destroyed under 4.5f ceiling");
        // Mob advanced one block east.
        BlockPos absExpected = helper.absolutePos(new BlockPos(FWD_X, MOB_Y, CENTER_Z));
        helper.assertTrue(zombie.blockPosition().equals(absExpected),
                "mob feet must be at X=" + FWD_X + " after carve step; got " + zombie.blockPosition());

        helper.succeed();
    }

    // =====================================================================
    // (14) stepForwardHardnessCeilingCustomStillRejectsObsidianAndBedrock —
    //      a raised ceiling still leaves obsidian and bedrock in place.
    // =====================================================================

    /**
     * 3-arg <b>tryStep(mob, max, 100.0f)</b> over obsidian at forward-feet
     * returns BLOCKED and leaves the obsidian. Swapping forward-feet to
     * {@link Blocks#BEDROCK} and calling again with the same ceiling also
     * returns BLOCKED and leaves the bedrock.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stepForwardHardnessCeilingCustomStillRejectsObsidianAndBedrock(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();
        // The position is relative and reused, so the second half of the test probes the same
        // forward-feet cell.
        BlockPos feetRel = new BlockPos(FWD_X, MOB_Y, CENTER_Z);

        buildBaseTunnel(helper);
        // Head stone is within any ceiling used here, so the feet block decides the result.
        helper.setBlock(feetRel, Blocks.OBSIDIAN);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        // Obsidian at forward-feet: BLOCKED, no mutation.
        DigForwardStep.Result r1 = DigForwardStep.tryStep(zombie, 16, 100.0F);
        helper.assertTrue(r1 == DigForwardStep.Result.BLOCKED,
                "obsidian (50) at forward-feet must BLOCKED under 4.5f ceiling; got " + r1);
        helper.assertBlockPresent(Blocks.OBSIDIAN, feetRel);

        // Swap forward-feet to bedrock. The mob has not moved, so the same
        // forward cell is probed again.
        helper.setBlock(feetRel, Blocks.BEDROCK);
        // Re-spawning the mob is not needed — tryStep probes live
        // world state on every call.
        DigForwardStep.clearTrackersForTesting();
        // Obsidian's hardness of 50 is under this 100.0F ceiling, and bedrock's is -1, which a
        // plain hardness comparison would also pass. BLOCKED for both shows these blocks are
        // refused by a rule other than the ceiling.
        DigForwardStep.Result r2 = DigForwardStep.tryStep(zombie, 16, 100.0F);
        helper.assertTrue(r2 == DigForwardStep.Result.BLOCKED,
                "bedrock (-1) at forward-feet must BLOCKED under 100.0f ceiling; got " + r2);
        helper.assertBlockPresent(Blocks.BEDROCK, feetRel);

        helper.succeed();
    }

    // =====================================================================
    // (15..19) 4-arg overload with a protection predicate.
    // =====================================================================

    /**
     * A protection predicate that always returns {@code true} over the
     * stone walls yields {@link DigForwardStep.Result#PROTECTED} with no
     * block mutation.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digForwardRefusedByProtection(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        BiPredicate<Level, BlockPos> alwaysProtected = (lvl, pos) -> true;
        // Passing 3.0F keeps the default ceiling, so the predicate is the only difference from the
        // 2-arg happy path.
        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16, 3.0F, alwaysProtected);

        helper.assertTrue(r == DigForwardStep.Result.PROTECTED,
                "non-null protection returning true must return PROTECTED; got " + r);
        // No break — same block state as setBlock placed.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y,     CENTER_Z));
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z));

        helper.succeed();
    }

    /**
     * Protection matching only the forward-feet cell returns
     * {@link DigForwardStep.Result#PROTECTED}, proving that cell is probed.
     *
     * <p>{@code helper.absolutePos} converts the relative test position to
     * the absolute position that the predicate receives.</p>
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digForwardProtectedAtForwardFeetOnly(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        BlockPos forwardFeetAbs = helper.absolutePos(
                new BlockPos(FWD_X, MOB_Y, CENTER_Z));
        // The predicate is given absolute world positions, so it compares against the absolute
        // form of the relative cell.
        BiPredicate<Level, BlockPos> protectForwardFeetOnly = (lvl, pos) -> pos.equals(forwardFeetAbs);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16, 3.0F, protectForwardFeetOnly);

        helper.assertTrue(r == DigForwardStep.Result.PROTECTED,
                "forwardFeet-only protection must return PROTECTED (proves probed); got " + r);
        // The feet stone stays because a PROTECTED result breaks nothing.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y, CENTER_Z));

        helper.succeed();
    }

    /**
     * Protection matching only the forward-head cell returns
     * {@link DigForwardStep.Result#PROTECTED}, proving that cell is probed.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digForwardProtectedAtForwardHeadOnly(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        BlockPos forwardHeadAbs = helper.absolutePos(
                new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z));
        BiPredicate<Level, BlockPos> protectForwardHeadOnly = (lvl, pos) -> pos.equals(forwardHeadAbs);

        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16, 3.0F, protectForwardHeadOnly);

        helper.assertTrue(r == DigForwardStep.Result.PROTECTED,
                "forwardHead-only protection must return PROTECTED (proves probed); got " + r);
        // The head stone stays because a PROTECTED result breaks nothing.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z));

        helper.succeed();
    }

    /**
     * Protection matching only the forward-floor cell returns
     * {@link DigForwardStep.Result#PROTECTED}, proving that cell is probed;
     * feet, head and floor all stay stone.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digForwardProtectedAtForwardFloorOnly(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        BlockPos forwardFloorAbs = helper.absolutePos(
                new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z));
        BiPredicate<Level, BlockPos> protectForwardFloorOnly = (lvl, pos) -> pos.equals(forwardFloorAbs);

        // The floor is solid stone and needs no bridging, yet protection on it alone still returns
        // PROTECTED. This shows the floor cell is checked even when nothing would be placed there.
        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16, 3.0F, protectForwardFloorOnly);

        helper.assertTrue(r == DigForwardStep.Result.PROTECTED,
                "forwardFloor-only protection must return PROTECTED (proves probed); got " + r);
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y,     CENTER_Z));
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z));
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(FWD_X, MOB_Y - 1, CENTER_Z));

        helper.succeed();
    }

    /**
     * A protection predicate returning {@code false} allows the normal
     * STEPPED run. Guards against a non-null predicate forcing PROTECTED
     * regardless of its return value.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digForwardAllowedByProtectionFalse(GameTestHelper helper) {
        DigForwardStep.clearTrackersForTesting();

        buildBaseTunnel(helper);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z), Blocks.STONE);
        helper.setBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z), Blocks.STONE);
        Zombie zombie = spawnFacingEast(helper);

        // This uses the same walls and ceiling as the always-true case, so a STEPPED result here
        // isolates the predicate's return value as the deciding input.
        BiPredicate<Level, BlockPos> neverProtected = (lvl, pos) -> false;
        DigForwardStep.Result r = DigForwardStep.tryStep(zombie, 16, 3.0F, neverProtected);

        helper.assertTrue(r == DigForwardStep.Result.STEPPED,
                "protection returning false must allow STEPPED happy-path; got " + r);
        // Both walls gone confirms the predicate returning false was asked and did not block
        // mining.
        helper.assertBlock(new BlockPos(FWD_X, MOB_Y,     CENTER_Z),
                block -> block != Blocks.STONE, "forward-feet stone must be destroyed");
        helper.assertBlock(new BlockPos(FWD_X, MOB_Y + 1, CENTER_Z),
                block -> block != Blocks.STONE, "forward-head stone must be destroyed");

        helper.succeed();
    }

    // =====================================================================
    // Helpers — geometry + spawn.
    // =====================================================================

    /**
     * Builds the tunnel shared by all tests: a stone floor at {@code y=1}
     * and stone side walls at {@code z=4} and {@code z=6}, so each test
     * only adds the blocks of the condition under test.
     */
    private static void buildBaseTunnel(GameTestHelper helper) {
        // Floor for x ∈ [2, 7], z ∈ [4, 6], y=1 — 6x3 stone slab.
        for (int x = 2; x <= 7; x++) {
            // This covers z=4 to 6 and x=2 to 7. The mob starts at x=4 and reaches at most x=6 in
            // these tests, so every forward floor cell lies inside the slab.
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Walls at z=4 and z=6, two blocks high.
        for (int x = 2; x <= 7; x++) {
            // Walls cover feet height (y=2) and head height (y=3), the two cells the mob occupies.
            for (int y = 2; y <= 3; y++) {
                // Leave the wall cells beside the mob's feet open.
                if (x != MOB_X || y != MOB_Y) {
                    // At x=5 these wall cells sit beside the forward cells; the lateral-lava test
                    // overwrites the z=6 one.
                    helper.setBlock(new BlockPos(x, y, 4), Blocks.STONE);
                    helper.setBlock(new BlockPos(x, y, 6), Blocks.STONE);
                }
            }
        }
    }

    /**
     * Spawns a {@link Zombie} without AI at {@code (MOB_X, MOB_Y, CENTER_Z)}
     * with body, head and yaw rotations all facing EAST.
     */
    private static Zombie spawnFacingEast(GameTestHelper helper) {
        // spawnWithNoFreeWill spawns the mob without AI, so nothing moves or turns it between
        // spawning and tryStep.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(MOB_X, MOB_Y, CENTER_Z));
        // All three yaws are set so the mob faces EAST whichever rotation is read for its facing.
        zombie.setYRot(EAST_YAW);
        zombie.setYHeadRot(EAST_YAW);
        zombie.setYBodyRot(EAST_YAW);
        return zombie;
    }
}
