// Stand-in of NeoForge's net.neoforged.neoforge.common.extensions.IBlockStateExtension.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IBlockStateExtension {
    private BlockState self() {
        return (BlockState) this;
    }

    default boolean isLadder(LevelReader level, BlockPos pos, LivingEntity entity) {
        return self().getBlock().isLadder(self(), level, pos, entity);
    }
}
