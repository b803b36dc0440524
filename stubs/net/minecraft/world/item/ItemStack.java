// Stand-in of the game's net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    private final Item item;

    /**
     * Keeps no count; the game's stack made this way holds one item.
     */
    public ItemStack(ItemLike item) {
        this.item = item.asItem();
    }

    public boolean is(Item other) {
        return item == other;
    }
}
