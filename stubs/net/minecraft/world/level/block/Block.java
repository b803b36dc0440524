// Stand-in of the game's net.minecraft.world.level.block.Block: a block type with its states.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    private Item item;
    String id = "unregistered";

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = stateWith(Map.of());
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The one state of this block with these property values. */
    public BlockState stateWith(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public String getDescriptionId() {
        return "block." + id.replace(':', '.');
    }

    @Override
    public Item asItem() {
        // Makes a plain item on first use, one per block; the game returns the block's registered
        // item instead.
        if (item == null) item = new Item();
        return item;
    }

    /** NeoForge's block extension: whether a living entity can climb this block. */
    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        return false;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
