package com.elsatia.api;

import com.elsatia.Freedom;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.LivingEntity;

/**
 * Global ordered registry of {@link EscapePrimitive}s.
 *
 * <p>The backing list is a {@link CopyOnWriteArrayList}, so iteration is
 * safe while primitives are being registered.
 */
public final class RescueRegistry {

    /**
     * Copy-on-write: each register() copies the whole list. This suits rare registration and
     * frequent iteration from tick code.
     */
    private static final List<EscapePrimitive> PRIMITIVES = new CopyOnWriteArrayList<>();

    private RescueRegistry() {}

    public static void register(EscapePrimitive primitive) {
        // There is no duplicate check, so a primitive registered twice is tried twice per pass.
        PRIMITIVES.add(primitive);
    }

    public static int size() {
        return PRIMITIVES.size();
    }

    // Return an unmodifiable view so callers that iterate cannot mutate the
    // live list; additions go through register().
    public static List<EscapePrimitive> all() {
        return Collections.unmodifiableList(PRIMITIVES);
    }

    /**
     * Tries every registered primitive in registration order
     * (canApply + tryEscape for each) until one returns {@code true}.
     * Logs a NO-OP line via {@link Freedom#onInvocationNoOp} when none does.
     */
    public static boolean tryAll(LivingEntity entity, EscapeContext ctx) {
        return tryMatching(entity, ctx, true);
    }

    /**
     * Placement-only counterpart of {@link #tryAll}: skips every primitive
     * that reports {@link EscapePrimitive#isDestructive()} == true and asks
     * only the non-destructive primitives to escape. Logs a NO-OP line via
     * {@link Freedom#onInvocationNoOp} when none succeeds.
     */
    public static boolean tryPlacementOnly(LivingEntity entity, EscapeContext ctx) {
        return tryMatching(entity, ctx, false);
    }

    // Shared implementation for tryAll (include all primitives) and
    // tryPlacementOnly (skip destructive primitives).
    private static boolean tryMatching(LivingEntity entity, EscapeContext ctx,
                                        boolean includeDestructive) {
        // The first primitive whose canApply and tryEscape both return true wins. Later ones are
        // not consulted.
        for (EscapePrimitive p : PRIMITIVES) {
            // isDestructive() is checked first, so a destructive primitive's canApply never runs
            // in a placement-only pass.
            if (!includeDestructive && p.isDestructive()) continue;
            if (p.canApply(entity, ctx) && p.tryEscape(entity, ctx)) {
                return true;
            }
        }
        // Reached on every failed pass, including when the registry is empty. Freedom's per-UUID
        // throttle limits how often this produces a line.
        Freedom.onInvocationNoOp(entity, ctx);
        return false;
    }
}
