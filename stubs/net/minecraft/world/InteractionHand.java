// Stand-in of the game's net.minecraft.world.InteractionHand.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
