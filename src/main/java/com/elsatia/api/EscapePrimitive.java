package com.elsatia.api;

import net.minecraft.world.entity.LivingEntity;

/**
 * One way of freeing an entity. RescueRegistry calls canApply, then tryEscape; the first true from
 * tryEscape ends the pass.
 */
public interface EscapePrimitive {

    /**
     * Defaults to true, so tryEscape is the only gate unless this is overridden.
     */
    default boolean canApply(LivingEntity entity, EscapeContext ctx) {
        return true;
    }

    /**
     * Returns true only when an escape was carried out. false lets the next registered primitive
     * try.
     */
    boolean tryEscape(LivingEntity entity, EscapeContext ctx);

    String name();

    /**
     * Describes whether this primitive mutates the world in a non-reversible
     * way (block placement or block destruction). Defaults to {@code false}.
     * {@link RescueRegistry#tryPlacementOnly} skips primitives that return
     * {@code true}.
     *
     * <p>This is self-reported metadata, not a security boundary: any
     * registered primitive can return whatever it likes here.
     */
    default boolean isDestructive() {
        return false;
    }

    /**
     * Returns a short human-readable reason explaining why this primitive
     * cannot fire for the given (entity, ctx) pair, or {@code null} if no
     * gate blocks it.
     *
     * <p>Diagnostic-only helper. Read by
     * {@link com.elsatia.Freedom#onInvocationNoOp} to populate the NO-OP log
     * line, which is throttled per entity UUID.
     *
     * <p>Default implementation returns {@code null}. Implementations should
     * mirror the gate sequence their {@link #tryEscape} runs, otherwise the
     * diagnostic line understates why the primitive didn't fire.
     */
    default String gateFailureReason(LivingEntity entity, EscapeContext ctx) {
        return null;
    }
}
