// Stand-in of the game's net.minecraft.world.level.block.state.BlockState. States are interned
// per block, so equal states are the same object, as in the game.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.extensions.IBlockStateExtension;

public class BlockState extends BlockBehaviour.BlockStateBase implements IBlockStateExtension {

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    @Override
    protected BlockState withValues(Map<Property<?>, Comparable<?>> values) {
        return owner.stateWith(values);
    }
}
