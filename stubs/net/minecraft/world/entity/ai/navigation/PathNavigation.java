// Stand-in of the game's net.minecraft.world.entity.ai.navigation.PathNavigation: records the
// target it is asked to move to; there is no pathfinding, so the mob does not walk.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;

public class PathNavigation {
    private BlockPos targetPos;

    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetPos = BlockPos.containing(x, y, z);
        return true;
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean isDone() {
        return targetPos == null;
    }

    public void stop() {
        this.targetPos = null;
    }
}
