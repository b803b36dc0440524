package com.elsatia.api;

import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Inputs for one escape attempt. protection is required; every other reference component may be
 * null.
 */
public record EscapeContext(
        @Nullable BlockPos anchor,
        int stuckTicks,
        BlockProtectionPredicate protection,
        @Nullable String source,
        @Nullable BlockPos targetPos,
        @Nullable BlockPos patrolTarget,
        @Nullable Integer maxColumnTopY
) {
    /** Context with no protection semantics — every position is considered mutable. */
    public static final BlockProtectionPredicate ALLOW_ALL = (level, pos) -> false;

    /**
     * Null protection is rejected so that "no protection" has to be chosen explicitly with
     * ALLOW_ALL.
     */
    public EscapeContext {
        Objects.requireNonNull(protection, "protection (use EscapeContext.ALLOW_ALL to opt out)");
    }

    /**
     * Convenience constructor for callers that don't cap column top Y.
     * Equivalent to {@code new EscapeContext(anchor, stuckTicks, protection,
     * source, targetPos, patrolTarget, null)}.
     */
    public EscapeContext(
            @Nullable BlockPos anchor,
            int stuckTicks,
            BlockProtectionPredicate protection,
            @Nullable String source,
            @Nullable BlockPos targetPos,
            @Nullable BlockPos patrolTarget
    ) {
        this(anchor, stuckTicks, protection, source, targetPos, patrolTarget, null);
    }

    /**
     * Every freeform overload leaves anchor and maxColumnTopY null. This one also uses ALLOW_ALL.
     */
    public static EscapeContext freeform(int stuckTicks) {
        return new EscapeContext(null, stuckTicks, ALLOW_ALL, null, null, null, null);
    }

    public static EscapeContext freeform(int stuckTicks, BlockProtectionPredicate protection) {
        return new EscapeContext(null, stuckTicks, protection, null, null, null, null);
    }

    public static EscapeContext freeform(int stuckTicks, BlockProtectionPredicate protection, String source) {
        return new EscapeContext(null, stuckTicks, protection, source, null, null, null);
    }

    /**
     * Create a context carrying the navigation target position.
     */
    public static EscapeContext freeform(int stuckTicks, BlockProtectionPredicate protection,
                                          String source, BlockPos targetPos) {
        return new EscapeContext(null, stuckTicks, protection, source, targetPos, null, null);
    }

    /**
     * Create a context carrying both the navigation target
     * ({@code targetPos}) and a patrol waypoint ({@code patrolTarget}).
     */
    public static EscapeContext freeform(int stuckTicks, BlockProtectionPredicate protection,
                                          String source, BlockPos targetPos,
                                          BlockPos patrolTarget) {
        return new EscapeContext(null, stuckTicks, protection, source, targetPos, patrolTarget, null);
    }

    /**
     * Create a context carrying only a patrol waypoint (no navigation target).
     */
    public static EscapeContext forPatrol(int stuckTicks, BlockProtectionPredicate protection,
                                          String source, BlockPos patrolTarget) {
        // targetPos is left null and only the patrol waypoint is set.
        return new EscapeContext(null, stuckTicks, protection, source, null, patrolTarget, null);
    }

    /**
     * Returns a copy of this context with {@link #maxColumnTopY} set.
     */
    public EscapeContext withMaxColumnTopY(@Nullable Integer maxColumnTopY) {
        // Records are immutable, so this builds a new context and leaves the receiver unchanged.
        // Passing null removes the cap.
        return new EscapeContext(anchor, stuckTicks, protection, source, targetPos,
                patrolTarget, maxColumnTopY);
    }
}
