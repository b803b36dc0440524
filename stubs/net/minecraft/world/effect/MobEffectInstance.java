// Stand-in of the game's net.minecraft.world.effect.MobEffectInstance.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * Both constructors drop their arguments; the game's keeps effect, duration and amplifier.
 */
public class MobEffectInstance {
    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
    }
}
