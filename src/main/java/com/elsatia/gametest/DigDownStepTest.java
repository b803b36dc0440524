package com.elsatia.gametest;

import com.elsatia.primitive.DigDownStep;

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
 * In-game tests for {@link DigDownStep}.
 *
 * <p>{@link DigDownStep#tryStep} is a static helper. We construct
 * real mobs via {@link GameTestHelper#spawnWithNoFreeWill} and call the
 * helper directly — no AI tick is required. This keeps the tests
 * deterministic and isolated from the goal selector.
 *
 * <p>The cap test checks that the cap is reached after {@code maxDepth}
 * consecutive dig events returned {@code DUG}.
 *
 * <p>The block-breaking tests verify that a {@code DUG} result actually
 * removes the target block.
 *
 * <p>The bedrock and obsidian negative tests expect {@code BLOCKED}
 * and verify that the target survived unchanged.
 *
 * <p>The block-entity guard test uses a vanilla {@link Blocks#CHEST}
 * as the target.
 *
 * <p>Empty template {@code empty_11x10x11} is reused; each test
 * clears the static tracker via
 * {@link DigDownStep#clearTrackersForTesting()} as its first action so
 * accumulated dig counts from prior tests don't bleed in.
 *
 * <p>Test column layout (rel coordinates; template is 11x10x11):
 * <pre>
 *   y=1  floor (stone) at x in [4..6], z in [4..6]
 *   y=2  target at (5,2,5), stone around it
 *   y=3  air at (5,3,5) — mob feet, stone around it
 *   y=4  air at (5,4,5) — head room, stone around it
 * </pre>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(value = false)
public final class DigDownStepTest {

	// Test column geometry (rel coords). Mob spawns inside the air
	// pocket at (5,3,5) and digs the target at (5,2,5) below.
	private static final int CENTER_X = 5;
	private static final int CENTER_Z = 5;
	private static final int MOB_FEET_Y = 3;
	/**
	 * Target sits one block below the mob's feet at y=2; the floor is at TARGET_Y - 1 = 1.
	 */
	private static final int TARGET_Y = MOB_FEET_Y - 1;

	/**
	 * Holds only static GameTest methods; never instantiated.
	 */
	private DigDownStepTest() { }

	// ---------- helpers ----------

	/**
	 * Builds a 3x3 stone column: a floor at {@code y=1}, the
	 * {@code targetBlock} at {@code (5, 2, 5)} surrounded by stone, and
	 * air at {@code (5, 3, 5)} (mob feet) and {@code (5, 4, 5)} (head
	 * clearance), each surrounded by stone. Open above {@code y=4}.
	 *
	 * <p>Sets air explicitly instead of relying on template defaults.
	 */
	private static void buildEnclosedColumn(GameTestHelper helper, Block targetBlock) {
		// Floor 3x3 of stone below the target layer.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				// The floor gives the target a solid block below it. Tests that put something
				// under the target (lava) overwrite this layer after the column is built.
				helper.setBlock(new BlockPos(CENTER_X + dx, TARGET_Y - 1, CENTER_Z + dz), Blocks.STONE);
			}
		}
		// Target layer: target in the center, stone around it.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				BlockPos rel = new BlockPos(CENTER_X + dx, TARGET_Y, CENTER_Z + dz);
				if (dx == 0 && dz == 0) {
					// Every target type (stone, ore, bedrock, chest, air) goes in this single
					// center cell. The eight stone neighbours keep the 3x3 liquid scan free of
					// hazards unless a test adds one.
					helper.setBlock(rel, targetBlock);
				} else {
					helper.setBlock(rel, Blocks.STONE);
				}
			}
		}
		// Mob feet and head layers: air in the center, stone walls around it.
		for (int y = MOB_FEET_Y; y <= MOB_FEET_Y + 1; y++) {
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dz == 0) {
						// The feet and head cells are set to air explicitly, so spawning and the
						// dig never depend on what the template left there.
						helper.setBlock(new BlockPos(CENTER_X + dx, y, CENTER_Z + dz), Blocks.AIR);
					} else {
						helper.setBlock(new BlockPos(CENTER_X + dx, y, CENTER_Z + dz), Blocks.STONE);
					}
				}
			}
		}
	}

	// ---------- tests ----------

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownBreaksStoneTarget(GameTestHelper helper) {
		// The tracker is static and shared by every test in the holder, so it is cleared before
		// anything else. Otherwise counts left by earlier tests could turn DUG into CAP_REACHED.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);

		// The mob has no AI, so the only dig comes from the direct tryStep call below, and the
		// result does not depend on goal-selector timing.
		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.DUG,
				"stone target must return DUG (hardness 1.5 < ceiling 3.0); got " + r);
		// Checks "not stone" rather than "air", so the test does not depend on what the break
		// leaves behind, only on the stone being gone.
		helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
				(block) -> block != Blocks.STONE,
				"target stone block must be destroyed");

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownCapReached(GameTestHelper helper) {
		// Verifies the cap is reached after maxDepth consecutive
		// successful digs: drive the mob through maxDepth digs in the
		// same column, then assert the next call returns CAP_REACHED.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// A small cap keeps the loop short: calls 1 and 2 must dig, call 3 must cap.
		int maxDepth = 2;
		BlockPos targetRel = new BlockPos(CENTER_X, TARGET_Y, CENTER_Z);

		// First maxDepth calls must each return DUG and break the
		// target. To support repeat digs at the same column we re-place
		// the target stone after every dig — this isolates the
		// dig-counter behavior from column geometry changes.
		for (int i = 1; i <= maxDepth; i++) {
			// All calls run inside this one test function with no tick in between, so the mob
			// stays at y=3 and each call targets the same (5,2,5) cell that was just refilled.
			DigDownStep.Result r = DigDownStep.tryStep(zombie, maxDepth);
			helper.assertTrue(r == DigDownStep.Result.DUG,
					"expected DUG on call #" + i + " (count=" + (i - 1) + " < maxDepth); got " + r);
			// Re-place stone so the next call has a fresh target.
			helper.setBlock(targetRel, Blocks.STONE);
		}

		// Now count == maxDepth → cap reached.
		DigDownStep.Result capCall = DigDownStep.tryStep(zombie, maxDepth);
		// With maxDepth = 2 this is the third call; CAP_REACHED is expected once the count equals
		// maxDepth. The message text hard-codes "#3", so it must change along with maxDepth.
		helper.assertTrue(capCall == DigDownStep.Result.CAP_REACHED,
				"expected CAP_REACHED on call #3; got " + capCall);

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownBlockedByBedrock(GameTestHelper helper) {
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.BEDROCK);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.BLOCKED,
				"bedrock target must return BLOCKED; got " + r);
		helper.assertBlockPresent(Blocks.BEDROCK, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownBlockedByObsidian(GameTestHelper helper) {
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.OBSIDIAN);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// Default 2-arg tryStep applies the default hardness ceiling;
		// obsidian hardness is 50.0f, well above it.
		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.BLOCKED,
				"obsidian target must return BLOCKED (hardness 50 > ceiling); got " + r);
		helper.assertBlockPresent(Blocks.OBSIDIAN, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownBlockedByBlockEntity(GameTestHelper helper) {
		// Place a vanilla Chest as target. Chest hardness is 2.5f,
		// below the 3.0f ceiling, so the block-entity guard is the
		// one expected to refuse the dig.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.CHEST);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// Chest hardness 2.5 is under the default 3.0 ceiling, so BLOCKED here can only come from
		// the block-entity check, not the hardness check.
		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.BLOCKED,
				"chest target must return BLOCKED (block-entity guard); got " + r);
		helper.assertBlockPresent(Blocks.CHEST, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownLiquidHazardWaterAdjacent(GameTestHelper helper) {
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);
		// Place a water source one block horizontally from the target
		// (east side) to trigger the 3x3 horizontal scan.
		helper.setBlock(new BlockPos(CENTER_X + 1, TARGET_Y, CENTER_Z), Blocks.WATER);

		// The water replaced the east stone at (6,2,5), so it sits inside the 3x3 target layer
		// that the hazard scan covers.
		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.LIQUID_HAZARD,
				"water source east of target must return LIQUID_HAZARD; got " + r);
		helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownLiquidHazardLavaBelow(GameTestHelper helper) {
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);
		// Place lava at y=TARGET_Y-1 (the block below the target).
		helper.setBlock(new BlockPos(CENTER_X, TARGET_Y - 1, CENTER_Z), Blocks.LAVA);

		// Lava now takes the place of the floor stone at (5,1,5), directly under the target.
		// Breaking the target would open onto it.
		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.LIQUID_HAZARD,
				"lava below target must return LIQUID_HAZARD; got " + r);
		helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownLiquidOutOfRangeStillDigs(GameTestHelper helper) {
		// Place water TWO blocks east of the target — outside the
		// 1-block horizontal scan radius. Helper must still return
		// DUG (liquid 2 cells away is not an immediate spill hazard).
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);
		// x = 7 lies outside the stone ring (x 4..6) and outside the 1-block scan around the
		// target. This is the out-of-range counterpart to the east-wall water test.
		helper.setBlock(new BlockPos(CENTER_X + 2, TARGET_Y, CENTER_Z), Blocks.WATER);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.DUG,
				"water 2 cells from target is outside 1-block scan radius; expected DUG, got " + r);
		helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
				(block) -> block != Blocks.STONE,
				"target must be destroyed (water out of probe range)");

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownCapReachedAtZero(GameTestHelper helper) {
		// maxDepth=0 caps on the very first call: the counter starts
		// at zero, so CAP_REACHED is expected immediately.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// maxDepth 0 with a fresh counter (0 >= 0) must cap before any block is touched; the stone
		// check below confirms nothing was broken.
		DigDownStep.Result r = DigDownStep.tryStep(zombie, 0);
		helper.assertTrue(r == DigDownStep.Result.CAP_REACHED,
				"maxDepth=0 must return CAP_REACHED immediately; got " + r);
		// Target must be unchanged.
		helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownBlockedByAirTarget(GameTestHelper helper) {
		// Place AIR at the target position. Air is below the hardness
		// ceiling, has no block entity and isn't liquid, yet digging it
		// would be a no-op. The helper must report BLOCKED and must not
		// count it against the dig cap.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.AIR);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.BLOCKED,
				"air target must return BLOCKED; got " + r);
		// The counter is keyed by the mob's UUID. An air target must leave it at 0, so no-op digs
		// never use up the cap.
		helper.assertTrue(DigDownStep.digCountForTesting(zombie.getUUID()) == 0,
				"BLOCKED must not increment the dig counter");

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownTrackerPreservedAcrossLiquidHazard(GameTestHelper helper) {
		// LIQUID_HAZARD must leave the per-mob dig counter untouched.
		// Sequence:
		//   call 1: clean dig (count 0 → 1)
		//   re-place target stone
		//   place WATER one block east of the target, at the same y,
		//   inside the 3x3 horizontal scan
		//   call 2: LIQUID_HAZARD + counter stays at 1 (NOT incremented
		//   AND NOT reset)
		//   seal the water with stone
		//   call 3: DUG + counter increments to 2
		// This catches an implementation that increments the counter
		// before the hazard check.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);

		BlockPos targetRel = new BlockPos(CENTER_X, TARGET_Y, CENTER_Z);
		BlockPos eastWallRel = new BlockPos(CENTER_X + 1, TARGET_Y, CENTER_Z);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// Call 1: clean dig. Counter should advance from 0 to 1.
		DigDownStep.Result r1 = DigDownStep.tryStep(zombie, 5);
		helper.assertTrue(r1 == DigDownStep.Result.DUG, "dig 1 must succeed; got " + r1);
		helper.assertTrue(DigDownStep.digCountForTesting(zombie.getUUID()) == 1,
				"count must be 1 after first dig");

		// Re-place the target so the next call digs the same column;
		// place water adjacent to the target (east wall).
		helper.setBlock(targetRel, Blocks.STONE);
		helper.setBlock(eastWallRel, Blocks.WATER);

		// Call 2: LIQUID_HAZARD. Counter MUST be preserved at 1.
		DigDownStep.Result r2 = DigDownStep.tryStep(zombie, 5);
		helper.assertTrue(r2 == DigDownStep.Result.LIQUID_HAZARD,
				"liquid adjacent must return LIQUID_HAZARD; got " + r2);
		// Checked after the hazard call and before any further dig. A count of 2 would mean the
		// counter moved before the hazard check; 0 would mean it was reset.
		helper.assertTrue(DigDownStep.digCountForTesting(zombie.getUUID()) == 1,
				"LIQUID_HAZARD must preserve counter at 1, not reset/decrement");

		// Seal the water with stone to clear the hazard.
		helper.setBlock(eastWallRel, Blocks.STONE);

		// Call 3: DUG. Counter advances from 1 to 2.
		DigDownStep.Result r3 = DigDownStep.tryStep(zombie, 5);
		helper.assertTrue(r3 == DigDownStep.Result.DUG,
				"dig after seal must succeed; got " + r3);
		// Resuming after the hazard continues from the preserved count (1 to 2) rather than
		// restarting at 1.
		helper.assertTrue(DigDownStep.digCountForTesting(zombie.getUUID()) == 2,
				"count must be 2 after seal-and-resume");

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownHardnessCeilingDefaultRejectsDeepslateIronOre(GameTestHelper helper) {
		// Checks that the 2-arg tryStep applies the default 3.0f
		// hardness ceiling. Stone is below the ceiling either way, so
		// digDownBreaksStoneTarget alone would not catch a missing
		// ceiling guard.
		//
		// Plant deepslate iron ore (hardness 4.5f) — above the 3.0f
		// ceiling — and assert BLOCKED + target unchanged. Pairs with
		// digDownHardnessCeilingCustomAcceptsDeepslateIronOre (3-arg
		// under 4.5f) and digDownBlockedByObsidian (hardness 50 ≫
		// ceiling).
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.DEEPSLATE_IRON_ORE);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// 2-arg form applies the default 3.0f ceiling.
		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16);
		helper.assertTrue(r == DigDownStep.Result.BLOCKED,
				"2-arg tryStep must reject deepslate iron ore (4.5 > default 3.0); got " + r);
		helper.assertBlockPresent(Blocks.DEEPSLATE_IRON_ORE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownHardnessCeilingCustomAcceptsDeepslateIronOre(GameTestHelper helper) {
		// Companion to digDownHardnessCeilingDefaultRejectsDeepslateIronOre.
		// Uses the 3-arg tryStep with a 4.5f ceiling, equal to the ore's
		// hardness; the same target must now be dug.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.DEEPSLATE_IRON_ORE);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// The ceiling here equals the ore's hardness, so DUG means the ceiling check is inclusive:
		// a block whose hardness equals the ceiling may be dug.
		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16, 4.5f);
		helper.assertTrue(r == DigDownStep.Result.DUG,
				"3-arg tryStep with 4.5f ceiling must accept deepslate iron ore; got " + r);
		helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
				(block) -> block != Blocks.DEEPSLATE_IRON_ORE,
				"deepslate iron ore must be destroyed under 4.5f ceiling");

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownHardnessCeilingCustomStillRejectsObsidianAndBedrock(GameTestHelper helper) {
		// A raised custom ceiling must not open up obsidian (4.5f
		// ceiling, hardness 50) or bedrock (100f ceiling, hardness -1,
		// i.e. unbreakable).
		DigDownStep.clearTrackersForTesting();
		// Reused for both probes: obsidian first, then bedrock placed over it in the same column
		// with the same mob.
		BlockPos targetRel = new BlockPos(CENTER_X, TARGET_Y, CENTER_Z);
		buildEnclosedColumn(helper, Blocks.OBSIDIAN);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// 4.5f ceiling is still far below obsidian's hardness.
		DigDownStep.Result r1 = DigDownStep.tryStep(zombie, 16, 4.5f);
		helper.assertTrue(r1 == DigDownStep.Result.BLOCKED,
				"obsidian (50) must still BLOCKED under 4.5f ceiling; got " + r1);
		helper.assertBlockPresent(Blocks.OBSIDIAN, targetRel);

		// Replace with bedrock; the cranked-up 100f ceiling must still
		// reject it (bedrock hardness is -1.0f).
		helper.setBlock(targetRel, Blocks.BEDROCK);
		// Resets the per-mob counter so the bedrock probe starts from the same zero count as the
		// obsidian probe, independent of how BLOCKED treats the counter.
		DigDownStep.clearTrackersForTesting();
		// Bedrock hardness is -1, so a plain "hardness <= ceiling" check would let it through
		// under a 100f ceiling; this call requires negative hardness to be rejected on its own,
		// whatever the ceiling.
		DigDownStep.Result r2 = DigDownStep.tryStep(zombie, 16, 100f);
		helper.assertTrue(r2 == DigDownStep.Result.BLOCKED,
				"bedrock (-1) must still BLOCKED under 100.0f ceiling; got " + r2);
		helper.assertBlockPresent(Blocks.BEDROCK, targetRel);

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownRefusedByProtection(GameTestHelper helper) {
		// When a non-null BiPredicate<Level, BlockPos> returns
		// {@code true} for the target position, the call must return
		// PROTECTED and leave the target block unchanged.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// Always-true predicate: every position claimed. Must block the
		// dig regardless of the actual target position lookup.
		BiPredicate<Level, BlockPos> alwaysProtected = (lvl, pos) -> true;

		// 3.0f matches the default ceiling, so the only difference from the 2-arg form is the
		// predicate. Stone passes every other check, so PROTECTED can only come from the
		// predicate.
		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16, 3.0f, alwaysProtected);
		helper.assertTrue(r == DigDownStep.Result.PROTECTED,
				"non-null protection returning true must return PROTECTED; got " + r);
		helper.assertBlockPresent(Blocks.STONE, new BlockPos(CENTER_X, TARGET_Y, CENTER_Z));

		helper.succeed();
	}

	@GameTest(template = "empty_11x10x11", timeoutTicks = 40)
	public static void digDownAllowedByProtectionFalse(GameTestHelper helper) {
		// Happy-path arm of the protection wiring: a non-null
		// protection predicate that returns {@code false}
		// (i.e. "no claim, allow") must let the dig proceed — block
		// destroyed, helper returns DUG.
		DigDownStep.clearTrackersForTesting();
		buildEnclosedColumn(helper, Blocks.STONE);

		Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(CENTER_X, MOB_FEET_Y, CENTER_Z));

		// Always-false predicate: nothing is claimed; dig proceeds.
		BiPredicate<Level, BlockPos> neverProtected = (lvl, pos) -> false;

		// Same call as the protection test with the predicate inverted. This shows that a non-null
		// predicate alone does not block the dig.
		DigDownStep.Result r = DigDownStep.tryStep(zombie, 16, 3.0f, neverProtected);
		helper.assertTrue(r == DigDownStep.Result.DUG,
				"protection returning false must allow DUG happy-path; got " + r);
		helper.assertBlock(new BlockPos(CENTER_X, TARGET_Y, CENTER_Z),
				(block) -> block != Blocks.STONE,
				"target stone block must be destroyed");

		helper.succeed();
	}
}
