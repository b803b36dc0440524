// Stand-in of the game's net.minecraft.world.level.block.entity.BlockEntity: the extra data a
// block such as a chest keeps at its position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected BlockEntity(BlockPos pos, BlockState blockState) {
    }
}
