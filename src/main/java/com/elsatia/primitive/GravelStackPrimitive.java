package com.elsatia.primitive;

import com.elsatia.Freedom;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Place a single gravel block at the mob's current cell when it stands in water.
 *
 * <p>Per-mob cap counter advances on every placement — once the cap is
 * reached, further calls return {@link Result#CAP_REACHED} and the block
 * state is unchanged. The counter resets when the mob leaves the water or
 * when its tracker entry is pruned after {@link #INACTIVITY_PRUNE_TICKS}
 * of inactivity.
 *
 * <p>Static call surface:
 *
 * <pre>{@code
 * GravelStackPrimitive.tryStep(mob, maxStack) -> Result
 * }</pre>
 */
public final class GravelStackPrimitive {

    public static final int DEFAULT_MAX_STACK = 7;

    /** Ticks since last touch after which a tracker entry is pruned (≈ 10 s at 20 tps). */
    public static final long INACTIVITY_PRUNE_TICKS = 200L;

    private GravelStackPrimitive() {}

    public enum Result {
        PLACED,
        /**
         * Returned only when the mob leaves water while a tracker entry exists. This tells the
         * caller that stacking ended, not that a block was placed.
         */
        SUCCESS,
        GATE_FAILED,
        CAP_REACHED,
        PROTECTED
    }

    // mob UUID -> placement count + last-touched server-tick timestamp.
    private record PlacementRecord(int count, long lastTouchTick) {}

    private static final Map<UUID, PlacementRecord> TRACKERS = new ConcurrentHashMap<>();

    public static Result tryStep(Mob mob, int maxStack) {
        return tryStep(mob, maxStack, null);
    }

    /**
     * @param protection territory predicate; if non-null, called with the cell
     *                   the mob occupies — true ⇒ refuse to place (Result.PROTECTED).
     */
    public static Result tryStep(Mob mob, int maxStack,
                                 BiPredicate<Level, BlockPos> protection) {
        if (maxStack < 0) {
            throw new IllegalArgumentException("maxStack must be >= 0; got " + maxStack);
        }
        Objects.requireNonNull(mob, "mob must not be null");

        Level level = mob.level();
        if (!(level instanceof ServerLevel sl)) return Result.GATE_FAILED;

        BlockPos feet = mob.blockPosition();
        UUID uuid = mob.getUUID();

        // Water gate: abort early without touching the world if the mob has left
        // the water. Result is SUCCESS when the mob had placement progress (which
        // is cleared here), otherwise GATE_FAILED signals "nothing happened."
        if (!level.getFluidState(feet).is(FluidTags.WATER)) {
            // An entry exists even at count 0 once a call got past the water checks, for example
            // after PROTECTED. In that case this still reports SUCCESS.
            boolean hadProgress = TRACKERS.remove(uuid) != null;
            return hadProgress ? Result.SUCCESS : Result.GATE_FAILED;
        }

        // Cell must be a water block itself (waterlogged blocks fail here).
        BlockState feetState = level.getBlockState(feet);
        // The fluid-tag check above also accepts waterlogged blocks. This test narrows it to a
        // plain water block, and the progress is dropped either way.
        if (!feetState.is(Blocks.WATER)) {
            TRACKERS.remove(uuid);
            return Result.GATE_FAILED;
        }

        long nowTick = sl.getGameTime();
        PlacementRecord existing = TRACKERS.get(uuid);
        int count = (existing == null) ? 0 : existing.count();
        // The tick is touched before the protection and cap checks, so refused calls keep the
        // entry alive.
        TRACKERS.put(uuid, new PlacementRecord(count, nowTick));

        // Protection containment: never overwrite a protected cell the mob stands in.
        if (protection != null && protection.test(level, feet)) {
            return Result.PROTECTED;
        }

        // With maxStack 0, no gravel is ever placed. With the default of 7, the 8th call in water
        // returns CAP_REACHED.
        if (count >= maxStack) return Result.CAP_REACHED;

        // Replace the water cell with gravel.
        level.setBlockAndUpdate(feet, Blocks.GRAVEL.defaultBlockState());

        TRACKERS.put(uuid, new PlacementRecord(count + 1, nowTick));

        if (Freedom.shouldLogAction("GravelStack", mob)) {
            Freedom.logPrimitiveAction("GravelStack", mob,
                    "gravel at (" + feet.getX() + "," + feet.getY() + "," + feet.getZ() + ")"
                            + " count=" + (count + 1) + "/" + maxStack);
        }
        return Result.PLACED;
    }

    /** Prune trackers idle for {@link #INACTIVITY_PRUNE_TICKS}. Called once per server tick. */
    public static void serverTick(MinecraftServer server) {
        var overworld = server.overworld();
        if (overworld == null) return;
        long now = overworld.getGameTime();
        var it = TRACKERS.entrySet().iterator();
        while (it.hasNext()) {
            var rec = it.next().getValue();
            if ((now - rec.lastTouchTick()) >= INACTIVITY_PRUNE_TICKS) it.remove();
        }
    }

    public static void clearTrackersForTesting() {
        TRACKERS.clear();
    }

    public static int placementCountForTesting(UUID uuid) {
        PlacementRecord rec = TRACKERS.get(uuid);
        return rec == null ? 0 : rec.count();
    }
}
