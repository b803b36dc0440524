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
import net.minecraft.world.level.block.state.BlockState;

/**
 * Breaks the block directly beneath a mob, one step per call, while keeping a
 * per-mob dig count.
 *
 * <p>Every refused precondition returns the matching {@link Result} value
 * without calling {@code destroyBlock}:
 * <ul>
 *   <li>dig count below {@code maxDepth};</li>
 *   <li>target not protected by the optional predicate;</li>
 *   <li>target at or above the world's minimum build height;</li>
 *   <li>target not air, not bedrock and without a block entity;</li>
 *   <li>destroy speed between 0 and the hardness ceiling;</li>
 *   <li>no liquid found by {@code LiquidProbe.scanForLiquid(level, target, NSEW_DOWN)}.</li>
 * </ul>
 */
public final class DigDownStep {

  /** Outcome of a dig attempt. */
  public enum Result {
    /** A block was destroyed and the mob's count advanced. */
    DUG,
    /** Target is out of the world, air, bedrock, has a block entity, is too
     *  hard, or {@code destroyBlock} returned false. */
    BLOCKED,
    /** The mob is not in a {@link ServerLevel}. */
    GATE_FAILED,
    /** The mob's dig count has reached {@code maxDepth}. */
    CAP_REACHED,
    /** Liquid found around or below the target. */
    LIQUID_HAZARD,
    /** The protection predicate returned true for the target. */
    PROTECTED
  }

  /** Default hardness ceiling passed by {@link #tryStep(Mob, int)}. */
  public static final float DEFAULT_HARDNESS_CEILING = 3.0F;

  /** Default depth cap per mob. */
  public static final int DEFAULT_MAX_DEPTH = 16;

  /** Per-mob tracker TTL. Entries untouched for this many ticks are dropped
   *  to prevent unbounded growth from dead mobs. */
  public static final long INACTIVITY_PRUNE_TICKS = 200L;

  /**
   * Static utility; all state lives in TRACKERS.
   */
  private DigDownStep() {}

  private record DigRecord(int count, long lastTouchTick) {}

  private static final Map<UUID, DigRecord> TRACKERS = new ConcurrentHashMap<>();

  /**
   * Try to break the block beneath {@code mob} using the default hardness
   * ceiling and no protection predicate.
   *
   * @param mob            the target mob
   * @param maxDepth       {@link Result#CAP_REACHED} is returned once the
   *                       prior dig count is &gt;= {@code maxDepth}
   * @return one of the {@link Result} values
   */
  public static Result tryStep(Mob mob, int maxDepth) {
    return tryStep(mob, maxDepth, DEFAULT_HARDNESS_CEILING);
  }

  /**
   * Overload: explicit hardness ceiling.
   *
   * @param hardnessCeiling max destroy speed this mob can break; negative
   *                        destroy speeds are always refused
   */
  public static Result tryStep(Mob mob, int maxDepth, float hardnessCeiling) {
    return tryStep(mob, maxDepth, hardnessCeiling, null);
  }

  /**
   * Overload: explicit protection predicate.
   *
   * @param protection {@code null} means "no protection check"; otherwise a
   *                   target for which it returns true is refused
   */
  public static Result tryStep(Mob mob, int maxDepth, float hardnessCeiling,
                               BiPredicate<Level, BlockPos> protection) {
    // Arguments are checked before any state is touched, so an invalid call neither creates nor
    // refreshes a tracker entry.
    if (hardnessCeiling < 0F || Float.isNaN(hardnessCeiling)) {
      throw new IllegalArgumentException(
          "hardnessCeiling must be >= 0 and not NaN; got " + hardnessCeiling);
    }
    if (maxDepth < 0) {
      throw new IllegalArgumentException(
          "maxDepth must be >= 0; got " + maxDepth);
    }
    // Checked after the numeric arguments, so a null mob with a bad argument reports the argument.
    Objects.requireNonNull(mob, "mob must not be null");

    // GATE 1: only server levels are mutated.
    Level lvl = mob.level();
    // Returned before the tracker is read, so client-side calls never create entries.
    if (!(lvl instanceof ServerLevel serverLevel)) return Result.GATE_FAILED;

    UUID uuid = mob.getUUID();
    BlockPos mobFeet = mob.blockPosition();
    BlockPos target = mobFeet.below(); // the single-step contract down
    long nowTick = serverLevel.getGameTime();

    // Always touch lastTouchTick so the entry survives the inactivity prune.
    DigRecord rec = TRACKERS.get(uuid);
    int count = rec == null ? 0 : rec.count();
    // This runs before the cap check, so a mob that keeps calling while capped is never pruned and
    // its count never resets.
    TRACKERS.put(uuid, new DigRecord(count, nowTick));

    // GATE 2: depth ceiling.
    if (count >= maxDepth) return Result.CAP_REACHED;

    // GATE 3: protection predicate.
    if (protection != null && protection.test(lvl, target)) {
      return Result.PROTECTED;
    }

    // GATE 4: world bounds — never dig below the minimum build height.
    if (target.getY() < serverLevel.getMinBuildHeight()) return Result.BLOCKED;

    // GATE 5: nothing to dig in air.
    BlockState targetState = serverLevel.getBlockState(target);
    if (targetState.isAir()) return Result.BLOCKED;

    // GATE 6: bedrock.
    if (targetState.is(Blocks.BEDROCK)) return Result.BLOCKED;

    // GATE 7: blocks with a block entity (chests, furnaces, ...) are left alone.
    if (targetState.hasBlockEntity()) return Result.BLOCKED;

    // GATE 8: hardness ceiling; negative destroy speed means unbreakable.
    float hardness = targetState.getDestroySpeed(serverLevel, target);
    if (hardness < 0F) return Result.BLOCKED;
    if (hardness > hardnessCeiling) return Result.BLOCKED;

    // GATE 9: liquid hazard in the cells around and below the target.
    // Any liquid in the probed cells refuses the dig, so breaking the block cannot open a path for
    // the liquid.
    if (LiquidProbe.scanForLiquid(serverLevel, target, LiquidProbe.NSEW_DOWN) != null) return Result.LIQUID_HAZARD;

    // All gates passed. Break the block.
    mob.swing(Freedom.swingHand(mob));
    // Passing the mob as breaker credits it with the break, and true drops the block's items.
    boolean broke = serverLevel.destroyBlock(target, /* dropItems = */ true,
        mob);

    if (!broke) {
      // Don't bump the count for a failed break.
      return Result.BLOCKED;
    }

    // The record is written again with the same nowTick; only the count changes.
    TRACKERS.put(uuid, new DigRecord(count + 1, nowTick));

    if (Freedom.shouldLogAction("DigDown", mob)) {
      Freedom.logPrimitiveAction("DigDown", mob,
          "broke " + targetState.getBlock().getDescriptionId()
          + " at (" + target.getX() + "," + target.getY() + "," + target.getZ()
          + ") count=" + (count + 1) + "/" + maxDepth);
    }
    return Result.DUG;
  }

  /**
   * Per-server-tick prune. Drops entries whose {@code lastTouchTick} is at
   * least {@link #INACTIVITY_PRUNE_TICKS} older than the overworld's game time.
   */
  public static void serverTick(MinecraftServer server) {
    ServerLevel overworld = server.overworld();
    if (overworld == null) return;
    long now = overworld.getGameTime();
    var it = TRACKERS.entrySet().iterator();
    while (it.hasNext()) {
      var e = it.next();
      DigRecord rec = e.getValue();
      // With >= the boundary is inclusive. Example: an entry last touched at 1000 is dropped on
      // the first prune at now=1200.
      if (now - rec.lastTouchTick() >= INACTIVITY_PRUNE_TICKS) it.remove();
    }
  }

  /** Test-only: reset every entry. */
  public static void clearTrackersForTesting() { TRACKERS.clear(); }

  /** Test-only: peek a mob's dig count. Returns 0 for unknown mobs. */
  public static int digCountForTesting(UUID uuid) {
    DigRecord rec = TRACKERS.get(uuid);
    // Absent and pruned mobs both read as 0, the same as a fresh tracker.
    return rec == null ? 0 : rec.count();
  }
}
