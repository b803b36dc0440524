// Stand-in of the game's net.minecraft.gametest.framework.GameTestSequence: the steps of a test,
// which the game's GameTest server runs. That server is not part of the stand-in, so the steps
// are accepted and not run.
package net.minecraft.gametest.framework;

public class GameTestSequence {

    public GameTestSequence thenExecute(Runnable step) {
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable step) {
        return this;
    }

    public GameTestSequence thenExecuteFor(int ticks, Runnable step) {
        return this;
    }

    public GameTestSequence thenWaitUntil(Runnable step) {
        return this;
    }

    public void thenSucceed() {
    }
}
