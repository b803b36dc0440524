package com.elsatia.gametest;

import com.elsatia.block.ClimbScaffoldBlock;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.DigUpStep;

import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Dig-up regression suite for {@link DigUpStep#tryStep}.
 *
 * <ul>
 *   <li>Dig mechanics: stone DUG, {@link FreedomBlocks#CLIMB_SCAFFOLD}
 *       fill, hazardous-target BLOCKED for bedrock / obsidian /
 *       block-entity.
 *   <li>Hardness gate: deepslate-iron-ore (4.5) BLOCKED by the default
 *       3.0 ceiling; accepted by the custom 4.5f ceiling overload;
 *       bedrock/obsidian still BLOCKED under the custom ceilings.
 *   <li>Falling-block overhead gate: sand above the ceiling →
 *       FALLING_BLOCK_OVERHEAD; stone above the ceiling → DUG proceeds.
 *   <li>Protection refusal: PROTECTED leaves the target in place and
 *       co-places no cobble. The predicate gates both the ceiling and
 *       the feet probes; a predicate returning false still allows DUG.
 *   <li>Mob ascent: feet one cell higher after DUG.
 *   <li>Cap: 2 DUGs then the 3rd call returns CAP_REACHED;
 *       maxHeight=0 returns CAP_REACHED immediately.
 *   <li>Liquid hazard: water above the ceiling cell, lava beside the
 *       ceiling cell, and water out of probe range.
 *   <li>Counter preservation across LIQUID_HAZARD interrupts.
 * </ul>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class DigUpStepTest {

    /**
     * Holds only static test methods and is never instantiated.
     */
    private DigUpStepTest() {}

    /** Mob spawns at (CENTER_X, MOB_FEET_Y, CENTER_Z); the dig target sits at (CENTER_X, TARGET_Y, CENTER_Z). */
    private static final int CENTER_X = 5;
    private static final int CENTER_Z = 5;
    private static final int MOB_FEET_Y = 2;
    /**
     * The zombie is two cells tall. With feet at Y = 2 its head occupies Y = 3, and the dig target
     * at Y = 4 is the first cell above its head.
     */
    private static final int TARGET_Y = 4;

    // ---------------------------------------------------------------------
    // 1. dig stone → DUG + cobblestone fill + ascent
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpBreaksStoneCeilingAndAscends(GameTestHelper helper) {
        // The ascent counter is held by DigUpStep, keyed by mob UUID, and outlives a single test.
        // Every test resets it first, so counts start at 0.
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);

        // Relative spawn position. A mob spawned without free will does not wander, so its
        // position between calls depends only on DigUpStep.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // A maxHeight of 16 sits far above any count reached here, so the cap never affects this
        // result.
        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.DUG,
                "stone target above head must return DUG (hardness 1.5 < ceiling 3.0); got " + r);
        helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
                b -> b != Blocks.STONE, "target stone block must be destroyed");
        // The vacated feet cell is filled with cobblestone, the default fill. The mob is lifted
        // onto it.
        helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // Mob must end up at TARGET_Y - 1, one cell above its pre-dig feet.
        BlockPos absExpected = helper.absolutePos(new BlockPos(CENTER_X, TARGET_Y - 1, CENTER_Z));
        // blockPosition() is in world coordinates. The expected cell is converted with
        // absolutePos, while the assertBlock calls take template-relative positions.
        helper.assertTrue(zombie.blockPosition().equals(absExpected),
                "mob feet must be at Y=" + (TARGET_Y - 1) + " after ascent; got " + zombie.blockPosition());

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 2. custom fill block
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpFillBlockPlacesClimbScaffold(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // Same 3.0 ceiling as the default. The fill state replaces cobblestone, and a null
        // predicate means no protection probe, so the dig proceeds.
        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16, 3.0f,
                ClimbScaffoldBlock.placementState(), null);
        helper.assertTrue(r == DigUpStep.Result.DUG,
                "stone target above head must return DUG with a custom fill; got " + r);
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 3. cap reached after 2 ascents
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpCapReached(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);
        // Add a second stone layer directly above the first ceiling so the mob can dig twice.
        helper.setBlock(new BlockPos(CENTER_X, TARGET_Y + 1, CENTER_Z), Blocks.STONE);
        // Fills the ring at TARGET_Y + 1, so the second target has solid cardinal neighbours just
        // as the first one did.
        for (int x = CENTER_X - 1; x <= CENTER_X + 1; x++) {
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                if (x != CENTER_X || z != CENTER_Z) {
                    helper.setBlock(new BlockPos(x, TARGET_Y + 1, z), Blocks.STONE);
                }
            }
        }

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        int maxHeight = 2;
        // 2-arg form uses the default 3.0 hardness ceiling (stone ~1.5).
        DigUpStep.Result r1 = DigUpStep.tryStep(zombie, maxHeight);
        helper.assertTrue(r1 == DigUpStep.Result.DUG,
                "call #1 must return DUG (count=0 < maxHeight); got " + r1);
        DigUpStep.Result r2 = DigUpStep.tryStep(zombie, maxHeight);
        helper.assertTrue(r2 == DigUpStep.Result.DUG,
                "call #2 must return DUG (count=1 < maxHeight); got " + r2);
        // The cell at TARGET_Y + 2 is air, which on its own gives BLOCKED (see the air-ceiling
        // test). Getting CAP_REACHED here therefore also shows that the cap is checked before the
        // ceiling is inspected.
        DigUpStep.Result r3 = DigUpStep.tryStep(zombie, maxHeight);
        helper.assertTrue(r3 == DigUpStep.Result.CAP_REACHED,
                "call #3 must return CAP_REACHED (count=2 == maxHeight); got " + r3);

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 4. bedrock → BLOCKED
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpBlockedByBedrock(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        // Bedrock under the default ceiling. The custom-ceiling test below shows that raising the
        // ceiling still does not let it through.
        buildEnclosedColumn(helper, Blocks.BEDROCK);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.BLOCKED,
                "bedrock target must return BLOCKED; got " + r);
        helper.assertBlockPresent(Blocks.BEDROCK, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 5. obsidian → BLOCKED (hardness 50.0 above the default 3.0 ceiling)
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpBlockedByObsidian(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.OBSIDIAN);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.BLOCKED,
                "obsidian target must return BLOCKED (hardness 50 > ceiling); got " + r);
        helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 6. chest → BLOCKED (block-entity guard)
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpBlockedByBlockEntity(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        // Chest hardness (2.5) is under the 3.0 ceiling. BLOCKED here therefore comes from the
        // block-entity check, not the hardness gate.
        buildEnclosedColumn(helper, Blocks.CHEST);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.BLOCKED,
                "chest target must return BLOCKED (block-entity guard); got " + r);
        helper.assertBlockPresent(Blocks.CHEST, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 7. liquid hazard: water DIRECTLY above target ceiling
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpLiquidHazardWaterAbove(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);
        // Place a water source ABOVE the ceiling at (CENTER_X, TARGET_Y + 1, CENTER_Z).
        helper.setBlock(new BlockPos(CENTER_X, TARGET_Y + 1, CENTER_Z), Blocks.WATER);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.LIQUID_HAZARD,
                "water source above target must return LIQUID_HAZARD; got " + r);
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        // Mob must NOT have moved.
        BlockPos absOriginal = helper.absolutePos(new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));
        // LIQUID_HAZARD leaves both the world and the mob unchanged.
        helper.assertTrue(zombie.blockPosition().equals(absOriginal),
                "mob must not have moved; expected " + absOriginal + " got " + zombie.blockPosition());

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 8. liquid hazard: lava in CARDINAL face of the ceiling cell
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpLiquidHazardLavaAdjacent(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);
        // Place lava in the NORTH face of the ceiling cell at (CENTER_X, TARGET_Y, CENTER_Z - 1).
        helper.setBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z - 1), Blocks.LAVA);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.LIQUID_HAZARD,
                "lava north of target must return LIQUID_HAZARD; got " + r);
        // The stone target stays when lava sits on a cardinal face of the ceiling cell, not only
        // when liquid is directly above it.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 9. water two cells above the target is out of probe range → DUG
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpLiquidOutOfRangeStillDigs(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);
        // Enclose two more layers above the ceiling with stone so only the water cell differs.
        for (int x = CENTER_X - 1; x <= CENTER_X + 1; x++) {
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                if (x != CENTER_X || z != CENTER_Z) {
                    helper.setBlock(new BlockPos(x, TARGET_Y + 1, z), Blocks.STONE);
                    helper.setBlock(new BlockPos(x, TARGET_Y + 2, z), Blocks.STONE);
                }
            }
        }
        // The cell between the target and the water is stone, and so is the ring around both upper
        // layers. The only thing that differs from the plain column is one water cell two above
        // the target. Tests 7 and 8 cover the neighbours that are in range: directly above and the
        // cardinal faces.
        helper.setBlock(new BlockPos(CENTER_X, TARGET_Y + 1, CENTER_Z), Blocks.STONE);
        // Place water at TARGET_Y + 2 (= two cells above the dig target) — should NOT block.
        helper.setBlock(new BlockPos(CENTER_X, TARGET_Y + 2, CENTER_Z), Blocks.WATER);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.DUG,
                "water 2 cells above target is outside scan radius; expected DUG, got " + r);
        helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
                b -> b != Blocks.STONE, "target must be destroyed (water out of probe range)");

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 10. boundary: maxHeight=0 → immediate CAP_REACHED
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpCapReachedAtZero(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // A zero cap refuses before any block is touched, even though the stone ceiling would
        // otherwise be dug.
        DigUpStep.Result r = DigUpStep.tryStep(zombie, 0);
        helper.assertTrue(r == DigUpStep.Result.CAP_REACHED,
                "maxHeight=0 must return CAP_REACHED immediately; got " + r);
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));
        // The feet cell must still be air. Comparing against cobblestone catches the default fill
        // having been placed before the cap check.
        helper.assertBlock(new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z), b -> b != Blocks.COBBLESTONE,
                "no cobble may be co-placed on a cap-zero call");

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 11. boundary: air ceiling → BLOCKED
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpBlockedByAirCeiling(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        // Build a hollow column (AIR at TARGET_Y) — nothing to dig.
        buildEnclosedColumn(helper, Blocks.AIR);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.BLOCKED,
                "air ceiling must return BLOCKED; got " + r);
        // A failed gate leaves the count at 0. Only a completed dig counts toward maxHeight.
        helper.assertTrue(DigUpStep.ascentCountForTesting(zombie.getUUID()) == 0,
                "BLOCKED must not increment the ascent counter");
        helper.assertBlock(new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z), b -> b != Blocks.COBBLESTONE,
                "no cobble may be placed when ceiling gate fails");

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 12. counter preservation across LIQUID_HAZARD
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpTrackerPreservedAcrossLiquidHazard(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);
        // Build a SECOND stone ceiling at TARGET_Y + 1 so the mob can dig twice.
        for (int x = CENTER_X - 1; x <= CENTER_X + 1; x++) {
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                if (x != CENTER_X || z != CENTER_Z) {
                    helper.setBlock(new BlockPos(x, TARGET_Y + 1, z), Blocks.STONE);
                }
            }
        }
        // Also place a stone at TARGET_Y + 1 in the CENTER as the second dig target.
        helper.setBlock(new BlockPos(CENTER_X, TARGET_Y + 1, CENTER_Z), Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // First call: DUG. counter → 1.
        DigUpStep.Result r1 = DigUpStep.tryStep(zombie, 5);
        helper.assertTrue(r1 == DigUpStep.Result.DUG,
                "dig 1 must succeed; got " + r1);
        helper.assertTrue(DigUpStep.ascentCountForTesting(zombie.getUUID()) == 1,
                "count must be 1 after first ascent");

        // Plant water in the NORTH face of the new ceiling cell at TARGET_Y + 1.
        final int newCeilingY = TARGET_Y + 1;
        BlockPos newCeilingNorthRel = new BlockPos(CENTER_X, newCeilingY, CENTER_Z - 1);
        // This overwrites one stone of the ring built above. The probed cell's other neighbours
        // stay solid, so only the liquid can cause the refusal.
        helper.setBlock(newCeilingNorthRel, Blocks.WATER);

        // Second call: LIQUID_HAZARD; counter UNCHANGED at 1.
        DigUpStep.Result r2 = DigUpStep.tryStep(zombie, 5);
        helper.assertTrue(r2 == DigUpStep.Result.LIQUID_HAZARD,
                "liquid adjacent to new ceiling must return LIQUID_HAZARD; got " + r2);
        helper.assertTrue(DigUpStep.ascentCountForTesting(zombie.getUUID()) == 1,
                "LIQUID_HAZARD must preserve counter at 1");

        // Seal the water with stone; third call: DUG; counter → 2 (proves LIQUID_HAZARD did NOT zero it).
        helper.setBlock(newCeilingNorthRel, Blocks.STONE);
        // The LIQUID_HAZARD call left the TARGET_Y + 1 stone in place, so this call digs that same
        // cell. The count going from 1 to 2 shows the counter tallies successful digs, not calls.
        DigUpStep.Result r3 = DigUpStep.tryStep(zombie, 5);
        helper.assertTrue(r3 == DigUpStep.Result.DUG,
                "dig after seal must succeed; got " + r3);
        helper.assertTrue(DigUpStep.ascentCountForTesting(zombie.getUUID()) == 2,
                "count must be 2 after seal-and-resume");

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 13. hardness gate: the default 3.0 ceiling BLOCKS
    //     deepslate iron ore (h=4.5).
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpHardnessCeilingDefaultRejectsDeepslateIronOre(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        // Put deepslate iron ore (h=4.5) at the ceiling position.
        // The default 3.0 ceiling must reject this.
        buildEnclosedColumn(helper, Blocks.DEEPSLATE_IRON_ORE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // 2-arg form (default ceiling 3.0) must return BLOCKED.
        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        // Deepslate iron ore at 4.5 is above the default 3.0, so the two-argument form refuses it.
        // The next test accepts the same block through the ceiling argument.
        helper.assertTrue(r == DigUpStep.Result.BLOCKED,
                "2-arg tryStep must reject deepslate iron ore (4.5 > default 3.0); got " + r);
        helper.assertBlockPresent(Blocks.DEEPSLATE_IRON_ORE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 14. hardness gate: a 4.5f custom ceiling accepts
    //     deepslate iron ore (h=4.5 ≤ ceiling 4.5).
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpHardnessCeilingCustomAcceptsDeepslateIronOre(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.DEEPSLATE_IRON_ORE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // 3-arg form with 4.5f ceiling must DUG (h=4.5 == ceiling 4.5 → ≤ gate).
        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16, 4.5f);
        // The gate is inclusive: hardness exactly equal to the ceiling (4.5 == 4.5) is accepted.
        helper.assertTrue(r == DigUpStep.Result.DUG,
                "3-arg tryStep with 4.5f ceiling must accept deepslate iron ore; got " + r);
        helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
                b -> b != Blocks.DEEPSLATE_IRON_ORE, "deepslate iron ore must be destroyed under 4.5f ceiling");

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 15. hardness gate: custom ceilings STILL reject obsidian (h=50)
    //     under 4.5f and bedrock (h=-1) under 100f.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpHardnessCeilingCustomStillRejectsObsidianAndBedrock(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        // Case A — obsidian (hardness 50) under the 4.5f ceiling → BLOCKED.
        BlockPos targetRel = new BlockPos(CENTER_X, TARGET_Y, CENTER_Z);
        buildEnclosedColumn(helper, Blocks.OBSIDIAN);

        // The spawn cell sits inside the column that was just built, so case B reuses this zombie
        // after swapping only the target block.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r1 = DigUpStep.tryStep(zombie, 16, 4.5f);
        helper.assertTrue(r1 == DigUpStep.Result.BLOCKED,
                "obsidian (50) must still BLOCKED under 4.5f ceiling; got " + r1);
        helper.assertBlockPresent(Blocks.OBSIDIAN, targetRel);

        // Case B — bedrock (destroySpeed = -1) under a 100f ceiling → BLOCKED.
        // Replace the obsidian with bedrock and re-issue under a 100f ceiling.
        helper.setBlock(targetRel, Blocks.BEDROCK);
        // Reset so that case B is judged on the bedrock alone. The zombie and its UUID carry over
        // from case A, and any count it left is dropped.
        DigUpStep.clearTrackersForTesting();
        // Bedrock's destroy speed is -1. That is below every positive ceiling, so a plain
        // "hardness ≤ ceiling" test would accept it. BLOCKED under 100f shows that unbreakable
        // blocks are refused apart from the numeric ceiling.
        DigUpStep.Result r2 = DigUpStep.tryStep(zombie, 16, 100.0f);
        helper.assertTrue(r2 == DigUpStep.Result.BLOCKED,
                "bedrock (-1) must still BLOCKED under 100.0f ceiling; got " + r2);
        helper.assertBlockPresent(Blocks.BEDROCK, targetRel);

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 16. falling-block gate, positive case: sand directly above the
    //     ceiling → FALLING_BLOCK_OVERHEAD; the ceiling stays, the sand
    //     stays in place and the counter is untouched.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpRefusesWhenSandSitsAboveCeiling(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);
        // Layout above the mob:
        //   (CX, TY, CZ)     = STONE ← dig target
        //   (CX, TY + 1, CZ) = SAND  ← falling block above the ceiling
        //   (CX, TY + 2, CZ) = STONE ← cap above the sand
        BlockPos aboveCeilingRel = new BlockPos(CENTER_X, TARGET_Y + 1, CENTER_Z);
        helper.setBlock(aboveCeilingRel, Blocks.SAND);
        // Caps the column above the sand, so nothing but the sand cell itself sets the overhead
        // case apart.
        helper.setBlock(new BlockPos(CENTER_X, TARGET_Y + 2, CENTER_Z), Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.FALLING_BLOCK_OVERHEAD,
                "sand at ceiling.above() must return FALLING_BLOCK_OVERHEAD; got " + r);
        // The target stays because the refusal comes before the dig.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));
        // The sand rests on the stone target and stays put only while that target exists. The gate
        // has to fire before any block changes, otherwise the sand would drop into the mob's
        // column.
        helper.assertBlockPresent(Blocks.SAND, aboveCeilingRel);
        helper.assertTrue(DigUpStep.ascentCountForTesting(zombie.getUUID()) == 0,
                "FALLING_BLOCK_OVERHEAD must NOT increment tracker; got "
                        + DigUpStep.ascentCountForTesting(zombie.getUUID()));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // 17. falling-block gate, negative case: stone directly above the
    //     ceiling is not a falling block → DUG proceeds. Verifies the
    //     falling-block check is not over-eager.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpProceedsWhenStoneSitsAboveCeiling(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        // Like test 16 except the cell above the ceiling is STONE this time.
        buildEnclosedColumn(helper, Blocks.STONE);
        BlockPos aboveCeilingRel = new BlockPos(CENTER_X, TARGET_Y + 1, CENTER_Z);
        helper.setBlock(aboveCeilingRel, Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.DUG,
                "stone at ceiling.above() must NOT trip FallingBlock gate; got " + r);
        helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
                b -> b != Blocks.STONE, "ceiling stone must be destroyed (non-FallingBlock overhead)");

        helper.succeed();
    }

    /**
     * 18. Waterlogged-host preservation: seagrass at the mob's feet
     * (Y=MOB_FEET_Y) must return {@link DigUpStep.Result#BLOCKED} and
     * leave both the seagrass and the ceiling in place.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpWaterloggedHostAtFeetPreserved(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);

        // Plant SEAGRASS at the mob's feet.
        BlockPos feetRel = new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z);
        // The feet cell is where the fill block would go. With seagrass in it the whole step must
        // be refused, and the ceiling above must stay intact as well.
        helper.setBlock(feetRel, Blocks.SEAGRASS);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16);
        helper.assertTrue(r == DigUpStep.Result.BLOCKED,
                "waterlogged seagrass at feet must return BLOCKED "
                        + "(waterlogged-host carve-out); got " + r);
        helper.assertBlockPresent(Blocks.SEAGRASS, feetRel);
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // PROTECTED refusal. The protection predicate gates both the ceiling
    // and feet probes; a refusal leaves the target in place and
    // co-places no cobble.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpRefusedByProtection(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE); // target = STONE @ (CX, TARGET_Y, CZ), co-place @ AIR @ (CX, MOB_FEET_Y, CZ)

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // Always-protect predicate: returns true for every probe.
        BiPredicate<Level, BlockPos> alwaysProtected = (lvl, pos) -> true;

        // 4-arg form with the predicate non-null.
        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16,
                3.0f, alwaysProtected);

        helper.assertTrue(r == DigUpStep.Result.PROTECTED,
                "non-null protection returning true must return PROTECTED; got " + r);

        // No partial mutation: target preserved, no cobble co-placed.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));
        // The feet cell must stay air when protection refuses. Cobblestone there would mean the
        // fill was placed before the refusal.
        helper.assertBlock(new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z),
                b -> b != Blocks.COBBLESTONE, "feet must not be co-placed when PROTECTED fires");

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Ceiling-only protection probe.
    // ---------------------------------------------------------------------
    //
    // {@code digUpRefusedByProtection} uses {@code alwaysProtected} — a
    // predicate returning {@code true} for EVERY call. That test proves
    // SOME probe returns PROTECTED, but does NOT distinguish the ceiling
    // probe from the feet probe. This test builds a predicate that returns
    // true ONLY at the dig-target absolute position so the two are
    // observably distinct.
    // ---------------------------------------------------------------------
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpProtectedAtCeilingOnly(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // Ceiling absolute position == (CX, TARGET_Y, CZ). The predicate
        // fires ONLY at that exact pos — the feet (CX, MOB_FEET_Y, CZ)
        // do NOT match.
        BlockPos ceilingAbs = helper.absolutePos(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));
        // The predicate is handed world positions, so the match is made against absolutePos, not
        // against the template-relative coordinates.
        BiPredicate<Level, BlockPos> protectCeilingOnly = (lvl, pos) -> pos.equals(ceilingAbs);

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16,
                3.0f, protectCeilingOnly);

        // Proves the ceiling probe is enforced: without it the predicate
        // would never fire and the dig would go ahead.
        helper.assertTrue(r == DigUpStep.Result.PROTECTED,
                "ceiling-only protection must return PROTECTED (proves ceiling probed); got " + r);

        // With the ceiling protected, the target stone is untouched.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Feet-only protection probe.
    // ---------------------------------------------------------------------
    //
    // Mirror of the ceiling-only test from the feet side. Together with
    // {@code digUpProtectedAtCeilingOnly} this proves BOTH probes fire.
    // ---------------------------------------------------------------------
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpProtectedAtFeetOnly(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // Feet absolute position == (CX, MOB_FEET_Y, CZ). The
        // ceiling position does NOT match, so only the feet probe
        // can trip the predicate.
        BlockPos feetAbs = helper.absolutePos(new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));
        // Same as the ceiling-only case: compare against the absolute feet position, because
        // relative coordinates would never match.
        BiPredicate<Level, BlockPos> protectFeetOnly = (lvl, pos) -> pos.equals(feetAbs);

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16,
                3.0f, protectFeetOnly);

        // The ceiling probe passes (predicate returns false), so a
        // PROTECTED result shows the feet probe was actually called.
        // Without the feet check this would return DUG.
        helper.assertTrue(r == DigUpStep.Result.PROTECTED,
                "feet-only protection must return PROTECTED (proves feet probed too); got " + r);

        // The target is still stone, so the feet refusal happened before the ceiling was broken. A
        // refusal leaves no half-done dig.
        helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Happy-path smoke: a non-null predicate that always returns false
    // lets the DUG path complete normally — no false-positive PROTECTED
    // refusals on a clean column.
    // ---------------------------------------------------------------------
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void digUpAllowedByProtectionFalse(GameTestHelper helper) {
        DigUpStep.clearTrackersForTesting();
        buildEnclosedColumn(helper, Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        // A non-null predicate that never matches must behave like no predicate at all.
        BiPredicate<Level, BlockPos> neverProtected = (lvl, pos) -> false;

        DigUpStep.Result r = DigUpStep.tryStep(zombie, 16,
                3.0f, neverProtected);

        helper.assertTrue(r == DigUpStep.Result.DUG,
                "protection returning false must allow DUG happy-path; got " + r);
        helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
                b -> b != Blocks.STONE, "target ceiling stone must be destroyed");
        // Fill placement still happens when a predicate is supplied and passes.
        helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Helper: build the 3x3 column around the center. Floor at Y=1 (stone).
    // Walls at X=CENTER_X±1 / Z=CENTER_Z±1 (stone, AIR feet cell at Y=2..3).
    // Ceiling at Y=TARGET_Y (= 4), with target block at (CX, TARGET_Y, CZ) and the rest stone.
    // ---------------------------------------------------------------------

    private static void buildEnclosedColumn(GameTestHelper helper, Block targetBlock) {
        // Floor at Y=1 (3x3 around center).
        for (int x = CENTER_X - 1; x <= CENTER_X + 1; x++) {
            // The floor is a 3x3 stone slab at Y = 1, directly under the feet cell at MOB_FEET_Y.
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Walls Y=2..3 (open center at Y=2..3 for the mob).
        for (int y = MOB_FEET_Y; y <= TARGET_Y - 1; y++) {
            for (int x = CENTER_X - 1; x <= CENTER_X + 1; x++) {
                for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                    // The walls run from MOB_FEET_Y to TARGET_Y - 1, which is two rows for the
                    // two-cell-tall zombie. The centre is cleared so the mob fits with its head
                    // just under the target.
                    if (x == CENTER_X && z == CENTER_Z) {
                        // Open the middle column for the mob's feet.
                        helper.setBlock(new BlockPos(x, y, z), Blocks.AIR);
                    } else {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
        // Ceiling at Y=TARGET_Y with the target block at the center.
        for (int x = CENTER_X - 1; x <= CENTER_X + 1; x++) {
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                BlockPos rel = new BlockPos(x, TARGET_Y, z);
                if (x == CENTER_X && z == CENTER_Z) {
                    // targetBlock may be AIR, which gives an open ceiling. Cells above TARGET_Y
                    // are left as the template provides them unless a test sets them.
                    helper.setBlock(rel, targetBlock);
                } else {
                    helper.setBlock(rel, Blocks.STONE);
                }
            }
        }
    }
}
