package com.elsatia.primitive;

import com.elsatia.Freedom;

import java.util.Iterator;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Bounded, safe block-destruction action primitive.
 *
 * <p>This is <b>not</b> an {@link com.elsatia.api.EscapePrimitive}. It is a
 * reusable building block that callers may opt into explicitly, under
 * <b>all</b> of the following constraints:
 *
 * <ul>
 *   <li>Never break an unbreakable block (vanilla destroy-speed {@code < 0}).</li>
 *   <li>Never break a block with a hardness strictly greater than the
 *       caller-supplied ceiling (default {@value #DEFAULT_HARDNESS_CEILING}).</li>
 *   <li>Never break a block guarded by the supplied {@code protection}
 *       predicate; a {@code null} predicate means "no protection check".</li>
 *   <li>Never exceed the per-mob budget
 *       (default {@value #DEFAULT_DIG_BUDGET}).</li>
 *   <li>Never reach more than the caller-supplied squared distance
 *       (default {@value #DEFAULT_REACH_SQ}) from the mob's eye position.</li>
 *   <li>Never break a block with a {@code BlockEntity} (containers,
 *       spawners, furnaces, etc.).</li>
 *   <li>Never break a waterlogged or fluid-bearing host that is not itself
 *       a fluid block (a "wall in water" stays a wall).</li>
 * </ul>
 *
 * <p><b>Protection wiring:</b> callers that want protection must supply their own
 * {@link BiPredicate BiPredicate&lt;Level, BlockPos&gt;}. The
 * no-predicate overloads treat null as "no protection check".
 *
 * <p>Per-mob state lives in a {@link ConcurrentHashMap} keyed by entity UUID;
 * entries are pruned after {@value #INACTIVITY_PRUNE_TICKS} ticks of
 * inactivity, so the map cannot grow unbounded over a server's lifetime.
 */
public final class BreakBlockPrimitive {

    /** Default dig budget per mob. */
    public static final int DEFAULT_DIG_BUDGET = 16;

    /**
     * Default hardness ceiling. Blocks with {@code destroySpeed} strictly
     * greater than this are never broken.
     */
    public static final float DEFAULT_HARDNESS_CEILING = 3.0F;

    /**
     * Default max squared distance from the mob's eye position, in blocks
     * squared. {@code 20.25 == 4.5^2}, i.e. 4.5 blocks.
     */
    public static final double DEFAULT_REACH_SQ = 4.5D * 4.5D;

    /** Per-mob tracker inactivity window after which the entry is pruned. */
    public static final long INACTIVITY_PRUNE_TICKS = 200L;

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private BreakBlockPrimitive() {}

    /** Per-mob budget tracker. Immutable record -- replaced via {@link ConcurrentHashMap#put}. */
    private record BreakRecord(int count, long lastTouchTick) {}

    /**
     * Outcome of a {@link #tryBreak} call.
     */
    public enum Result {
        /** A block was successfully destroyed; counted against the budget. */
        BROKEN,
        /** Refused: block is unbreakable, has a BlockEntity, is a fluid host, exceeds hardness, or destroy failed. */
        BLOCKED,
        /** Block at target is already air; nothing to do, no count increment. */
        ALREADY_AIR,
        /** Target centre is farther from the mob's eyes than the allowed reach. */
        NOT_INSIDE_REACH,
        /** Mob has already exhausted its dig budget. */
        CAP_REACHED,
        /** Entry gate failed (null level, mob in another level, or target not loaded). */
        GATE_FAILED,
        /** Caller-supplied protection predicate vetoed the target. */
        PROTECTED
    }

    // ===== Public overloads (dropItems = false by default) =====

    /**
     * Convenience overload: {@code dropItems = false}, default budget,
     * default ceiling, default reach, no caller protection predicate.
     */
    public static Result tryBreak(ServerLevel level, Mob mob, BlockPos target) {
        // Passes a null protection predicate, so only the built-in gates apply to this call.
        return tryBreak(level, mob, target, DEFAULT_DIG_BUDGET, DEFAULT_HARDNESS_CEILING,
            false, DEFAULT_REACH_SQ, null);
    }

    /**
     * Convenience overload with explicit {@code dropItems} flag and defaults
     * for everything else. The boolean controls whether
     * {@link Level#destroyBlock} drops the loot on success.
     */
    public static Result tryBreak(ServerLevel level, Mob mob, BlockPos target, boolean dropItems) {
        return tryBreak(level, mob, target, DEFAULT_DIG_BUDGET, DEFAULT_HARDNESS_CEILING,
            dropItems, DEFAULT_REACH_SQ, null);
    }

    /**
     * Convenience overload without a caller-supplied protection predicate.
     */
    public static Result tryBreak(ServerLevel level, Mob mob, BlockPos target,
                                  int maxDigBudget, float hardnessCeiling,
                                  boolean dropItems, double reachSq) {
        return tryBreak(level, mob, target, maxDigBudget, hardnessCeiling,
            dropItems, reachSq, null);
    }

    /**
     * Bounded block-break. Returns a {@link Result} describing the outcome;
     * the caller branches on {@link Result#BROKEN} (block destroyed,
     * budget incremented) vs everything else.
     *
     * @param level                  server level the mob must be in
     * @param mob                    acting mob
     * @param target                 block to attempt to destroy
     * @param maxDigBudget           per-mob cap (the per-mob count carries
     *                               across calls)
     * @param hardnessCeiling        maximum vanilla destroy-speed to permit
     * @param dropItems              forwarded to {@link Level#destroyBlock}
     * @param reachSq                max squared distance from
     *                               {@link Mob#getEyePosition()} to the
     *                               target's centre, in blocks squared
     * @param protection             caller-supplied predicate; {@code true}
     *                               means "do not break". May be {@code null}
     *                               for "no protection check".
     */
    public static Result tryBreak(ServerLevel level, Mob mob, BlockPos target,
                                  int maxDigBudget, float hardnessCeiling,
                                  boolean dropItems, double reachSq,
                                  BiPredicate<Level, BlockPos> protection) {
        // ===== (1) Argument validation -- caller bugs, not runtime conditions =====
        if (maxDigBudget < 0) {
            // A budget of 0 is accepted; every call then returns CAP_REACHED, because a count of 0
            // already satisfies count >= budget.
            throw new IllegalArgumentException(
                "maxDigBudget must be >= 0; got " + maxDigBudget);
        }
        // Reject both NaN and negative: a NaN ceiling would never compare true
        // in `hardness > hardnessCeiling` (NaN comparisons are false), silently
        // disabling the hardness gate.
        if (hardnessCeiling < 0 || Float.isNaN(hardnessCeiling)) {
            throw new IllegalArgumentException(
                "hardnessCeiling must be >= 0 and not NaN; got " + hardnessCeiling);
        }
        // reachSq uses !(x>=0) so NaN is rejected -- NaN comparisons are
        // false, so the distance check would otherwise silently permit any
        // distance.
        if (!(reachSq >= 0.0D)) {
            throw new IllegalArgumentException(
                "reachSq must be >= 0 and not NaN; got " + reachSq);
        }
        // Arguments are validated before any gate, so bad arguments throw even when the level is
        // null.
        Objects.requireNonNull(target, "target must not be null");

        // ===== (2) Hard entry gates -- runtime conditions =====
        Objects.requireNonNull(mob, "mob must not be null");
        // A null level is a soft failure returning GATE_FAILED, while a null mob throws.
        if (level == null) return Result.GATE_FAILED;
        // This is a reference comparison, so the mob must be in this exact ServerLevel instance.
        if (mob.level() != level) return Result.GATE_FAILED;
        // Unloaded targets return before the tracker is touched, so such calls neither count nor
        // refresh the prune window.
        if (!level.isLoaded(target)) return Result.GATE_FAILED;

        long now = level.getGameTime();
        // Caller UUID as the per-mob key.
        UUID mobId = mob.getUUID();
        BreakRecord existing = TRACKERS.get(mobId);
        // A missing entry means a count of 0. Because the count only resets when the entry is
        // pruned, a mob idle for INACTIVITY_PRUNE_TICKS starts over with a full budget.
        int currentCount = (existing == null) ? 0 : existing.count();
        // touch lastTouchTick eagerly so the entry counts as active even when
        // this call is refused.
        TRACKERS.put(mobId, new BreakRecord(currentCount, now));

        // ===== (3) Budget gate =====
        if (currentCount >= maxDigBudget) {
            // With a budget of 16, counts 0 to 15 pass and the call after the 16th successful
            // break is refused. Failed or refused calls never raise the count.
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} count={}/{} result=CAP_REACHED",
                    mob.getId(), currentCount, maxDigBudget);
            }
            return Result.CAP_REACHED;
        }

        // ===== (4) Distance gate (squared, target-centre) =====
        Vec3 eye = mob.getEyePosition();
        // Distance is measured to the block centre. For target (10,64,10) the centre is
        // (10.5,64.5,10.5), and an eye at (10.5,66.5,14.5) gives 4 + 16 = 20, which is inside the
        // default 20.25.
        double targetCx = target.getX() + 0.5D;
        double targetCy = target.getY() + 0.5D;
        double targetCz = target.getZ() + 0.5D;
        double distSq = eye.distanceToSqr(targetCx, targetCy, targetCz);
        // The comparison is strict, so a target exactly at the reach limit (4.5 blocks by default)
        // is allowed.
        if (distSq > reachSq) {
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) reach={} limit={} result=NOT_INSIDE_REACH",
                    mob.getId(),
                    target.getX(), target.getY(), target.getZ(),
                    String.format("%.2f", distSq),
                    String.format("%.2f", reachSq));
            }
            return Result.NOT_INSIDE_REACH;
        }

        // ===== (5) Protection gate =====
        if (protection != null && protection.test(level, target)) {
            // Protection is tested before the block state is read, so a vetoed air block reports
            // PROTECTED rather than ALREADY_AIR.
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) result=PROTECTED",
                    mob.getId(), target.getX(), target.getY(), target.getZ());
            }
            return Result.PROTECTED;
        }

        // ===== (6) Block-state validation =====
        BlockState state = level.getBlockState(target);
        // Air is reported before the other guards and is not counted against the budget.
        if (state.isAir()) {
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) result=ALREADY_AIR",
                    mob.getId(), target.getX(), target.getY(), target.getZ());
            }
            return Result.ALREADY_AIR;
        }
        // BlockEntity guard -- never grief chests, spawners, furnaces, etc.
        if (state.hasBlockEntity()) {
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) result=BLOCKED reason=block_entity",
                    mob.getId(), target.getX(), target.getY(), target.getZ());
            }
            return Result.BLOCKED;
        }
        // Fluid-host guard -- water/lava blocks are the fluid itself; any other
        // block carrying a fluid state (e.g. waterlogged) is a host and is refused.
        if (!state.getFluidState().isEmpty()
            && !state.is(Blocks.WATER)
            && !state.is(Blocks.LAVA)) {
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) result=BLOCKED reason=waterlogged_host",
                    mob.getId(), target.getX(), target.getY(), target.getZ());
            }
            return Result.BLOCKED;
        }

        // ===== (7) Hardness gate =====
        float hardness = state.getDestroySpeed(level, target);
        if (hardness < 0) {
            // Negative destroy speed marks unbreakable blocks.
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) result=BLOCKED reason=unbreakable",
                    mob.getId(), target.getX(), target.getY(), target.getZ());
            }
            return Result.BLOCKED;
        }
        // The comparison is strict, so a block whose hardness equals the ceiling (3.0 by default)
        // may be broken. A ceiling of 0 permits only blocks with a destroy speed of exactly 0.
        if (hardness > hardnessCeiling) {
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) hardness={} result=BLOCKED reason=hardness_exceeded ceiling={}",
                    mob.getId(), target.getX(), target.getY(), target.getZ(),
                    String.format("%.2f", hardness),
                    String.format("%.2f", hardnessCeiling));
            }
            return Result.BLOCKED;
        }

        // ===== (8) Destruction =====
        // Swing the arm only when items drop, then destroy the block.
        if (dropItems) {
            mob.swing(Freedom.swingHand(mob));
        }
        // The mob is passed as the breaking entity, and dropItems decides whether loot spawns.
        boolean broke = level.destroyBlock(target, dropItems, mob);
        if (!broke) {
            // Do NOT increment -- the budget counts successful breaks only.
            if (Freedom.shouldLogAction("BreakBlock", mob)) {
                Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) hardness={} result=BLOCKED reason=destroy_failed",
                    mob.getId(), target.getX(), target.getY(), target.getZ(),
                    String.format("%.2f", hardness));
            }
            return Result.BLOCKED;
        }

        // ===== (9) Counter bump =====
        TRACKERS.put(mobId, new BreakRecord(currentCount + 1, now));
        if (Freedom.shouldLogAction("BreakBlock", mob)) {
            Freedom.LOGGER.info("[BreakBlock ACTION] mob=#{} pos=({},{},{}) hardness={} result=BROKEN dropped={}",
                mob.getId(), target.getX(), target.getY(), target.getZ(),
                String.format("%.2f", hardness), dropItems);
        }
        // At this point the stored count is currentCount + 1, stamped with this call's game time.
        return Result.BROKEN;
    }

    // ===== Lifecycle =====

    /**
     * Per-tick housekeeping: drop tracker entries whose mob has been idle
     * for {@value #INACTIVITY_PRUNE_TICKS} ticks. The mob itself isn't
     * checked for liveness; an idle tracker for a despawned mob is pruned
     * the same way an idle tracker for a live mob is.
     */
    public static void serverTick(MinecraftServer server) {
        // Every tracker is aged against the overworld clock, whatever level the mob was in.
        ServerLevel overworld = server.overworld();
        // Without an overworld this tick prunes nothing.
        if (overworld == null) return;
        long now = overworld.getGameTime();
        // Removing through the iterator of a ConcurrentHashMap view does not throw
        // ConcurrentModificationException. Entries put concurrently may or may not be seen in this
        // pass.
        for (Iterator<Map.Entry<UUID, BreakRecord>> it = TRACKERS.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, BreakRecord> e = it.next();
            BreakRecord rec = e.getValue();
            // Because the check uses >=, an entry last touched at tick 1000 is removed on the
            // first tick at or after 1200.
            if (now - rec.lastTouchTick() >= INACTIVITY_PRUNE_TICKS) {
                it.remove();
            }
        }
    }

    // ===== Test helpers =====

    /** Test seam: clear all per-mob state. */
    public static void clearTrackersForTesting() {
        TRACKERS.clear();
    }

    /**
     * Test seam: read the current break count for {@code uuid}, or 0.
     */
    public static int breakCountForTesting(UUID uuid) {
        // An absent entry reads as 0, the same as a mob that has never broken anything.
        BreakRecord rec = TRACKERS.get(uuid);
        return (rec == null) ? 0 : rec.count();
    }

    // ===== State =====

    /**
     * Per-mob tracker, pruned in {@link #serverTick}.
     */
    private static final Map<UUID, BreakRecord> TRACKERS = new ConcurrentHashMap<>();
}
