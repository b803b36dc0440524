// Stand-in of the game's net.minecraft.gametest.framework.GameTestSequence: the steps of a test,
// which the game's GameTest server runs. That server is not part of the stand-in, so here it is
// bodiless and only lets the in-game tests compile.
package net.minecraft.gametest.framework;

public abstract class GameTestSequence {
    public abstract GameTestSequence thenExecute(Runnable step);

    public abstract GameTestSequence thenExecuteAfter(int ticks, Runnable step);

    public abstract GameTestSequence thenExecuteFor(int ticks, Runnable step);

    public abstract GameTestSequence thenWaitUntil(Runnable step);

    public abstract void thenSucceed();
}
