/*
 * Exercises the block-breaking primitive inside the game-test server, with one scenario per static
 * method. Each test clears the primitive's shared trackers, lays stone under the spot where the
 * mob will stand, places the target block and spawns an AI-less zombie. It then calls one tryBreak
 * overload directly with absolute positions. Assertions check the returned Result and the world
 * afterwards: the target block, nearby item entities, the mob's position and the per-mob break
 * counter read by UUID. Calling succeed at the end passes a test, and any failed assertion throws
 * and fails it in the same tick.
 */
package com.elsatia.gametest;

import com.elsatia.primitive.BreakBlockPrimitive;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * In-engine GameTest coverage of {@link BreakBlockPrimitive#tryBreak}.
 *
 * <p>Every test runs in the {@code empty_11x10x11} structure, builds its own stone floor at
 * y=1 and spawns a zombie without AI at (5,2,5). Tracker state is reset via
 * {@link BreakBlockPrimitive#clearTrackersForTesting()} at the start of every test.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class BreakBlockTest {

    /** Horizontal center of the structure, relative to the test origin. */
    private static final int CENTER_X = 5;
    private static final int CENTER_Z = 5;
    /** The mob stands at y=2, on the stone floor at y=1. */
    private static final int MOB_Y = 2;

    private BreakBlockTest() {
    }

    /**
     * Happy path with the seven-argument overload: break budget 16, hardness ceiling 3.0, drops on
     * and reachSq 20.25, which is 4.5 squared. Stone's vanilla hardness of 1.5 is under the
     * ceiling and the target is one cell east, so each gate should pass.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stoneBrokenWithDrops(final GameTestHelper helper) {
        // The trackers are static state shared by the whole test run, so they are cleared before
        // anything else; otherwise a count left by an earlier test could change the outcome here.
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z); // east neighbor of mob
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);
        // Recorded before the call so the check below can show that breaking leaves the mob where
        // it stood.
        BlockPos preBreakMobPos = zombie.blockPosition();

        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 3.0F, true, 20.25D);

        helper.assertTrue(r == BreakBlockPrimitive.Result.BROKEN,
                "stone in reach with dropItems=true must return BROKEN; got " + r);
        helper.assertBlockPresent(Blocks.AIR, targetRel);
        helper.assertTrue(zombie.blockPosition().equals(preBreakMobPos),
                "mob must not have moved; was " + preBreakMobPos + " now " + zombie.blockPosition());
        // Drop assertion: scan a 4×4×4 region around the broken pos for ItemEntity instances.
        AABB dropArea = AABB.ofSize(helper.absolutePos(targetRel).getCenter(), 4.0D, 4.0D, 4.0D);
        // The box is 4 blocks along each axis around the target's center, reaching 2 blocks out in
        // every direction, so items spawned in the broken cell or a cell next to it are found.
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, dropArea);
        helper.assertTrue(!drops.isEmpty(),
                "dropItems=true must emit ≥1 ItemEntity near target; got " + drops.size());
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void stoneBrokenNoDrops(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);

        // The four-argument overload supplies its own budget, ceiling and reach, and only the drop
        // flag is chosen here. The test relies on those defaults admitting stone one cell away.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel), false);

        helper.assertTrue(r == BreakBlockPrimitive.Result.BROKEN,
                "stone with dropItems=false must return BROKEN; got " + r);
        helper.assertBlockPresent(Blocks.AIR, targetRel);
        AABB dropArea = AABB.ofSize(helper.absolutePos(targetRel).getCenter(), 4.0D, 4.0D, 4.0D);
        List<ItemEntity> drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class, dropArea);
        // Same 4×4×4 box as the drops test, so the two tests differ only in the flag and in this
        // expectation of zero items.
        helper.assertTrue(drops.isEmpty(),
                "dropItems=false must emit 0 ItemEntities; got " + drops.size());
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void bedrockBlockedUnbreakable(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.BEDROCK);
        Zombie zombie = spawnZombieAtCenter(helper);

        // A high hardness ceiling isolates the unbreakable check: bedrock must still be BLOCKED.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 100.0F, false, 20.25D);

        // Bedrock's vanilla hardness is -1, which is below any ceiling, so a hardness comparison
        // alone would let it through. BLOCKED here shows that negative hardness must be refused on
        // its own.
        helper.assertTrue(r == BreakBlockPrimitive.Result.BLOCKED,
                "bedrock must return BLOCKED regardless of ceiling; got " + r);
        helper.assertBlockPresent(Blocks.BEDROCK, targetRel);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void airTargetAlreadyAir(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        // No setBlock: the empty structure already holds AIR at the target.
        Zombie zombie = spawnZombieAtCenter(helper);

        // With AIR at the target there is nothing to break, so the test expects ALREADY_AIR rather
        // than BROKEN, and the cell stays air.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel));

        helper.assertTrue(r == BreakBlockPrimitive.Result.ALREADY_AIR,
                "air target must return ALREADY_AIR; got " + r);
        helper.assertBlockPresent(Blocks.AIR, targetRel);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void targetBeyondReach(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        // Build a longer stone path so we have a real target 5 cells east.
        for (int x = CENTER_X - 1; x <= CENTER_X + 6; x++) {
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        BlockPos targetRel = new BlockPos(CENTER_X + 5, MOB_Y, CENTER_Z); // distSq(mob→center) = 5² = 25 > 20.25
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Default reach from the three-argument overload. The mob is five cells west of the
        // target, a squared distance of about 25, which must fall outside that default.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel));

        helper.assertTrue(r == BreakBlockPrimitive.Result.NOT_INSIDE_REACH,
                "target 5 cells away (distSq=25) > default reach (20.25) must return NOT_INSIDE_REACH; got " + r);
        // Confirm the over-reach target is still STONE (no breach occurred).
        helper.assertBlockPresent(Blocks.STONE, targetRel);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void hardnessExceededBlocked(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.OBSIDIAN);
        Zombie zombie = spawnZombieAtCenter(helper);

        // A ceiling of 4.5 is above stone's 1.5 but far below obsidian's vanilla hardness of 50,
        // so only the hardness check can produce BLOCKED here.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 4.5F, false, 20.25D);

        helper.assertTrue(r == BreakBlockPrimitive.Result.BLOCKED,
                "obsidian (hardness=50) > ceiling=4.5 must return BLOCKED; got " + r);
        helper.assertBlockPresent(Blocks.OBSIDIAN, targetRel);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void customRelaxedReachAcceptsDistantTarget(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        // Build a stone path 5 cells east so the target is genuinely 5 cells away.
        for (int x = CENTER_X - 1; x <= CENTER_X + 6; x++) {
            for (int z = CENTER_Z - 1; z <= CENTER_Z + 1; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        BlockPos targetRel = new BlockPos(CENTER_X + 5, MOB_Y, CENTER_Z); // distSq = 25 (5 cells)
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Pass reachSq=6×6=36 → makes target reachable (25 ≤ 36).
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 3.0F, false, 36.0D);

        // Together with targetBeyondReach, this pins the reach threshold for a five-cell gap
        // between 20.25 and 36: the same layout flips from NOT_INSIDE_REACH to BROKEN when only
        // reachSq changes.
        helper.assertTrue(r == BreakBlockPrimitive.Result.BROKEN,
                "5-cell-distant target with relaxed reachSq=36 must return BROKEN; got " + r);
        helper.assertBlockPresent(Blocks.AIR, targetRel);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void capReachedAfterBudgetExhausted(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        // Targets: east, west, south — all adjacent to the mob.
        BlockPos[] targets = new BlockPos[] {
                new BlockPos(CENTER_X + 1, MOB_Y, CENTER_Z),
                new BlockPos(CENTER_X - 1, MOB_Y, CENTER_Z),
                new BlockPos(CENTER_X, MOB_Y, CENTER_Z + 1),
        };
        for (BlockPos t : targets) {
            helper.setBlock(t, Blocks.STONE);
        }
        Zombie zombie = spawnZombieAtCenter(helper);

        // The budget is 2 on all three calls against the same zombie, so the count is kept per mob
        // across calls. Calls one and two use the budget up and the third must be refused.
        BreakBlockPrimitive.Result r1 = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targets[0]),
                2, 3.0F, false, 20.25D);
        BreakBlockPrimitive.Result r2 = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targets[1]),
                2, 3.0F, false, 20.25D);
        BreakBlockPrimitive.Result r3 = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targets[2]),
                2, 3.0F, false, 20.25D);

        helper.assertTrue(r1 == BreakBlockPrimitive.Result.BROKEN, "call 1 must return BROKEN; got " + r1);
        helper.assertTrue(r2 == BreakBlockPrimitive.Result.BROKEN, "call 2 must return BROKEN; got " + r2);
        // CAP_REACHED leaving the third stone in place and the count at 2 means the cap is checked
        // before both the world change and the counter increment.
        helper.assertTrue(r3 == BreakBlockPrimitive.Result.CAP_REACHED,
                "call 3 (over budget=2) must return CAP_REACHED; got " + r3);
        helper.assertBlockPresent(Blocks.AIR, targets[0]);
        helper.assertBlockPresent(Blocks.AIR, targets[1]);
        helper.assertBlockPresent(Blocks.STONE, targets[2]); // unbroken — cap reached before mutation
        // Counter should be exactly 2 — CAP_REACHED MUST NOT increment.
        helper.assertTrue(BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()) == 2,
                "counter must be 2 (2 BROKEN, 0 increments on CAP_REACHED); got "
                        + BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()));
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void crossDimMismatchReturnsGateFailed(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Pass a different ServerLevel handle: the mob is in the test level, the level
        // argument is the nether, so the gate fails on mismatch.
        ServerLevel netherLevel = helper.getLevel().getServer().getLevel(Level.NETHER);
        // getLevel can return null for a dimension the server has not loaded. Failing setup here
        // keeps a null from reaching tryBreak, where the null-level path would also give
        // GATE_FAILED and the test would pass for the wrong reason.
        helper.assertTrue(netherLevel != null, "test setup: nether ServerLevel must be available; got null");

        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                netherLevel, zombie, helper.absolutePos(targetRel),
                16, 3.0F, false, 20.25D);

        helper.assertTrue(r == BreakBlockPrimitive.Result.GATE_FAILED,
                "cross-dim mismatch (mob in overworld, level=nether) must return GATE_FAILED; got " + r);
        helper.assertBlockPresent(Blocks.STONE, targetRel); // no breach
        // The count is read by the zombie's UUID, and zero shows that a gate failure spends no
        // budget.
        helper.assertTrue(BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()) == 0,
                "GATE_FAILED must NOT increment counter; got "
                        + BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()));
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void nullLevelReturnsGateFailed(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);

        // The null level is passed straight in. The test expects a Result rather than an
        // exception, and no change to the stone or the counter.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                null, zombie, helper.absolutePos(targetRel),
                16, 3.0F, false, 20.25D);

        helper.assertTrue(r == BreakBlockPrimitive.Result.GATE_FAILED,
                "null level must return GATE_FAILED; got " + r);
        helper.assertBlockPresent(Blocks.STONE, targetRel);
        helper.assertTrue(BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()) == 0,
                "GATE_FAILED on null level must NOT increment counter; got "
                        + BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()));
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void waterloggedHostBlocked(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        // Seagrass always holds water, so the target is a waterlogged host.
        helper.setBlock(targetRel, Blocks.SEAGRASS);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Seagrass breaks instantly in vanilla with hardness 0, so under the default overload the
        // BLOCKED result must come from the water check and not from hardness.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel));

        helper.assertTrue(r == BreakBlockPrimitive.Result.BLOCKED,
                "waterlogged seagrass host must return BLOCKED reason=waterlogged_host; got " + r);
        helper.assertBlockPresent(Blocks.SEAGRASS, targetRel); // unchanged — no break
        // No budget is spent on water-target attempts.
        helper.assertTrue(BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()) == 0,
                "BLOCKED reason=waterlogged_host must NOT increment counter; got "
                        + BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()));
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void breakBlockRefusedByProtection(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Inject a protection predicate that always reports the target as protected.
        BiPredicate<Level, BlockPos> alwaysProtected = (lvl, pos) -> true;

        // The eight-argument overload takes the protection predicate last, typed on the level and
        // target position. Drops are on, so a break that got through would also have left items.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 3.0F, true, 20.25D, alwaysProtected);

        helper.assertTrue(r == BreakBlockPrimitive.Result.PROTECTED,
                "non-null protection returning true must return PROTECTED; got " + r);
        helper.assertBlockPresent(Blocks.STONE, targetRel); // no breach
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void breakBlockAllowedByProtectionFalse(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.STONE);
        Zombie zombie = spawnZombieAtCenter(helper);

        // Inject a protection predicate that never protects; the break proceeds.
        BiPredicate<Level, BlockPos> neverProtected = (lvl, pos) -> false;

        // Same setup as the previous test but with a predicate that always answers false. BROKEN
        // shows that passing a non-null predicate does not block by itself; only its answer does.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 3.0F, true, 20.25D, neverProtected);

        helper.assertTrue(r == BreakBlockPrimitive.Result.BROKEN,
                "protection returning false must allow BROKEN happy-path; got " + r);
        helper.assertBlockPresent(Blocks.AIR, targetRel); // breached
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void chestBlockedByBlockEntityGuard(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        // Place a chest at the target — attaches a real BlockEntity instance to the position.
        helper.setBlock(targetRel, Blocks.CHEST);

        Zombie zombie = spawnZombieAtCenter(helper);

        // A chest's vanilla hardness is 2.5, under the 3.0 ceiling, and the chest is within reach,
        // so BLOCKED here can only come from the block-entity guard.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 3.0F, false, 20.25D);

        helper.assertTrue(r == BreakBlockPrimitive.Result.BLOCKED,
                "chest must be BLOCKED by BE-guard; got " + r);
        helper.assertBlockPresent(Blocks.CHEST, targetRel); // no breach
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void chestBlockedByBEGuardEvenWithDrops(final GameTestHelper helper) {
        BreakBlockPrimitive.clearTrackersForTesting();
        buildStoneFloor(helper);
        BlockPos targetRel = new BlockPos(6, MOB_Y, CENTER_Z);
        helper.setBlock(targetRel, Blocks.CHEST);

        Zombie zombie = spawnZombieAtCenter(helper);

        // dropItems=true — the block-entity guard must still refuse the break.
        BreakBlockPrimitive.Result r = BreakBlockPrimitive.tryBreak(
                helper.getLevel(), zombie, helper.absolutePos(targetRel),
                16, 3.0F, true, 20.25D);

        // Turning drops on must not change the outcome: the result stays BLOCKED and the chest and
        // its block entity remain in place.
        helper.assertTrue(r == BreakBlockPrimitive.Result.BLOCKED,
                "chest must be BLOCKED by BE-guard even with dropItems=true; got " + r);
        helper.assertBlockPresent(Blocks.CHEST, targetRel); // no breach
        helper.succeed();
    }

    // ---- helpers ----

    /**
     * Lay a 5×5 STONE floor at y=1 inside the box, centered at (CENTER_X, CENTER_Z).
     * Region: x∈[CENTER_X-2..CENTER_X+2], z∈[CENTER_Z-2..CENTER_Z+2] — fits inside the
     * 11×11 horizontal extent of empty_11x10x11.
     */
    private static void buildStoneFloor(final GameTestHelper helper) {
        // With the center at 5, the loops span x and z 3 to 7, so the mob's cell and each neighbor
        // the tests target sit on stone.
        for (int x = CENTER_X - 2; x <= CENTER_X + 2; x++) {
            for (int z = CENTER_Z - 2; z <= CENTER_Z + 2; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
    }

    private static Zombie spawnZombieAtCenter(final GameTestHelper helper) {
        BlockPos mobSpawn = new BlockPos(CENTER_X, MOB_Y, CENTER_Z);
        // The mob is spawned without AI, so the zombie cannot walk or attack between setup and the
        // tryBreak call, and distances stay exactly as laid out.
        return helper.spawnWithNoFreeWill(EntityType.ZOMBIE, mobSpawn);
    }
}
