// Stand-in of the game's net.minecraft.gametest.framework.GameTestHelper: a test's view of a
// level, with positions relative to the test's origin. The game's GameTest server hands one to
// each test; that server is not part of the stand-in, so here it is bodiless and only lets the
// in-game tests compile.
package net.minecraft.gametest.framework;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GameTestHelper {
    public abstract ServerLevel getLevel();

    public abstract BlockPos absolutePos(BlockPos rel);

    public abstract BlockPos relativePos(BlockPos abs);

    public abstract BlockState getBlockState(BlockPos rel);

    public abstract void setBlock(BlockPos rel, Block block);

    public abstract void setBlock(BlockPos rel, BlockState state);

    public abstract <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos rel);

    public abstract void assertTrue(boolean condition, String message);

    public abstract void assertFalse(boolean condition, String message);

    public abstract void assertBlock(BlockPos rel, Predicate<Block> predicate, String message);

    public abstract void assertBlockPresent(Block block, BlockPos rel);

    public abstract void assertBlockNotPresent(Block block, BlockPos rel);

    public abstract void fail(String message);

    public abstract void succeed();

    public abstract void succeedWhen(Runnable assertions);

    public abstract void runAfterDelay(long delay, Runnable task);

    public abstract GameTestSequence startSequence();
}
