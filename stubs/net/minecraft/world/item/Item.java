// Stand-in of the game's net.minecraft.world.item.Item.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    @Override
    public Item asItem() {
        return this;
    }

    @Override
    public String toString() {
        return id;
    }
}
