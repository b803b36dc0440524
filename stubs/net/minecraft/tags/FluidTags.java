// Stand-in of the game's net.minecraft.tags.FluidTags.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /**
     * A tag key here is only a name; the game's also carries the fluid registry.
     */
    public static final TagKey<Fluid> WATER = new TagKey<>("minecraft:water");
    public static final TagKey<Fluid> LAVA = new TagKey<>("minecraft:lava");

    private FluidTags() {
    }
}
