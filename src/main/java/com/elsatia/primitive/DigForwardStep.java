package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.primitive.internal.LiquidProbe;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * One-block forward step: clears the feet and head cells in front of the mob,
 * fills the floor below them (default cobblestone) when it is air, and moves
 * the mob into the cleared cell.
 *
 * <p>Per-mob {@code DigForwardStep} count is capped at {@code maxDist}.
 * The count is tracked here — the mob never tracks its own step count.
 *
 * <p>Static call surface:
 *
 * <pre>{@code
 * DigForwardStep.tryStep(mob, maxDist, hardnessCap) -> Result
 * }</pre>
 */
public final class DigForwardStep {

    /**
     * The two-argument overloads pass DEFAULT_HARDNESS_CEILING; DEFAULT_MAX_DIST is only a
     * suggested value for callers to pass as maxDist.
     */
    public static final int   DEFAULT_MAX_DIST       = 16;
    public static final float DEFAULT_HARDNESS_CEILING = 3.0f;

    /** Ticks since last touch after which a tracker entry is pruned (≈ 10 s at 20 tps). */
    public static final long INACTIVITY_PRUNE_TICKS = 200L;

    private DigForwardStep() {}

    /**
     * Only STEPPED changes the world or advances the step count. Every other result leaves blocks
     * and the count as they were.
     */
    public enum Result {
        STEPPED,
        BLOCKED,
        GATE_FAILED,
        CAP_REACHED,
        LIQUID_HAZARD,
        PROTECTED
    }

    // mob UUID -> step count + last-touched server-tick timestamp.
    // Inactivity prune keeps this bounded.
    private record StepRecord(int count, long lastTouchTick) {}

    /**
     * Shared by all levels and keyed only by UUID, so one mob has a single count wherever it is.
     * Entries live until serverTick prunes them or the tests clear them.
     */
    private static final Map<UUID, StepRecord> TRACKERS = new ConcurrentHashMap<>();

    public static Result tryStep(Mob mob, int maxDist) {
        return tryStep(mob, maxDist, DEFAULT_HARDNESS_CEILING);
    }

    public static Result tryStep(Mob mob, int maxDist, float hardnessCeiling) {
        return tryStep(mob, maxDist, hardnessCeiling, null, null);
    }

    public static Result tryStep(Mob mob, int maxDist, float hardnessCeiling,
                                 BiPredicate<Level, BlockPos> protection) {
        return tryStep(mob, maxDist, hardnessCeiling, null, protection);
    }

    /**
     * @param fillOverride block placed at the forward floor cell when it is air.
     *                     {@code null} ⇒ {@link Blocks#COBBLESTONE}.
     */
    public static Result tryStep(Mob mob, int maxDist, float hardnessCeiling,
                                 BlockState fillOverride,
                                 BiPredicate<Level, BlockPos> protection) {
        // NaN needs its own test because NaN < 0f is false and would otherwise pass.
        if (hardnessCeiling < 0f || Float.isNaN(hardnessCeiling)) {
            throw new IllegalArgumentException(
                    "hardnessCeiling must be >= 0 and not NaN; got " + hardnessCeiling);
        }
        // Zero is allowed. With maxDist 0, every server-side call returns CAP_REACHED.
        if (maxDist < 0) {
            throw new IllegalArgumentException("maxDist must be >= 0; got " + maxDist);
        }
        Objects.requireNonNull(mob, "mob must not be null");

        // Gate: primitive accepts only ServerLevel.
        Level level = mob.level();
        // Client-side calls return here without creating or touching a tracker entry.
        if (!(level instanceof ServerLevel sl)) return Result.GATE_FAILED;

        UUID uuid = mob.getUUID();
        long nowTick = sl.getGameTime();
        StepRecord existing = TRACKERS.get(uuid);
        int count = (existing == null) ? 0 : existing.count();
        // The last-touch tick is refreshed before the cap check, so a mob sitting at its cap keeps
        // its entry alive for as long as it keeps calling.
        TRACKERS.put(uuid, new StepRecord(count, nowTick));

        if (count >= maxDist) return Result.CAP_REACHED;

        // getDirection is horizontal only, so the step never moves up or down. left and right feed
        // the side probes.
        Direction facing = mob.getDirection();
        Direction left   = facing.getCounterClockWise();
        Direction right  = facing.getClockWise();

        BlockPos feet        = mob.blockPosition();
        BlockPos forwardFeet = feet.relative(facing);
        BlockPos forwardHead = forwardFeet.above();
        BlockPos forwardFloor = forwardFeet.below();

        // Protection containment: every cell the step would touch (feet, head,
        // floor support) must be outside any active protection. Refuse the entire
        // step if any one is protected.
        if (protection != null) {
            // Checked before any block state is read. One protected cell refuses the whole step.
            if (protection.test(level, forwardFeet)
                    || protection.test(level, forwardHead)
                    || protection.test(level, forwardFloor)) {
                return Result.PROTECTED;
            }
        }

        // Forward feet column.
        BlockState ffState = sl.getBlockState(forwardFeet);
        FluidState ffFluid = ffState.getFluidState();
        // Fluid is tested before air because waterlogged blocks are not air but still carry fluid.
        if (!ffFluid.isEmpty()) return Result.LIQUID_HAZARD;
        if (!ffState.isAir()) {
            if (ffState.is(Blocks.BEDROCK))                return Result.BLOCKED;
            if (ffState.hasBlockEntity())                  return Result.BLOCKED;
            float ffHardness = ffState.getDestroySpeed(sl, forwardFeet);
            // A negative destroy speed marks an unbreakable block. A hardness exactly equal to the
            // ceiling is still dug.
            if (ffHardness < 0f || ffHardness > hardnessCeiling) return Result.BLOCKED;
        }

        // Forward head column (same rules).
        BlockState fhState = sl.getBlockState(forwardHead);
        FluidState fhFluid = fhState.getFluidState();
        if (!fhFluid.isEmpty()) return Result.LIQUID_HAZARD;
        if (!fhState.isAir()) {
            if (fhState.is(Blocks.BEDROCK))                return Result.BLOCKED;
            if (fhState.hasBlockEntity())                  return Result.BLOCKED;
            float fhHardness = fhState.getDestroySpeed(sl, forwardHead);
            if (fhHardness < 0f || fhHardness > hardnessCeiling) return Result.BLOCKED;
        }

        // Forward floor cell must support — will be filled if currently air. Never
        // step over water/lava.
        BlockState floorState = sl.getBlockState(forwardFloor);
        if (floorState.is(Blocks.WATER) || floorState.is(Blocks.LAVA)) {
            return Result.LIQUID_HAZARD;
        }
        // The floor is only filled when it is air. Any other non-liquid block is taken as support
        // as it is.
        boolean needsFloor = floorState.isAir();

        // Adjacent-liquid hazard scan around the feet cell (sides + below) and the
        // head cell (sides + above). Any liquid found refuses the step.
        if (LiquidProbe.scanForLiquid(sl, forwardFeet, facing, left, right, Direction.DOWN) != null) {
            return Result.LIQUID_HAZARD;
        }
        if (LiquidProbe.scanForLiquid(sl, forwardHead, facing, left, right, Direction.UP) != null) {
            return Result.LIQUID_HAZARD;
        }

        // Fill block — the caller may supply one instead of cobblestone.
        BlockState fill = (fillOverride != null) ? fillOverride : Blocks.COBBLESTONE.defaultBlockState();

        // Perform the dig: swing first (visible), break each cell, fill the floor.
        if (!ffState.isAir() || !fhState.isAir()) {
            // The swing happens only when at least one cell is actually broken.
            mob.swing(Freedom.swingHand(mob));
        }
        if (!ffState.isAir()) sl.destroyBlock(forwardFeet, true, mob);
        if (!fhState.isAir()) sl.destroyBlock(forwardHead, true, mob);
        if (needsFloor)       sl.setBlockAndUpdate(forwardFloor, fill);

        // Move into the now-open cell, centred on the block.
        mob.moveTo(forwardFeet.getX() + 0.5, forwardFeet.getY(), forwardFeet.getZ() + 0.5);
        // Cancel any inherited velocity to keep the mob from sliding past the dig.
        mob.setDeltaMovement(0, 0, 0);

        // Bump the cap counter and refresh activity timestamp.
        TRACKERS.put(uuid, new StepRecord(count + 1, nowTick));

        if (Freedom.shouldLogAction("DigForward", mob)) {
            Freedom.logPrimitiveAction("DigForward", mob,
                    "to (" + forwardFeet.getX() + "," + forwardFeet.getY() + "," + forwardFeet.getZ()
                            + ") dir=" + facing + " count=" + (count + 1) + "/" + maxDist);
        }
        return Result.STEPPED;
    }

    /** Prune trackers idle for {@link #INACTIVITY_PRUNE_TICKS}. Called once per server tick. */
    public static void serverTick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        long now = overworld.getGameTime();
        var it = TRACKERS.entrySet().iterator();
        while (it.hasNext()) {
            var rec = it.next().getValue();
            // Uses >=, so an entry idle for exactly 200 ticks is dropped and the mob's count
            // restarts at 0 on its next call.
            if ((now - rec.lastTouchTick()) >= INACTIVITY_PRUNE_TICKS) it.remove();
        }
    }

    public static void clearTrackersForTesting() {
        TRACKERS.clear();
    }

    public static int stepCountForTesting(UUID uuid) {
        StepRecord rec = TRACKERS.get(uuid);
        return rec == null ? 0 : rec.count();
    }
}
