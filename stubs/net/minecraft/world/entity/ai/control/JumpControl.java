// Stand-in of the game's net.minecraft.world.entity.ai.control.JumpControl: records a jump
// request; there is no physics to act on it.
package net.minecraft.world.entity.ai.control;

public class JumpControl {
    protected boolean jump;

    public void jump() {
        this.jump = true;
    }
}
