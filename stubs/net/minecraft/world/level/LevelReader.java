// Stand-in of the game's net.minecraft.world.level.LevelReader.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isLoaded(BlockPos pos);

    @Deprecated
    default boolean hasChunkAt(BlockPos pos) {
        return isLoaded(pos);
    }
}
