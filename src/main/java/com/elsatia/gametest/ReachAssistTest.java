package com.elsatia.gametest;

import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.ReachAssistPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// =========================================================================
// Reach-and-Climb Assist — GameTests.
//
// The handler is invoked directly (tryReach) so the tests pin the climb
// contract itself. Most tests use an allow-all protection predicate; one
// uses a predicate that vetoes a single column cell.
// =========================================================================
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class ReachAssistTest {

    private ReachAssistTest() {
    }

    /** Allow-all protection: no cell is ever vetoed. */
    private static final BlockProtectionPredicate ALLOW_ALL = (level, pos) -> false;

    // -------------------------------------------------------------------------
    // Reach an elevated target: climb up until REACHED, then check that the
    // column has been torn back down to AIR.
    // -------------------------------------------------------------------------
    @GameTest(template = "empty_5x50x5", timeoutTicks = 220, batch = "reachClimbHappy")
    public static void reachesElevatedTargetThenTearsDown(GameTestHelper helper) {
        // empty_5x50x5: floor Y=1; mob at (2,2,2).
        // Elevated target at relative (2,10,2) -> mob must climb +Y.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        // Spawned with no AI, so any rise in feet Y comes from tryReach.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 2, 2));
        BlockPos targetRel = new BlockPos(2, 10, 2);
        // tryReach takes world coordinates, so the target and the scan ceiling are both converted
        // from structure-relative positions.
        BlockPos targetAbs = helper.absolutePos(targetRel);
        // Scan ceiling at relative Y=40, inside the structure height.
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        // Single-element arrays let the tick lambdas record results, since lambdas can only
        // capture effectively final locals.
        ReachAssistPrimitive.Result[] last = { ReachAssistPrimitive.Result.GATE_FAILED };
        // Feet Y captured at the first REACHED tick; later ticks stop probing.
        int[] reachedFeetY = { Integer.MIN_VALUE };
        // Step 1 — drive the climb until REACHED (up to 160t). No-op once
        // REACHED fires.
        helper.startSequence()
                .thenExecuteFor(160, () -> {
                    // thenExecuteFor keeps calling this lambda for all 160 ticks.
                    // Integer.MIN_VALUE marks "not yet REACHED"; once it is replaced, tryReach is
                    // no longer called.
                    if (reachedFeetY[0] != Integer.MIN_VALUE) {
                        return;
                    }
                    last[0] = ReachAssistPrimitive.tryReach(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                    if (last[0] == ReachAssistPrimitive.Result.REACHED) {
                        // Stored relative to the structure, so the >= 9 check below does not
                        // depend on where the test is placed.
                        reachedFeetY[0] = helper.relativePos(zombie.blockPosition()).getY();
                    }
                })
                // Step 2 — REACHED with the mob raised toward the target.
                .thenExecute(() -> {
                    // If REACHED never fired, `last` holds the result from the final tick, and the
                    // message reports it.
                    helper.assertTrue(last[0] == ReachAssistPrimitive.Result.REACHED,
                            "expected REACHED after climbing to the elevated target; got " + last[0]);
                    // Mob raised to within 1 of the target rel Y=10.
                    helper.assertTrue(reachedFeetY[0] >= 9,
                            "mob should be raised to feetY>=9 (target-adjacent) at REACHED; got " + reachedFeetY[0]);
                })
                .thenExecuteAfter(35, () -> {
                    // Column cells y=2..8 are AIR again.
                    for (int y = 2; y <= 8; y++) {
                        // Checked 35 ticks after the REACHED check. The column must be gone by
                        // then, covering cells 2..8, all below the feet Y >= 9 asserted above.
                        helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, y, 2));
                    }
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // Target above cap -> CAP_REACHED. The scan ceiling is capped at rel y=6,
    // so the target at rel y=20 is never reachable.
    // -------------------------------------------------------------------------
    @GameTest(template = "empty_5x50x5", timeoutTicks = 200, batch = "reachAssist")
    public static void capReachedWhenTargetAboveCap(GameTestHelper helper) {
        // Clears the static tracker state in ReachAssistPrimitive so earlier tests in the
        // "reachAssist" batch cannot affect this result.
        ReachAssistPrimitive.clearTrackersForTesting();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 2, 2));
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 20, 2));
        int capRelTop = 6;
        // A cap at rel Y=6 leaves the target at rel Y=20 fourteen cells above the highest allowed
        // column top.
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, capRelTop, 2)).getY();

        ReachAssistPrimitive.Result[] last = { ReachAssistPrimitive.Result.GATE_FAILED };
        helper.startSequence()
                .thenExecuteFor(160, () -> {
                    // Stops calling once CAP_REACHED is seen, so the result stays set for the
                    // check after the 160 ticks.
                    if (last[0] != ReachAssistPrimitive.Result.CAP_REACHED) {
                        last[0] = ReachAssistPrimitive.tryReach(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                    }
                })
                .thenExecute(() -> {
                    // Cells 7 and 8, just above the cap at 6, must stay AIR, showing the column
                    // never grew past the cap.
                    helper.assertTrue(last[0] == ReachAssistPrimitive.Result.CAP_REACHED,
                            "expected CAP_REACHED when target is above the cap; got " + last[0]);
                    // Above the cap the cells are AIR.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 7, 2));
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 8, 2));
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // BLOCKED when a column cell is obstructed: a bedrock block sits
    // mid-column (rel y=5). No block placed at the mob's feet.
    // -------------------------------------------------------------------------
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "reachAssist")
    public static void blockedWhenColumnPathObstructed(GameTestHelper helper) {
        ReachAssistPrimitive.clearTrackersForTesting();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 2, 2));
        // Obstruction mid-column at rel y=5.
        helper.setBlock(new BlockPos(2, 5, 2), Blocks.BEDROCK);
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 10, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        helper.startSequence()
                .thenExecute(() -> {
                    // A single call on the first tick. BLOCKED must come back with nothing placed
                    // at the feet.
                    ReachAssistPrimitive.Result r = ReachAssistPrimitive.tryReach(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                    helper.assertTrue(r == ReachAssistPrimitive.Result.BLOCKED,
                            "expected BLOCKED when an obstruction sits in the column path; got " + r);
                    // Mob feet cell never mutated.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 2));
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // UNREACHABLE when the target is not above the mob (same y).
    // -------------------------------------------------------------------------
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "reachAssist")
    public static void unreachableWhenTargetNotAbove(GameTestHelper helper) {
        ReachAssistPrimitive.clearTrackersForTesting();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        // Spawned at rel Y=5, the same Y as the target below. The call runs on the first tick of
        // the sequence.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 5, 2));
        // Target at the SAME y as the mob (rel y=5 == feet y 5) — not above.
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 5, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        helper.startSequence()
                .thenExecute(() -> {
                    ReachAssistPrimitive.Result r = ReachAssistPrimitive.tryReach(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                    helper.assertTrue(r == ReachAssistPrimitive.Result.UNREACHABLE,
                            "expected UNREACHABLE when the target is not above the mob; got " + r);
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // PROTECTED when a column cell is vetoed: the protection predicate
    // protects exactly rel (2,5,2) while the column is otherwise clear.
    // -------------------------------------------------------------------------
    @GameTest(template = "empty_5x50x5", timeoutTicks = 40, batch = "reachAssist")
    public static void protectedWhenColumnCellVetoed(GameTestHelper helper) {
        ReachAssistPrimitive.clearTrackersForTesting();
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 2, 2));
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 10, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();
        // The predicate below compares x, y and z of this absolute cell, which is rel (2, 5, 2),
        // three cells above the feet.
        BlockPos protectedAbs = helper.absolutePos(new BlockPos(2, 5, 2));

        helper.startSequence()
                .thenExecute(() -> {
                    // The veto is above the feet, but the feet cell must also be AIR afterwards.
                    // So PROTECTED leaves no scaffold behind, not even at the start of the column.
                    ReachAssistPrimitive.Result r = ReachAssistPrimitive.tryReach(
                            zombie, targetAbs, maxColumnTopY,
                            (lvl, pos) -> pos.getX() == protectedAbs.getX()
                                    && pos.getY() == protectedAbs.getY()
                                    && pos.getZ() == protectedAbs.getZ());
                    helper.assertTrue(r == ReachAssistPrimitive.Result.PROTECTED,
                            "expected PROTECTED when a column cell is host-vetoed; got " + r);
                    // No column block left standing at the mob's feet.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, 2, 2));
                })
                .thenSucceed();
    }

    // -------------------------------------------------------------------------
    // Column torn down when the mob is discarded mid-climb: every placed
    // cell is restored back to AIR.
    // -------------------------------------------------------------------------
    @GameTest(template = "empty_5x50x5", timeoutTicks = 120, batch = "reachClimbDeath")
    public static void columnTornDownWhenMobDiesMidClimb(GameTestHelper helper) {
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(2, 2, 2));
        BlockPos targetAbs = helper.absolutePos(new BlockPos(2, 10, 2));
        int maxColumnTopY = helper.absolutePos(new BlockPos(2, 40, 2)).getY();

        helper.startSequence()
                // First call starts the climb and places the first scaffold
                // at the mob's feet.
                .thenExecute(() -> {
                    // The first call must report REACHING and must already have placed a scaffold
                    // at the feet cell (2, 2, 2).
                    ReachAssistPrimitive.Result r = ReachAssistPrimitive.tryReach(zombie, targetAbs, maxColumnTopY, ALLOW_ALL);
                    helper.assertTrue(r == ReachAssistPrimitive.Result.REACHING,
                            "expected REACHING after the first call; got " + r);
                    helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(2, 2, 2));
                })
                // Mob removed mid-climb, before REACHED.
                .thenExecute(() -> zombie.discard())
                // The column must be gone a few ticks later.
                .thenExecuteAfter(10, () -> {
                    // Ten ticks after discard, every cell 2..8 is AIR, including the first
                    // scaffold at y=2.
                    for (int y = 2; y <= 8; y++) {
                        helper.assertBlockPresent(Blocks.AIR, new BlockPos(2, y, 2));
                    }
                })
                .thenSucceed();
    }

}
