// Stand-in of the game's net.minecraft.world.level.material.MapColor; map colours are not
// modelled.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor SAND = new MapColor();

    private MapColor() {
    }
}
