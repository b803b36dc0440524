package com.elsatia.primitive;

/**
 * Shared default tuning values for the primitives.
 */
final class PrimitiveDefaults {
    /** Maximum block hardness threshold. */
    static final float DEFAULT_HARDNESS_CEILING = 3.0f;

    /** Inactivity gap (ticks) used for pruning. */
    static final long INACTIVITY_PRUNE_TICKS = 200L;

    /**
     * Holds only constants; never instantiated.
     */
    private PrimitiveDefaults() {
        // Utility class.
    }
}
