// Stand-in of the game's net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
}
