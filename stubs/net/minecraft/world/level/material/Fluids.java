// Stand-in of the game's net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/**
 * Unlike the game's, these fluids are not put in the fluid registry.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid(null) {
    };
    public static final FlowingFluid WATER = new FlowingFluid(FluidTags.WATER);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid(FluidTags.WATER);
    public static final FlowingFluid LAVA = new FlowingFluid(FluidTags.LAVA);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid(FluidTags.LAVA);

    static {
        for (FlowingFluid f : new FlowingFluid[] {WATER, FLOWING_WATER}) {
            f.sourceType = WATER;
            f.flowingType = FLOWING_WATER;
        }
        for (FlowingFluid f : new FlowingFluid[] {LAVA, FLOWING_LAVA}) {
            f.sourceType = LAVA;
            f.flowingType = FLOWING_LAVA;
        }
    }

    private Fluids() {
    }
}
