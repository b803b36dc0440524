// Stand-in of NeoForge's net.neoforged.neoforge.registries.DeferredBlock.
package net.neoforged.neoforge.registries;

import net.minecraft.world.level.block.Block;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    protected DeferredBlock(String id) {
        super(id);
    }
}
