package com.elsatia.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Temporary climbing block placed by the climb primitives. A mob stands inside it and climbs it
 * as a ladder; its top face is sturdy so a mob can stand on the column. It needs no support and
 * never collapses. Each placed block removes itself after {@link #FUSE_TICKS}, so a column left
 * behind (for example in a chunk that unloaded before teardown) clears on its own.
 */
public class ClimbScaffoldBlock extends Block {

    /** 300 ticks is the per-block 15s fuse at 20 TPS. */
    public static final int FUSE_TICKS = 300;

    public ClimbScaffoldBlock(Properties properties) {
        super(properties);
    }

    /** True for this block's states and no other. */
    public static boolean is(BlockState state) {
        return state.getBlock() instanceof ClimbScaffoldBlock;
    }

    /** The state the primitives place. */
    public static BlockState placementState() {
        return FreedomBlocks.CLIMB_SCAFFOLD.get().defaultBlockState();
    }

    // Placing the block starts its fuse.
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (level instanceof ServerLevel serverLevel && !oldState.is(this)) {
            serverLevel.scheduleTick(pos, this, FUSE_TICKS);
        }
    }

    // The fuse ran out: the block turns to air without drops.
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    // A mob above the block stands on it; a mob inside it, or a query without an entity, finds
    // the cell open, so callers treat a scaffold cell as passable.
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return context.isAbove(Shapes.block(), pos, true) ? Shapes.block() : Shapes.empty();
    }

    // The top face is sturdy, so a mob standing on the column passes the sturdy-floor gates.
    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.block();
    }

    @Override
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        return true;
    }
}
