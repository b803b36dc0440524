// Stand-in of the game's net.minecraft.world.entity.ai.control.JumpControl: takes a jump request;
// there is no physics to act on it.
package net.minecraft.world.entity.ai.control;

public class JumpControl {
    public void jump() {
    }
}
