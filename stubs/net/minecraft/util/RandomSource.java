// Stand-in of the game's net.minecraft.util.RandomSource, handed to block ticks.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        return new RandomSource() {
        };
    }
}
