// Stand-in of the game's net.minecraft.world.item.Items.
package net.minecraft.world.item;

public final class Items {
    public static final Item IRON_HELMET = new Item();

    private Items() {
    }
}
