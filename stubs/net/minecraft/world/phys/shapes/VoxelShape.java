// Stand-in of the game's net.minecraft.world.phys.shapes.VoxelShape: empty, or one box in block
// units (0..1).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    /** The box in block units, or null when empty. */
    public AABB bounds() {
        return box;
    }

    /** True when the shape covers the whole face of its cell on that side. */
    public boolean coversFace(Direction face) {
        if (box == null) return false;
        boolean fullX = box.minX <= 0 && box.maxX >= 1;
        boolean fullY = box.minY <= 0 && box.maxY >= 1;
        boolean fullZ = box.minZ <= 0 && box.maxZ >= 1;
        return switch (face) {
            case UP -> box.maxY >= 1 && fullX && fullZ;
            case DOWN -> box.minY <= 0 && fullX && fullZ;
            case NORTH -> box.minZ <= 0 && fullX && fullY;
            case SOUTH -> box.maxZ >= 1 && fullX && fullY;
            case WEST -> box.minX <= 0 && fullY && fullZ;
            case EAST -> box.maxX >= 1 && fullY && fullZ;
        };
    }
}
