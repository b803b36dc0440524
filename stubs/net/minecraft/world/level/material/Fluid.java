// Stand-in of the game's net.minecraft.world.level.material.Fluid: a fluid type and its tag.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public abstract class Fluid {
    private final TagKey<Fluid> tag;
    private final FluidState defaultState;

    protected Fluid(TagKey<Fluid> tag) {
        this.tag = tag;
        this.defaultState = new FluidState(this, 0, false, false);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> key) {
        return tag != null && tag.equals(key);
    }
}
