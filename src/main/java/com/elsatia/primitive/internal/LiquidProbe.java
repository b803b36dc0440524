package com.elsatia.primitive.internal;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Shared read-only probe: which liquid (if any) touches the target, seen from a small outward face list.
 */
public final class LiquidProbe {

    private LiquidProbe() {}

    /** Which concrete liquid {@link #scanForLiquid} found next to the target. */
    public enum LiquidKind { WATER, LAVA }

    /**
     * Probes the blocks next to {@code targetPos} across {@code faces}, in order. The first face holding water or
     * lava wins; within a face, water is checked before lava.
     *
     * @param faces the faces to probe - caller picks (e.g. {@link #NSEW_DOWN}, {@link #NSEW_UP})
     * @return the first liquid kind touching {@code targetPos} from one of {@code faces}, or {@code null} if none found
     */
    @Nullable
    public static LiquidKind scanForLiquid(Level level, BlockPos targetPos, Direction... faces) {
        // Faces are probed in the caller's order and the first liquid wins. With NSEW_DOWN, water
        // to the north and lava below report WATER. An empty face list returns null.
        for (Direction face : faces) {
            BlockState bs = level.getBlockState(targetPos.relative(face));
            // Only the water and lava blocks themselves match. A waterlogged block is a different
            // block and is not reported.
            if (bs.is(Blocks.WATER)) return LiquidKind.WATER;
            if (bs.is(Blocks.LAVA)) return LiquidKind.LAVA;
        }
        return null;
    }

    /** Side-cardinals plus {@link Direction#DOWN}. */
    public static final Direction[] NSEW_DOWN = { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST,
            Direction.DOWN };

    /** Side-cardinals plus {@link Direction#UP}, for checking whether liquid is right overhead of the target. */
    public static final Direction[] NSEW_UP = { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST,
            Direction.UP };
}
