package com.elsatia.gametest;

import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.WallTraversePrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for {@link WallTraversePrimitive}. Each test builds a stone wall scene and calls
 * the static {@code tryTraverse(...)} hook in-world, checking the returned
 * {@link WallTraversePrimitive.Result} and the blocks left behind.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class WallTraverseTest {
    private WallTraverseTest() {}

    /** No host veto — the predicate never protects a cell. */
    private static final BlockProtectionPredicate ALLOW_ALL = (level, pos) -> false;

    /**
     * Builds the wall scene: a stone floor at {@code y=1} for {@code x=1..3, z=2} and a one-wide
     * stone wall at {@code x=2} over {@code y=2..wallTopRelY}. The mob's cell {@code (1,2,2)} and
     * the far-side cell {@code (3,2,2)} stay open.
     */
    private static void buildWallScene(GameTestHelper helper, int wallTopRelY) {
        // The floor spans both sides of the wall and the cell under it, giving the mob a stand at
        // x=1 and a target stand at x=3.
        for (int x = 1; x <= 3; x++) {
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.STONE);
        }
        // With wallTopRelY below 2 this loop places no wall at all.
        for (int y = 2; y <= wallTopRelY; y++) {
            helper.setBlock(new BlockPos(2, y, 2), Blocks.STONE);
        }
    }

    /**
     * Happy path: calls {@code tryTraverse} every tick until it reports {@code REACHED}, then checks
     * that the mob was delivered to the stand on the far side of the wall, that it climbed above
     * the wall top on the way (peak rel-Y {@code >= 5}), and, after a settle delay, that the cells
     * on both sides of the wall ({@code x=1} and {@code x=3}, {@code y=2..4}) are air again.
     *
     * <p>Runs in its own batch.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 220, batch = "wallTraverseHappy")
    public static void traversesWallToFarFloorThenTearsDown(GameTestHelper helper) {
        // A wall top at rel Y=4 means clearing it puts the feet at rel Y=5 or more, which is the
        // peak asserted below.
        int wallTopRelY = 4;
        buildWallScene(helper, wallTopRelY);

        // Mob directly in front of the wall face.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 2));
        // Target stand on the far side of the wall.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 2));
        // Only the Y of this position is used. Rel Y=40 in the 50-tall template sets the cap far
        // above the wall, so the cap never limits this climb.
        int maxColumnTopY = helper.absolutePos(new BlockPos(3, 40, 2)).getY();

        // Single-element arrays so the sequence lambdas can update them.
        WallTraversePrimitive.Result[] last = {WallTraversePrimitive.Result.GATE_FAILED};
        BlockPos[] reachedAbs = {null};
        // Highest relative feet Y seen while the climb runs.
        int[] maxRelY = {Integer.MIN_VALUE};
        // Once REACHED has been seen, further ticks do nothing so the results stay latched.
        helper.startSequence()
            .thenExecuteFor(180, () -> {
                // After REACHED, tryTraverse is no longer called, so last, reachedAbs and maxRelY
                // keep the values from the tick that reached.
                if (reachedAbs[0] != null) return;
                // The peak is sampled before each call, so it records where each earlier call left
                // the mob.
                maxRelY[0] = Math.max(maxRelY[0],
                    helper.relativePos(zombie.blockPosition()).getY());
                last[0] = WallTraversePrimitive.tryTraverse(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                if (last[0] == WallTraversePrimitive.Result.REACHED) {
                    // The position is captured in the same tick that REACHED is returned, before
                    // the mob can move or be moved.
                    reachedAbs[0] = zombie.blockPosition();
                }
            })
            .thenExecute(() -> {
                // This runs once, after the 180-tick window. If REACHED never came, last holds the
                // result of the final call.
                helper.assertTrue(last[0] == WallTraversePrimitive.Result.REACHED,
                    "expected REACHED after traversing the wall; got " + last[0]);
                helper.assertTrue(reachedAbs[0] != null
                        && reachedAbs[0].getX() == targetAbs.getX()
                        && reachedAbs[0].getY() == targetAbs.getY()
                        && reachedAbs[0].getZ() == targetAbs.getZ(),
                    "mob should be delivered to the target stand " + targetAbs
                        + "; got " + reachedAbs[0]);
                // The mob must have been above the wall top at some point.
                helper.assertTrue(maxRelY[0] >= 5,
                    "mob should have ascended OVER the wall top (rel Y>=5) en route;"
                        + " peaked at rel Y=" + maxRelY[0]);
            })
            // Give the teardown time, then check both sides of the wall are air again.
            .thenExecuteAfter(35, () -> {
                // x += 2 visits only x=1 and x=3. The wall column x=2 is skipped because it stays
                // stone.
                for (int x = 1; x <= 3; x += 2) {
                    for (int y = 2; y <= 4; y++) {
                        helper.assertBlockPresent(Blocks.AIR, new BlockPos(x, y, 2));
                    }
                }
            })
            .thenSucceed();
    }

    /**
     * Cap reached: the wall (top at rel Y=8) is taller than the column cap at rel Y=6, so the first
     * call must return {@code CAP_REACHED}, leaving the mob's cell and the far-side stand as air.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "wallTraverse")
    public static void capReachedWhenWallExceedsCap(GameTestHelper helper) {
        // The primitive's trackers are shared through static calls. Tests in the "wallTraverse"
        // batch clear them first so no other test's state carries over.
        WallTraversePrimitive.clearTrackersForTesting();
        int wallTopRelY = 8;
        buildWallScene(helper, wallTopRelY);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 2));
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 2));
        // The cap is rel Y=6 in the mob's column. The wall top is at rel Y=8, so climbing over
        // would need the feet at rel Y=9, which is above the cap.
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 6, 2)).getY();

        helper.startSequence()
            .thenExecute(() -> {
                WallTraversePrimitive.Result r = WallTraversePrimitive.tryTraverse(zombie, targetAbs, maxColumnTopY,
                    ALLOW_ALL);
                helper.assertTrue(r == WallTraversePrimitive.Result.CAP_REACHED,
                    "expected CAP_REACHED when the wall top is above the cap; got " + r);
                // Both cells stay air, so a CAP_REACHED refusal places nothing at either end.
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(1, 2, 2)); // mob's cell
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(3, 2, 2)); // far-side stand
            })
            .thenSucceed();
    }

    /**
     * Blocked: bedrock in the column directly above the mob ({@code (1,3,2)}) must yield
     * {@code BLOCKED}, with the mob's cell still air.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "wallTraverse")
    public static void blockedWhenColumnPathObstructed(GameTestHelper helper) {
        WallTraversePrimitive.clearTrackersForTesting();
        buildWallScene(helper, 4);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 2));
        // Obstruction in the climbing column just above the mob's feet.
        helper.setBlock(new BlockPos(1, 3, 2), Blocks.BEDROCK);
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        helper.startSequence()
            .thenExecute(() -> {
                WallTraversePrimitive.Result r = WallTraversePrimitive.tryTraverse(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                helper.assertTrue(r == WallTraversePrimitive.Result.BLOCKED,
                    "expected BLOCKED when an obstruction sits in the column path; got " + r);
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(1, 2, 2)); // nothing placed at the mob's cell
            })
            .thenSucceed();
    }

    /**
     * Protected: a host predicate vetoing the column cell {@code (1,3,2)} must yield
     * {@code PROTECTED}, with the mob's cell still air.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "wallTraverse")
    public static void protectedWhenColumnCellVetoed(GameTestHelper helper) {
        WallTraversePrimitive.clearTrackersForTesting();
        buildWallScene(helper, 4);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 2));
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();
        // This is the same cell the bedrock occupies in the blocked test, so here the veto, not an
        // obstruction, is what stops the climb.
        BlockPos protectedAbs = helper.absolutePos(new BlockPos(1, 3, 2));

        helper.startSequence()
            .thenExecute(() -> {
                // The predicate receives absolute positions and vetoes only protectedAbs; every
                // other cell is allowed.
                WallTraversePrimitive.Result r = WallTraversePrimitive.tryTraverse(zombie, targetAbs, maxColumnTopY,
                    (lvl, pos) -> pos.getX() == protectedAbs.getX()
                        && pos.getY() == protectedAbs.getY()
                        && pos.getZ() == protectedAbs.getZ());
                helper.assertTrue(r == WallTraversePrimitive.Result.PROTECTED,
                    "expected PROTECTED when a structure cell is host-vetoed; got " + r);
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(1, 2, 2)); // mob's cell
            })
            .thenSucceed();
    }

    /**
     * Unreachable: a target offset from the mob on both X and Z ({@code (3,2,3)}) is not
     * axis-aligned and must yield {@code UNREACHABLE}.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "wallTraverse")
    public static void unreachableWhenTargetDiagonal(GameTestHelper helper) {
        WallTraversePrimitive.clearTrackersForTesting();
        buildWallScene(helper, 4);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 2));
        // The target is 2 away on X and 1 away on Z from the mob at (1, 2, 2), so no single axis
        // leads to it.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 3));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        helper.startSequence()
            .thenExecute(() -> {
                WallTraversePrimitive.Result r = WallTraversePrimitive.tryTraverse(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                helper.assertTrue(r == WallTraversePrimitive.Result.UNREACHABLE,
                    "expected UNREACHABLE for a diagonal (non-axis-aligned) target; got " + r);
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(1, 2, 2)); // nothing placed
            })
            .thenSucceed();
    }

    /**
     * Unreachable: there is no floor under the target on the far side of the wall, so the call
     * must yield {@code UNREACHABLE}.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "wallTraverse")
    public static void unreachableWhenNoFarFloor(GameTestHelper helper) {
        WallTraversePrimitive.clearTrackersForTesting();
        // There is no floor at x=3, and none under the wall either, so the target stand at (3, 2,
        // 2) has nothing beneath it.
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.STONE); // floor under the mob only, none on the far side
        for (int y = 2; y <= 4; y++) {
            helper.setBlock(new BlockPos(2, y, 2), Blocks.STONE); // the wall
        }

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 2));
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        helper.startSequence()
            .thenExecute(() -> {
                WallTraversePrimitive.Result r = WallTraversePrimitive.tryTraverse(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                helper.assertTrue(r == WallTraversePrimitive.Result.UNREACHABLE,
                    "expected UNREACHABLE when the target has no floor below it; got " + r);
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(1, 2, 2));
            })
            .thenSucceed();
    }

    /**
     * A mob discarded mid-traverse must not leave its climb structure behind: after the first
     * call places scaffold at the mob's cell, the mob is discarded and the cells on both sides of
     * the wall must be air again shortly after. Runs in its own batch.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 120, batch = "wallTraverseDeath")
    public static void structureTornDownWhenMobDiesMidTraverse(GameTestHelper helper) {
        int wallTopRelY = 4; // identical wall to the happy path
        buildWallScene(helper, wallTopRelY);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 2));
        BlockPos targetAbs = helper.absolutePos(new BlockPos(3, 2, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(1, 40, 2)).getY();

        helper.startSequence()
            .thenExecute(() -> {
                // The first call must leave a climb in progress with scaffold in the mob's cell.
                // Otherwise the teardown check below would pass trivially.
                WallTraversePrimitive.Result r = WallTraversePrimitive.tryTraverse(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                helper.assertTrue(r == WallTraversePrimitive.Result.TRAVERSING,
                    "expected TRAVERSING after the first call; got " + r);
                helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(1, 2, 2));
            })
            .thenExecute(() -> zombie.discard()) // death mid-climb
            .thenExecuteAfter(10, () -> {
                // This includes the scaffold seen at (1, 2, 2); the wall column x=2 is skipped.
                for (int x = 1; x <= 3; x += 2) { // both sides of the wall
                    for (int y = 2; y <= 4; y++) {
                        helper.assertBlockPresent(Blocks.AIR, new BlockPos(x, y, 2));
                    }
                }
            })
            .thenSucceed();
    }

}
