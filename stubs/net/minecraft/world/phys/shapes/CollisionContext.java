// Stand-in of the game's net.minecraft.world.phys.shapes.CollisionContext: who asks for a shape.
// The stand-in only asks without an entity.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;

public interface CollisionContext {
    // Without an entity nothing is above anything.
    CollisionContext EMPTY = (shape, pos, canAscend) -> false;

    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);

    static CollisionContext empty() {
        return EMPTY;
    }
}
