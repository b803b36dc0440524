// Stand-in of the game's net.minecraft.world.level.material.FlowingFluid: water or lava, with a
// source type and a flowing type. Flow itself is not modelled.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FlowingFluid extends Fluid {
    FlowingFluid sourceType;
    FlowingFluid flowingType;

    FlowingFluid(TagKey<Fluid> tag) {
        super(tag);
    }

    public FluidState getSource(boolean falling) {
        return new FluidState(sourceType, 8, true, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(flowingType, amount, false, falling);
    }
}
