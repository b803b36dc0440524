// Stand-in of the game's net.minecraft.gametest.framework.GameTestAssertException.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
