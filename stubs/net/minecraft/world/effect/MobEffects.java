// Stand-in of the game's net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    /**
     * A direct holder around a bare effect, where the game's constant is a registered effect.
     */
    public static final Holder<MobEffect> FIRE_RESISTANCE = Holder.direct(new MobEffect());

    private MobEffects() {
    }
}
