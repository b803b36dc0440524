package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.primitive.internal.LiquidProbe;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One-block vertical ascent: breaks the block directly above the mob's head,
 * places a filler block (default cobblestone) at the mob's feet position,
 * then moves the mob up one block onto the filler.
 *
 * <p>Per-mob {@code DigUpStep} count is capped at {@code maxHeight}.
 * The count is tracked here — the mob never tracks its own ascent count.
 *
 * <p>Static call surface:
 *
 * <pre>{@code
 * DigUpStep.tryStep(mob, maxHeight, hardnessCap) -> Result
 * }</pre>
 */
public final class DigUpStep {

    /**
     * DEFAULT_MAX_HEIGHT is only a suggested value for callers to pass as maxHeight.
     */
    public static final int   DEFAULT_MAX_HEIGHT       = 16;
    public static final float DEFAULT_HARDNESS_CEILING = 3.0f;

    /** Ticks since last touch after which a tracker entry is pruned (≈ 10 s at 20 tps). */
    public static final long INACTIVITY_PRUNE_TICKS = 200L;

    private DigUpStep() {}

    public enum Result {
        DUG,
        BLOCKED,
        GATE_FAILED,
        CAP_REACHED,
        LIQUID_HAZARD,
        FALLING_BLOCK_OVERHEAD,
        PROTECTED
    }

    // mob UUID -> ascent count + last-touched server-tick timestamp.
    private record AscentRecord(int count, long lastTouchTick) {}

    /**
     * Separate from DigForwardStep's map, so ascent and forward counts are capped independently
     * for the same mob.
     */
    private static final Map<UUID, AscentRecord> TRACKERS = new ConcurrentHashMap<>();

    public static Result tryStep(Mob mob, int maxHeight) {
        return tryStep(mob, maxHeight, DEFAULT_HARDNESS_CEILING);
    }

    public static Result tryStep(Mob mob, int maxHeight, float hardnessCeiling) {
        return tryStep(mob, maxHeight, hardnessCeiling, null, null);
    }

    public static Result tryStep(Mob mob, int maxHeight, float hardnessCeiling,
                                 BiPredicate<Level, BlockPos> protection) {
        return tryStep(mob, maxHeight, hardnessCeiling, null, protection);
    }

    /**
     * @param fillOverride block placed at the mob's vacated feet cell.
     *                     {@code null} ⇒ {@link Blocks#COBBLESTONE}.
     * @param protection   per-cell predicate; refuses the step if the ceiling
     *                     cell or the feet cell is protected.
     */
    public static Result tryStep(Mob mob, int maxHeight, float hardnessCeiling,
                                 BlockState fillOverride,
                                 BiPredicate<Level, BlockPos> protection) {
        if (hardnessCeiling < 0f || Float.isNaN(hardnessCeiling)) {
            throw new IllegalArgumentException(
                    "hardnessCeiling must be >= 0 and not NaN; got " + hardnessCeiling);
        }
        if (maxHeight < 0) {
            throw new IllegalArgumentException("maxHeight must be >= 0; got " + maxHeight);
        }
        Objects.requireNonNull(mob, "mob must not be null");

        Level level = mob.level();
        if (!(level instanceof ServerLevel sl)) return Result.GATE_FAILED;

        UUID uuid = mob.getUUID();
        BlockPos feet    = mob.blockPosition();      // block at the mob's feet
        // A mob two blocks tall fills feet and feet+1, so the cell to break is feet+2. For
        // example, feet at y=64 puts the ceiling at y=66.
        BlockPos ceiling = feet.above(2);            // block directly above the mob's head
        long nowTick     = sl.getGameTime();

        AscentRecord existing = TRACKERS.get(uuid);
        int count = (existing == null) ? 0 : existing.count();
        // The tick is touched before the cap check, so refused calls still keep the entry from
        // being pruned.
        TRACKERS.put(uuid, new AscentRecord(count, nowTick));

        // Zero is allowed. With maxHeight 0, every server-side call returns CAP_REACHED.
        if (count >= maxHeight) return Result.CAP_REACHED;

        // Protection containment: the ceiling block and the cell we will backfill
        // — both mutated by this primitive — must be outside any active protection.
        // Refuse the entire ascent if either is protected.
        if (protection != null
                && (protection.test(level, ceiling) || protection.test(level, feet))) {
            return Result.PROTECTED;
        }

        // Bounds: refuse when the ceiling is at or above the top buildable cell.
        if (ceiling.getY() >= sl.getMaxBuildHeight() - 1) return Result.BLOCKED;

        // Vacated feet cell: cannot contain a block entity. Plain water or lava is
        // fine — the fill block replaces it; other fluid-bearing blocks are refused.
        BlockState feetState = sl.getBlockState(feet);
        if (feetState.hasBlockEntity()) return Result.BLOCKED;
        // Waterlogged blocks report fluid but are not WATER or LAVA blocks, so they land here.
        if (!feetState.getFluidState().isEmpty()
                && !feetState.is(Blocks.WATER) && !feetState.is(Blocks.LAVA)) {
            return Result.BLOCKED;
        }

        // Ceiling cell: cannot be air (nothing to break), bedrock, or a block entity;
        // cannot exceed the hardness cap.
        BlockState ceilingState = sl.getBlockState(ceiling);
        // Air overhead means there is nothing to break, so this primitive needs a solid ceiling to
        // act at all.
        if (ceilingState.isAir())                                            return Result.BLOCKED;
        if (ceilingState.is(Blocks.BEDROCK))                                 return Result.BLOCKED;
        if (ceilingState.hasBlockEntity())                                   return Result.BLOCKED;
        float hardness = ceilingState.getDestroySpeed(sl, ceiling);
        if (hardness < 0f || hardness > hardnessCeiling)                     return Result.BLOCKED;

        // Adjacent-liquid hazard scan around the ceiling cell (cardinal sides + above).
        if (LiquidProbe.scanForLiquid(sl, ceiling, LiquidProbe.NSEW_UP) != null) {
            return Result.LIQUID_HAZARD;
        }

        // Falling-block hazard: gravel/sand directly above the breach would drop
        // onto the mob.
        BlockState aboveCeilingState = sl.getBlockState(ceiling.above());
        // Only the single cell directly above the breach is checked. Falling blocks further up are
        // not looked at.
        if (aboveCeilingState.getBlock() instanceof FallingBlock) {
            return Result.FALLING_BLOCK_OVERHEAD;
        }

        // Optional override fill; defaults to cobblestone.
        BlockState fill = (fillOverride != null) ? fillOverride : Blocks.COBBLESTONE.defaultBlockState();

        // Swing first (visible), break the ceiling cell with item drops, place the
        // filler block at the mob's feet cell, then move the mob up onto it.
        mob.swing(Freedom.swingHand(mob));
        boolean broke = sl.destroyBlock(ceiling, true, mob);
        // If the break fails, return before the fill is placed, so the feet cell and the count
        // stay unchanged. The swing has already played.
        if (!broke) return Result.BLOCKED;

        // The fill goes into the cell the mob still occupies. The moveTo below lifts the mob onto
        // it.
        sl.setBlockAndUpdate(feet, fill);

        // Move the mob up by one block; resulting y now equals feet.y + 1.
        mob.moveTo(feet.getX() + 0.5, feet.getY() + 1, feet.getZ() + 0.5);
        mob.setDeltaMovement(0, 0, 0);

        TRACKERS.put(uuid, new AscentRecord(count + 1, nowTick));

        if (Freedom.shouldLogAction("DigUp", mob)) {
            Freedom.logPrimitiveAction("DigUp", mob,
                    "broke " + ceilingState.getBlock().getDescriptionId()
                            + " at (" + ceiling.getX() + "," + ceiling.getY() + "," + ceiling.getZ() + ")"
                            + " placed " + fill.getBlock().getDescriptionId()
                            + " at (" + feet.getX() + "," + feet.getY() + "," + feet.getZ() + ")"
                            + " count=" + (count + 1) + "/" + maxHeight);
        }
        return Result.DUG;
    }

    /** Prune trackers idle for {@link #INACTIVITY_PRUNE_TICKS}. Called once per server tick. */
    public static void serverTick(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        long now = overworld.getGameTime();
        var it = TRACKERS.entrySet().iterator();
        while (it.hasNext()) {
            var rec = it.next().getValue();
            // Uses >=, so after 200 idle ticks the ascent count restarts at 0.
            if ((now - rec.lastTouchTick()) >= INACTIVITY_PRUNE_TICKS) it.remove();
        }
    }

    public static void clearTrackersForTesting() {
        TRACKERS.clear();
    }

    public static int ascentCountForTesting(UUID uuid) {
        AscentRecord rec = TRACKERS.get(uuid);
        return rec == null ? 0 : rec.count();
    }
}
