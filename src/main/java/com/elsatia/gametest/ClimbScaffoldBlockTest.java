package com.elsatia.gametest;

import com.elsatia.block.ClimbScaffoldBlock;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.ScaffoldStackPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * {@link ClimbScaffoldBlock} integration gametests.
 *
 * <ul>
 *   <li>{@link #vanillaScaffoldingCollapsesFreeStanding} — negative control: a free-standing
 *       column of vanilla SCAFFOLDING loses its top block.</li>
 *   <li>{@link #climbScaffoldDoesNotCollapseFreeStanding} — a {@link ClimbScaffoldBlock}
 *       column placed identically stays intact.</li>
 *   <li>{@link #climbScaffoldReportsIsLadder} — the block reports itself as a ladder.</li>
 *   <li>{@link #zombieClimbsColumnWithJumpInput} — a zombie driven via
 *       {@code getJumpControl().jump()} climbs the column.</li>
 *   <li>{@link #mobDoesNotBounceOnColumnTop} — a mob resting on a seeded tower top does
 *       not hop.</li>
 *   <li>{@link #climbScaffoldSelfDestructsAfterFuse} — a placed block removes itself
 *       after its fuse.</li>
 * </ul>
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class ClimbScaffoldBlockTest {

    private ClimbScaffoldBlockTest() {}

    /**
     * Place a 6-block column of {@link ClimbScaffoldBlock} at mid-canvas and assert
     * every block is still present after 40 ticks.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 100)
    public static void climbScaffoldDoesNotCollapseFreeStanding(GameTestHelper helper) {
        BlockState climb = FreedomBlocks.CLIMB_SCAFFOLD.get().defaultBlockState();
        // No floor or neighbours are placed, so the column stands free, matching the vanilla
        // control below.
        for (int y = 2; y <= 7; y++) {  // 6-block column, relY=2..7
            helper.setBlock(new BlockPos(5, y, 5), climb);
        }
        // Checked at tick 40, the same delay at which the vanilla control's top cell is already
        // gone.
        helper.startSequence()
                .thenExecuteAfter(40, () -> {
                    for (int y = 2; y <= 7; y++) {
                        // Every cell is checked, not just the top, so a partial collapse anywhere
                        // fails the test.
                        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(5, y, 5));
                    }
                })
                .thenSucceed();
    }

    /**
     * Negative control: place a 6-block column of vanilla {@link Blocks#SCAFFOLDING}
     * at mid-canvas. After 40 ticks the top column cell must already be gone.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 100)
    public static void vanillaScaffoldingCollapsesFreeStanding(GameTestHelper helper) {
        // Same column and position as the climb-scaffold test, so the block type is the only
        // difference.
        for (int y = 2; y <= 7; y++) {  // 6-block column, relY=2..7
            helper.setBlock(new BlockPos(5, y, 5), Blocks.SCAFFOLDING.defaultBlockState());
        }
        helper.startSequence()
                .thenExecuteAfter(40, () -> helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 7, 5)))
                .thenSucceed();
    }

    /**
     * Block-identity sanity check: the placed state must report {@code isLadder}
     * so {@link net.minecraft.world.entity.LivingEntity#onClimbable()} lifts
     * entities inside the block.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 20)
    public static void climbScaffoldReportsIsLadder(GameTestHelper helper) {
        BlockPos rel = new BlockPos(5, 2, 5);
        helper.setBlock(rel, FreedomBlocks.CLIMB_SCAFFOLD.get().defaultBlockState());
        BlockPos abs = helper.absolutePos(rel);
        BlockState state = helper.getLevel().getBlockState(abs);
        // A null entity is passed, so the ladder answer must not depend on who is climbing.
        helper.assertTrue(state.isLadder(helper.getLevel(), abs, null),
                "ClimbScaffoldBlock must report isLadder == true so onClimbable() lifts entities inside it");
        helper.succeed();
    }

    /**
     * A zombie standing at the bottom of a 15-block {@link ClimbScaffoldBlock} column
     * (rel y=2..16 at x=z=2), with jump input each tick for 180 ticks, climbs at
     * least 3 blocks.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 200)
    public static void zombieClimbsColumnWithJumpInput(GameTestHelper helper) {
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);  // floor only
        BlockState climb = FreedomBlocks.CLIMB_SCAFFOLD.get().defaultBlockState();
        // Fifteen cells, Y=2..16. That is far more than the required 3-block gain, so the column
        // top never limits the result.
        for (int y = 2; y <= 16; y++) helper.setBlock(new BlockPos(2, y, 2), climb);

        BlockPos spawnRel = new BlockPos(2, 2, 2);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // The starting Y is read back from the spawned mob rather than assumed to be 2, and the
        // gain is measured from it.
        int spawnY = helper.relativePos(zombie.blockPosition()).getY();
        // Jump on each tick for 180 ticks, then check the height gained.
        helper.startSequence()
                .thenExecuteFor(180, () -> zombie.getJumpControl().jump())
                .thenExecute(() -> {
                    int nowY = helper.relativePos(zombie.blockPosition()).getY();
                    helper.assertTrue(nowY >= spawnY + 3,
                            "zombie should climb at least 3 blocks up the climb-scaffold column with jump input"
                                    + " (spawnY=" + spawnY + ", nowY=" + nowY + ")");
                })
                .thenSucceed();
    }

    /**
     * A mob resting on top of a short climb-scaffold tower, seeded via
     * {@link ScaffoldStackPrimitive#seedTowerForTesting}, must not rise above
     * its resting block Y at any point during 100 ticks.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 120, batch = "climbBounce")
    public static void mobDoesNotBounceOnColumnTop(GameTestHelper helper) {
        BlockState climb = FreedomBlocks.CLIMB_SCAFFOLD.get().defaultBlockState();
        // Floor below column + small climb-scaffold tower; the mob spawns on the top block.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        // The tower occupies Y=2..4, so its top block is at 4 and the mob rests at 5.
        for (int y = 2; y <= 4; y++) helper.setBlock(new BlockPos(2, y, 2), climb);
        BlockPos standRel = new BlockPos(2, 5, 2);  // on top of the tower

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, standRel);
        int restY = helper.relativePos(zombie.blockPosition()).getY();
        BlockPos topAbs = helper.absolutePos(new BlockPos(2, 4, 2));
        // Registers the absolute tower top and the rest Y under this mob's UUID. These are the
        // values the no-bounce behaviour is checked against.
        ScaffoldStackPrimitive.seedTowerForTesting(
                helper.getLevel(), zombie.getUUID(), topAbs, restY);

        // Sample mob block Y every tick, track max.
        int[] maxY = {restY};
        helper.startSequence()
                .thenExecuteFor(100, () -> {
                    int y = helper.relativePos(zombie.blockPosition()).getY();
                    // Keeps the maximum over all 100 ticks, so a hop that lands back down is still
                    // caught.
                    if (y > maxY[0]) maxY[0] = y;
                })
                .thenExecute(() ->
                        helper.assertTrue(maxY[0] <= restY,
                                "mob must NOT bounce while standing on the column top (restY=" + restY
                                        + ", observed maxY=" + maxY[0] + ")"
                                        + "; serverTick is driving jumpFromGround() on solid ground"))
                .thenSucceed();
    }

    /** Self-destruction: a placed {@link ClimbScaffoldBlock} is still present after
     * 40 ticks and gone 270 ticks later. */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 360)
    public static void climbScaffoldSelfDestructsAfterFuse(GameTestHelper helper) {
        BlockPos rel = new BlockPos(5, 2, 5);
        BlockPos abs = helper.absolutePos(rel);
        // Placed through the level with placementState() instead of the helper's default-state
        // placement used elsewhere in this class.
        helper.getLevel().setBlockAndUpdate(abs, ClimbScaffoldBlock.placementState());
        // Present before the fuse, gone after it.
        helper.startSequence()
                .thenExecuteAfter(40, () -> helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), rel))
                .thenExecuteAfter(270, () -> {
                    // The delays stack: the first check runs at tick 40 and this one at tick 310.
                    // The fuse must therefore end after 40 and by 310, within the 360-tick
                    // timeout.
                    helper.assertBlockPresent(Blocks.AIR, rel);
                })
                .thenSucceed();
    }
}
