// Stand-in of the game's net.minecraft.world.level.material.FluidState: a fluid type with its
// amount (1..8), source flag and falling flag.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean source, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.source = source;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** Height of the fluid surface inside its cell. */
    public float getOwnHeight() {
        return amount / 9.0F;
    }

    /** The liquid block that holds this fluid on its own, or air for no fluid. */
    public BlockState createLegacyBlock() {
        if (isEmpty()) return Blocks.AIR.defaultBlockState();
        int level = source ? 0 : falling ? 8 : 8 - amount;
        return (is(net.minecraft.tags.FluidTags.LAVA) ? Blocks.LAVA : Blocks.WATER)
                .defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }
}
