// Stand-in of the game's net.minecraft.gametest.framework.GameTestHelper: a test's view of a
// level, with positions relative to the test's origin and assertions that throw. Scheduling
// (sequences, delays, succeedWhen, succeed) is the game's GameTest server's work, which is not
// part of the stand-in, so those calls do nothing here.
package net.minecraft.gametest.framework;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos rel) {
        return rel.offset(origin.getX(), origin.getY(), origin.getZ());
    }

    public BlockPos relativePos(BlockPos abs) {
        return abs.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public BlockState getBlockState(BlockPos rel) {
        return level.getBlockState(absolutePos(rel));
    }

    public void setBlock(BlockPos rel, Block block) {
        setBlock(rel, block.defaultBlockState());
    }

    public void setBlock(BlockPos rel, BlockState state) {
        level.setBlock(absolutePos(rel), state, Block.UPDATE_ALL);
    }

    /** Spawns a NoAI mob standing at the bottom centre of the cell. */
    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos rel) {
        E mob = type.create(level);
        BlockPos abs = absolutePos(rel);
        mob.moveTo(abs.getX() + 0.5, abs.getY(), abs.getZ() + 0.5);
        mob.setNoAi(true);
        level.addFreshEntity(mob);
        return mob;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public void assertBlock(BlockPos rel, Predicate<Block> predicate, String message) {
        assertTrue(predicate.test(getBlockState(rel).getBlock()), message + " at " + rel);
    }

    public void assertBlockPresent(Block block, BlockPos rel) {
        assertBlock(rel, b -> b == block, "Expected " + block);
    }

    public void assertBlockNotPresent(Block block, BlockPos rel) {
        assertBlock(rel, b -> b != block, "Did not expect " + block);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
    }

    public void succeedWhen(Runnable assertions) {
    }

    public void runAfterDelay(long delay, Runnable task) {
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence();
    }
}
