// Stand-in of the game's net.minecraft.world.level.block.SoundType; sounds are not modelled.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType SCAFFOLDING = new SoundType();

    private SoundType() {
    }
}
