/*
 * Holds the mod's deferred block register and its one entry, climb_scaffold, whose properties make
 * it break instantly, let light through, play scaffolding sounds and never allow spawns, conduct
 * redstone, suffocate or block view. The entry is only created once register(modBus) hooks the
 * register to the mod event bus, so that call must happen while the mod is being constructed.
 */
package com.elsatia.block;

import com.elsatia.Freedom;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block registration for Freedom. */
public final class FreedomBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Freedom.MOD_ID);

    /**
     * The supplier defers building the block until the register fires. dynamicShape stops the game
     * from caching the block's shape per state.
     */
    public static final DeferredBlock<ClimbScaffoldBlock> CLIMB_SCAFFOLD = BLOCKS.register(
            "climb_scaffold",
            () -> new ClimbScaffoldBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .noOcclusion()
                    .sound(SoundType.SCAFFOLDING)
                    .strength(0.0F)
                    .isValidSpawn((state, level, pos, entity) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)
                    .dynamicShape()));

    private FreedomBlocks() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}
