package com.elsatia.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Predicate consulted before mutating a block; returns {@code true} when the
 * position is protected. {@link EscapeContext#ALLOW_ALL} is provided for
 * contexts with no protection semantics.
 */
@FunctionalInterface
public interface BlockProtectionPredicate {
    /**
     * true forbids changing the block at pos; false lets it change.
     */
    boolean isProtected(Level level, BlockPos pos);
}
