package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * WATER_SWIM_UP: when the mob's feet are in water, raise its vertical velocity to at least
 * {@link #SWIM_UP_VELOCITY} so it surfaces. Idempotent — the velocity is clamped, not added.
 */
public final class WaterSwimUpPrimitive implements EscapePrimitive {

    /** Minimum upward velocity applied per call. */
    private static final double SWIM_UP_VELOCITY = 0.15;

    @Override
    public String name() {
        return "water-swim-up";
    }

    @Override
    public boolean canApply(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob)) return false;
        BlockPos feet = entity.blockPosition();
        // Only the feet cell is tested. Any fluid in the water tag matches, flowing as well as
        // source.
        return entity.level().getFluidState(feet).is(FluidTags.WATER);
    }

    @Override
    public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
        if (!(entity instanceof Mob mob)) return false;
        Vec3 v = mob.getDeltaMovement();
        // Taking the max keeps faster upward motion. For example, -0.3 becomes 0.15 while 0.4
        // stays 0.4.
        mob.setDeltaMovement(v.x, Math.max(v.y, SWIM_UP_VELOCITY), v.z);
        // logPrimitiveAction applies its own 40-tick throttle; there is no shouldLogAction gate.
        Freedom.logPrimitiveAction("WaterSwimUp", mob, "");
        return true;
    }
}
