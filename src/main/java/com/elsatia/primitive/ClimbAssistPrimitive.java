package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;
import com.elsatia.block.ClimbScaffoldBlock;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Escape primitive for villagers stuck in a pit whose target lies at least
 * {@link #MIN_Y_DELTA} blocks higher, beyond a two-block wall.
 *
 * <p>Each successful {@link #tryEscape} places a {@link ClimbScaffoldBlock}
 * in the villager's feet cell and lifts the villager onto it, so repeated
 * calls build a tower. The climb is capped at {@link #MAX_CLIMB_BLOCKS}
 * measured from the Y of the first placement. {@link #serverTick} tracks
 * each tower, logs the outcome once the villager has left it (or the tower
 * or villager is gone) and removes the scaffold column.
 */
public final class ClimbAssistPrimitive implements EscapePrimitive {

  /** Upper bound on how far a villager climbs from its first placement. */
  public static final int MAX_CLIMB_BLOCKS = 12;
  /** Minimum height of the target above the villager's feet. */
  public static final int MIN_Y_DELTA = 3;
  /** Consecutive off-tower ticks after which the outcome is classified. */
  public static final int GRACE_TICKS = 20;
  /** Ticks after the first placement after which a tracker whose tower sits
   *  in an unloaded chunk is dropped. */
  public static final long HARD_TIMEOUT_TICKS = 24_000L;

  /** Per-villager tower state, keyed by villager UUID. */
  private static final Map<UUID, TowerRecord>
      TOWERS = new ConcurrentHashMap<>();

  /**
   * Tower state of one villager: dimension, current top scaffold, Y and tick
   * of the first placement, and the number of consecutive ticks the villager
   * has been off the tower.
   */
  private record TowerRecord(ResourceKey<Level> dim, BlockPos top,
                             int firstPlacedY, long firstPlacedTick,
                             int offTicks) {}

  /**
   * Stable identifier for this primitive; the logging key used elsewhere in this class is the
   * separate string "ClimbAssist".
   */
  @Override
  public String name() { return "climb-assist"; }

  @Override
  public boolean canApply(LivingEntity entity, EscapeContext ctx) {
    // Only a Mob is accepted, because tryEscape needs its navigation and rejects any other entity.
    if (!(entity instanceof Mob)) return false;
    if (ctx.targetPos() == null) return false;

    Level level = entity.level();
    BlockPos feet = entity.blockPosition();

    // Reject when more than 2 of the 4 cardinal neighbours are solid.
    if (solidCardinalCount(level, feet) > 2) return false;

    // The target must be at least MIN_Y_DELTA above the villager's feet.
    BlockPos target = ctx.targetPos();
    int deltaY = target.getY() - feet.getY();
    if (deltaY < MIN_Y_DELTA) return false;

    // A target straight above gives no horizontal direction to climb towards.
    int dx = target.getX() - feet.getX();
    int dz = target.getZ() - feet.getZ();
    // With dx and dz both zero, pickDirection would still return EAST, so this guard keeps a
    // meaningless wall probe from deciding the result.
    if (dx == 0 && dz == 0) return false;

    // There must be a two-block wall in the direction of the target.
    Direction dir = pickDirection(dx, dz);
    // This is the same pickDirection that tryEscape uses for its log line, so the logged direction
    // matches the wall tested here.
    if (!isTwoBlockWall(level, feet, dir)) return false;

    // Reject feet cells holding a fluid unless the block itself is water or lava.
    BlockState feetState = level.getBlockState(feet);
    if (!feetState.getFluidState().isEmpty()
        && !feetState.is(Blocks.WATER)
        && !feetState.is(Blocks.LAVA)) return false;

    return true;
  }

  @Override
  public String gateFailureReason(LivingEntity entity, EscapeContext ctx) {
    // Mirrors canApply's decision chain; keep both in sync.
    if (!(entity instanceof Mob)) return null;
    // Each reason string corresponds to one early return in canApply, in the same order, so the
    // first failing gate is the one reported.
    if (ctx.targetPos() == null) return "noTargetPos";
    Level level = entity.level();
    BlockPos feet = entity.blockPosition();
    int cardinals = solidCardinalCount(level, feet);
    if (cardinals > 2) return "cardinals=" + cardinals + "/4(fullPit)";
    BlockPos target = ctx.targetPos();
    int deltaY = target.getY() - feet.getY();
    if (deltaY < MIN_Y_DELTA) return "yDelta=" + deltaY + "(<" + MIN_Y_DELTA + ")";
    int dx = target.getX() - feet.getX();
    int dz = target.getZ() - feet.getZ();
    if (dx == 0 && dz == 0) return "targetDirectlyAbove";
    if (!isTwoBlockWall(level, feet, pickDirection(dx, dz))) return "noTwoBlockWall";
    BlockState feetState = level.getBlockState(feet);
    if (!feetState.getFluidState().isEmpty()
        && !feetState.is(Blocks.WATER)
        && !feetState.is(Blocks.LAVA)) return "waterloggedHost";
    return null;
  }

  /** Picks the horizontal direction along the dominant axis of the
   *  villager->target vector. Ties favour the X axis. */
  static Direction pickDirection(int dx, int dz) {
    // Example: dx=3, dz=-3 gives EAST because ties go to X; dx=-2, dz=5 gives SOUTH.
    int adx = Math.abs(dx);
    int adz = Math.abs(dz);
    if (adx >= adz) {
      return dx >= 0 ? Direction.EAST : Direction.WEST;
    }
    return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
  }

  /**
   * True if the cell beside {@code feet} in {@code dir} and the cell above it
   * are both solid.
   */
  private static boolean isTwoBlockWall(Level level, BlockPos feet, Direction dir) {
    BlockPos side = feet.relative(dir);
    return isSolid(level, side) && isSolid(level, side.above());
  }

  /**
   * Counts solid cells among the four horizontal neighbours, giving 0 to 4.
   */
  static int solidCardinalCount(Level level, BlockPos feet) {
    int count = 0;
    for (Direction d : Direction.Plane.HORIZONTAL) {
      if (isSolid(level, feet.relative(d))) count++;
    }
    return count;
  }

  /** A block is "solid" here if it is not air and has a non-empty collision shape. */
  private static boolean isSolid(Level level, BlockPos pos) {
    BlockState state = level.getBlockState(pos);
    return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
  }

  @Override
  public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
    if (!(entity instanceof Mob mob)) return false;
    if (ctx.targetPos() == null) return false;

    Level level = mob.level();
    // Block placement and the game-time bookkeeping below need a server level; a client-side call
    // changes nothing.
    if (!(level instanceof ServerLevel serverLevel)) return false;

    BlockPos feet = mob.blockPosition();
    BlockPos head = feet.above();
    BlockPos aboveHead = head.above();

    // Standing on a scaffold next to walkable ground: the villager can step
    // off, so no further rung is placed.
    if (hasAdjacentEscapeLedge(level, feet)) return false;

    // The climb cap is measured from the Y of the first placement.
    TowerRecord existing = TOWERS.get(mob.getUUID());
    // The first call has no record and so no cap; canApply has already required the target to be
    // at least MIN_Y_DELTA higher.
    if (existing != null) {
      int startY = existing.firstPlacedY();
      // The cap uses startY, not the current feet. Example: startY=64 and target Y=69 give a cap
      // of min(6, 12)=6, so placements stop once feet reach Y 70.
      int climbCap = computeClimbCap(ctx,
          new BlockPos(feet.getX(), startY, feet.getZ()));
      int climbedSoFar = feet.getY() - startY;
      if (climbedSoFar >= climbCap) return false;
    }

    // The two cells above the feet must be free so the lifted villager fits.
    BlockState headSt = level.getBlockState(head);
    BlockState aboveHeadSt = level.getBlockState(aboveHead);
    boolean headOpen = headSt.isAir() || headSt.getCollisionShape(level, head).isEmpty();
    boolean aboveHeadOpen = aboveHeadSt.isAir() || aboveHeadSt.getCollisionShape(level, aboveHead).isEmpty();
    // After the lift, the old head cell becomes the feet cell and the cell above it becomes the
    // head cell, so both must be passable.
    if (!headOpen || !aboveHeadOpen) return false;

    // A null protection means no protection check. This runs last so that a refused call leaves
    // the world untouched.
    if (ctx.protection() != null && ctx.protection().isProtected(level, feet)) {
      return false;
    }

    // Stops the current path so navigation does not pull the villager off the new rung.
    mob.getNavigation().stop();
    // The scaffold takes the villager's feet cell; the villager is lifted on top of it.
    level.setBlockAndUpdate(feet, ClimbScaffoldBlock.placementState());

    mob.moveTo(feet.getX() + 0.5,
        feet.getY() + 1,
        feet.getZ() + 0.5);
    // Zero the velocity so a mid-jump villager doesn't overshoot.
    mob.setDeltaMovement(0.0, 0.0, 0.0);

    // Game time goes into firstPlacedTick, which both timeouts and the logged duration measure
    // against.
    long nowTick = serverLevel.getGameTime();
    // Record the first placement, or move the tower top on later placements.
    // firstPlacedY and firstPlacedTick are kept from the first placement;
    // offTicks resets on every placement.
    TOWERS.compute(mob.getUUID(), (k, prior) -> prior == null
        ? new TowerRecord(level.dimension(), feet, feet.getY(), nowTick, 0)
        : new TowerRecord(level.dimension(), feet, prior.firstPlacedY(), prior.firstPlacedTick(), 0));

    if (Freedom.shouldLogAction("ClimbAssist", mob)) {
      BlockPos target = ctx.targetPos();
      int dx = target.getX() - feet.getX();
      int dz = target.getZ() - feet.getZ();
      Direction dir = pickDirection(dx, dz);
      Freedom.logPrimitiveAction("ClimbAssist", mob,
          "climb-scaffold at (" + feet.getX() + "," + feet.getY() + ","
              + feet.getZ() + ") dir=" + dir.getName()
              + " target=(" + target.getX() + "," + target.getY() + "," + target.getZ() + ")");
    }
    return true;
  }

  /** Height difference between target and {@code feet} plus one, capped at
   *  {@link #MAX_CLIMB_BLOCKS}; 0 without a target. */
  static int computeClimbCap(EscapeContext ctx, BlockPos feet) {
    BlockPos target = ctx.targetPos();
    if (target == null) return 0;
    // The +1 lets the feet rise one block above the target's Y. Example: target 4 above feet gives
    // 5, and 20 above gives 12.
    int needed = (target.getY() - feet.getY()) + 1;
    return Math.min(needed, MAX_CLIMB_BLOCKS);
  }

  /** True if the villager stands on a scaffold and a cardinal neighbour is walkable ground. */
  private static boolean hasAdjacentEscapeLedge(Level level, BlockPos feet) {
    if (!ClimbScaffoldBlock.is(level.getBlockState(feet.below()))) return false;
    for (Direction d : Direction.Plane.HORIZONTAL) {
      if (isWalkableGround(level, feet.relative(d))) return true;
    }
    return false;
  }

  /** Feet and head cells passable, and the block below sturdy on its top face. */
  private static boolean isWalkableGround(Level level, BlockPos pos) {
    BlockState feetSt = level.getBlockState(pos);
    BlockState headSt = level.getBlockState(pos.above());
    BlockState groundSt = level.getBlockState(pos.below());
    boolean feetOpen = feetSt.isAir() || feetSt.getCollisionShape(level, pos).isEmpty();
    boolean headOpen = headSt.isAir() || headSt.getCollisionShape(level, pos.above()).isEmpty();
    // Ground counts only if its top face is sturdy, so partial blocks such as slabs or fences may
    // not qualify as a ledge.
    boolean groundSturdy = groundSt.isFaceSturdy(level, pos.below(), Direction.UP);
    return feetOpen && headOpen && groundSturdy;
  }

  public static void serverTick(MinecraftServer server) {
    // Iterate towers; classify the outcome once the villager has left, then prune.
    Iterator<Map.Entry<UUID, TowerRecord>> it =
        TOWERS.entrySet().iterator();
    // Iterator removal and entry.setValue both act on the ConcurrentHashMap directly, so entries
    // can be pruned or updated in the middle of iteration.
    while (it.hasNext()) {
      Map.Entry<UUID, TowerRecord> entry = it.next();
      UUID uuid = entry.getKey();
      TowerRecord tracker = entry.getValue();
      ServerLevel level = server.getLevel(tracker.dim());
      // The dimension no longer resolves to a level, so no block can be reached; the entry is
      // dropped without cleanup or an outcome log.
      if (level == null) { it.remove(); continue; }

      // Never touch the world while the tower's chunk is unloaded; only drop
      // the tracker once the hard timeout has passed.
      if (!level.isLoaded(tracker.top())) {
        long elapsed = level.getGameTime() - tracker.firstPlacedTick();
        if (elapsed > HARD_TIMEOUT_TICKS) {
          Freedom.LOGGER.warn("[ClimbAssist CLEANUP] chunk-unload hard-timeout for villager {} after {} ticks (chunk at {} still unloaded); removing tracker entry without destroying block (chunk inaccessible).", uuid, elapsed, tracker.top());
          it.remove();
        }
        continue;
      }

      // Checked before the villager so that a broken top is always reported as external damage,
      // even if the villager is also gone.
      if (!ClimbScaffoldBlock.is(level.getBlockState(tracker.top()))) {
        logOutcome(uuid, tracker, level, "TOWER_BROKEN_EXTERNALLY");
        destroyContiguousDownward(level, tracker.top().below());
        it.remove();
        continue;
      }

      Entity entity = level.getEntity(uuid);
      // getEntity only searches this dimension, so a villager that changed dimension is treated as
      // gone as well.
      if (entity == null || !entity.isAlive()) {
        logOutcome(uuid, tracker, level, "VILLAGER_GONE");
        destroyContiguousDownward(level, tracker.top());
        it.remove();
        continue;
      }

      // A villager off the tower is only classified after GRACE_TICKS
      // consecutive off-tower ticks; being on the tower resets the counter.
      boolean onTower = isOnTower(level, entity, tracker.top());
      // The counter is reset, not decremented, so GRACE_TICKS must pass in a row before an outcome
      // is logged.
      if (onTower) {
        entry.setValue(new TowerRecord(tracker.dim(), tracker.top(),
            tracker.firstPlacedY(), tracker.firstPlacedTick(), 0));
        continue;
      }
      int newOffTicks = tracker.offTicks() + 1;
      // Example: with GRACE_TICKS=20, a villager that leaves the tower and stays off is classified
      // on the 20th tick of this loop.
      if (newOffTicks >= GRACE_TICKS) {
        int currentY = entity.blockPosition().getY();
        int deltaY = currentY - tracker.firstPlacedY();
        String outcome = classifyOutcome(deltaY);
        Freedom.LOGGER.info("[ClimbAssist OUTCOME] villager {} session {} startY={} finalY={} deltaY={} durationTicks={}", uuid, outcome, tracker.firstPlacedY(), currentY, deltaY, (level.getGameTime() - tracker.firstPlacedTick()));
        destroyContiguousDownward(level, tracker.top());
        it.remove();
      } else {
        entry.setValue(new TowerRecord(tracker.dim(), tracker.top(),
            tracker.firstPlacedY(), tracker.firstPlacedTick(), newOffTicks));
      }
    }
  }

  /**
   * True iff the block under the entity is a scaffold in the tower's column,
   * not above {@code top}, and not below the bottom of the contiguous
   * scaffold run beneath {@code top} (searched up to 14 blocks down).
   */
  private static boolean isOnTower(ServerLevel level, Entity entity, BlockPos top) {
    BlockPos feetBelow = entity.blockPosition().below();
    // Only the tower's own column counts; standing on another scaffold elsewhere returns false.
    if (feetBelow.getX() != top.getX() || feetBelow.getZ() != top.getZ()) {
      return false;
    }
    if (feetBelow.getY() > top.getY()) return false;
    if (!ClimbScaffoldBlock.is(level.getBlockState(feetBelow))) return false;
    int baseY = top.getY();
    BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(top.getX(), 0, top.getZ());
    // Scans at most 14 cells below top, the same limit that destroyContiguousDownward uses.
    for (int y = top.getY() - 1; y >= top.getY() - 14; y--) {
      mp.setY(y);
      if (!ClimbScaffoldBlock.is(level.getBlockState(mp))) {
        baseY = y + 1;
        break;
      }
    }
    return feetBelow.getY() >= baseY;
  }

  /** Outcome by delta_y = final Y - first placement Y:
   *    >= 3 → SUCCESS_MULTI
   *    1-2  → SUCCESS_SINGLE
   *    == 0 → FAIL_NOPROGRESS
   *    <  0 → FAIL_FELLBACK
   */
  private static String classifyOutcome(int deltaY) {
    // Example: startY=64 with a final Y of 67 gives 3, so SUCCESS_MULTI; a final Y of 63 gives -1,
    // so FAIL_FELLBACK.
    if (deltaY >= 3) return "SUCCESS_MULTI";
    if (deltaY >= 1) return "SUCCESS_SINGLE";
    if (deltaY == 0) return "FAIL_NOPROGRESS";
    return "FAIL_FELLBACK";
  }

  private static void logOutcome(UUID uuid, TowerRecord tracker,
                                 ServerLevel level, String reason) {
    Freedom.LOGGER.info("[ClimbAssist OUTCOME] villager {} session {} startY={} top={} durationTicks={}", uuid, reason, tracker.firstPlacedY(), tracker.top(), (level.getGameTime() - tracker.firstPlacedTick()));
  }

  /**
   * Walk downward from {@code start} destroying every contiguous
   * {@link ClimbScaffoldBlock} in the column, at most 14 blocks. Stops at the
   * first non-scaffold block, and halts as soon as a position is not loaded.
   *
   * @param level   the server level
   * @param start   the top-most scaffold (the tracker's {@code top} field, or the cell below it
   *                once the top is broken)
   */
  private static void destroyContiguousDownward(ServerLevel level, BlockPos start) {
    BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(start.getX(), start.getY(), start.getZ());
    int safety = 14; // hard cap on contiguous column length we accept
    // At most 14 cells are removed; any scaffold further down the run is left in place.
    while (safety-- > 0) {
      if (!level.isLoaded(mp)) {
        Freedom.LOGGER.warn("[ClimbAssist CLEANUP] partial: chunk-unload mid-walk at ({},{},{}); halting cleanup walk. Tower cells below this point remain in the unloaded chunk but self-destruct within ClimbScaffoldBlock.FUSE_TICKS of placement, so no manual removal is needed.", mp.getX(), mp.getY(), mp.getZ());
        return;
      }
      if (!ClimbScaffoldBlock.is(level.getBlockState(mp))) return;
      // Passing false means no items drop, so removed scaffold yields nothing.
      level.destroyBlock(mp, false);
      mp.move(Direction.DOWN);
    }
  }

  /** Test-only helper: clear the tracker map. */
  public static void clearTrackersForTesting() { TOWERS.clear(); }
}
