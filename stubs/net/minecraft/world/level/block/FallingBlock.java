// Stand-in of the game's net.minecraft.world.level.block.FallingBlock (gravel, sand). Falling is
// not modelled; the type is what callers test.
package net.minecraft.world.level.block;

public abstract class FallingBlock extends Block {
    protected FallingBlock(Properties properties) {
        super(properties);
    }
}
