// Stand-in of the game's net.minecraft.core.Holder: a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
        };
    }
}
