package com.elsatia.primitive;

import com.elsatia.Freedom;
import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.ClimbScaffoldBlock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wall-traverse primitive. When a mob is axis-aligned with a target behind a wall of capped height
 * and there is a sturdy floor under the target, place an ascend-cross-descend scaffold structure
 * and drive the mob over the wall.
 *
 * <h3>Per-tick protocol</h3>
 * <p>The caller calls {@link #tryTraverse} repeatedly. The first call may place the structure;
 * subsequent calls refresh the tracker's call tick and return the cached tracker state.
 * {@link #serverTick} advances the mob through the ASCEND / CROSS / DESCEND phases, marks the
 * tracker REACHED or UNREACHABLE, and tears the structure down when the calls stop, the mob is gone
 * or the structure's chunk stays unloaded past {@link #HARD_TIMEOUT_TICKS}.
 *
 * <h3>Refusals</h3>
 * <ol>
 *   <li>Null mob/target or a non-server level: {@code GATE_FAILED}.</li>
 *   <li>Not axis-aligned, span outside [1, {@link #MAX_TRAVERSE_SPAN}], or no sturdy floor under the
 *       target: {@code UNREACHABLE}.</li>
 *   <li>Wall top &gt; {@code maxColumnTopY}: {@code CAP_REACHED}.</li>
 *   <li>Any structure cell protected: {@code PROTECTED}.</li>
 *   <li>Any structure or corridor cell occupied by a real block: {@code BLOCKED}.</li>
 * </ol>
 */
public final class WallTraversePrimitive {

    private WallTraversePrimitive() {
    }

    /**
     * Outcome of a {@link #tryTraverse} call / state of an in-flight traverse tracker.
     */
    public enum Result {
        /** The structure is placed and the per-tick cadence advances the mob toward the far endpoint. */
        TRAVERSING,
        /** The mob is on the far floor. */
        REACHED,
        /** A real block occupies a structure or corridor cell. */
        BLOCKED,
        /** The highest wall column exceeds {@code maxColumnTopY}. */
        CAP_REACHED,
        /** The {@link BlockProtectionPredicate} returned {@code true} for at least one structure cell. */
        PROTECTED,
        /** Not axis-aligned, span out of range, no walkable far floor, or the mob stalled in a phase. */
        UNREACHABLE,
        /** A precondition gate failed (null mob/target, non-server level). */
        GATE_FAILED,
    }

    /**
     * Stage of an in-flight traverse, advanced once per server tick by {@link #serverTick}.
     */
    private enum Phase {
        /** The mob climbs the near column until it stands supported at cross height. */
        ASCEND,
        /** The mob is moved horizontally at cross height to the far column. */
        CROSS,
        /** The mob is lowered down the far column to {@code farFloorY}. */
        DESCEND,
    }

    /**
     * Ticks without a {@link #tryTraverse} call after which {@link #serverTick} tears the structure
     * down and drops the tracker.
     */
    public static final int GRACE_TICKS = 20;
    /**
     * Ticks after placement after which a tracker whose structure chunk is still unloaded is
     * dropped without destroying blocks.
     */
    public static final long HARD_TIMEOUT_TICKS = 24_000L;
    /**
     * Ticks without progress in the current phase before the traverse becomes UNREACHABLE.
     */
    public static final int STALL_TICKS = 100;
    /**
     * Upper bound on the near/far horizontal span.
     */
    public static final int MAX_TRAVERSE_SPAN = 16;
    /**
     * Horizontal distance moved per tick in the CROSS phase.
     */
    private static final double CROSS_SPEED = 0.22D;
    /**
     * Vertical distance lowered per tick in the DESCEND phase.
     */
    private static final double DESCEND_DRIVE = 0.15D;

    /**
     * Per-mob in-flight traverse tracker, keyed by the mob's UUID. Entries are added on structure
     * placement and removed by {@link #serverTick} when the dimension is gone, the structure chunk
     * stays unloaded past {@link #HARD_TIMEOUT_TICKS}, the mob is gone, or no call arrived for more
     * than {@link #GRACE_TICKS} ticks.
     */
    private static final Map<UUID, TraverseRecord> TRAVERSES = new ConcurrentHashMap<>();

    /**
     * Per-mob in-flight record: the placed structure ({@code nearX/nearZ/farX/farZ/nearFloorY/
     * farFloorY/wallTopY}), the call cadence ({@code firstPlacedTick/lastCallTick}), and the phase
     * progress ({@code phase/bestProgress/lastProgressTick/state}).
     */
    private record TraverseRecord(
            ResourceKey<Level> dim,
            int nearX, int nearZ,
            int farX, int farZ,
            int nearFloorY, int farFloorY,
            int wallTopY,
            long firstPlacedTick,
            long lastCallTick,
            // Per-phase multi-tick advance state.
            Phase phase,
            double bestProgress,
            long lastProgressTick,
            Result state) {
    }

    // ---- per-call entry point ------------------------------------------------

    /**
     * Try to traverse a wall between {@code mob} and {@code target}. A fresh engagement places the
     * scaffold structure; an in-flight one just refreshes its last-call tick and returns the stored
     * outcome.
     *
     * @param maxColumnTopY the highest wall top this structure may cross; a taller wall yields
     *                      {@link Result#CAP_REACHED}
     * @param protection    protection predicate for structure cells; may be {@code null}
     */
    public static Result tryTraverse(
            Mob mob, BlockPos target, int maxColumnTopY, BlockProtectionPredicate protection) {
        if (mob == null || target == null) return Result.GATE_FAILED;
        Level level = mob.level();
        if (!(level instanceof ServerLevel sLevel)) return Result.GATE_FAILED;
        long now = sLevel.getGameTime();
        // Trackers are keyed by UUID. While one exists, the new target and cap are ignored and the
        // stored state is returned unchanged.
        TraverseRecord rec = TRAVERSES.get(mob.getUUID());
        if (rec != null) {
            // In-flight: just refresh the call-cadence tick + return the stored outcome.
            TRAVERSES.put(mob.getUUID(), withCall(rec, now));
            return rec.state();
        }

        // --- Coarse pre-filter ----------------------------------------------
        BlockPos near = mob.blockPosition();
        int nearX = near.getX(), nearZ = near.getZ();
        int farX = target.getX(), farZ = target.getZ();
        boolean sameX = nearX == farX;
        boolean sameZ = nearZ == farZ;
        // Both flags true means the target is in the mob's own column; both false means a
        // diagonal. Only exactly one shared axis passes.
        if (sameX == sameZ) return Result.UNREACHABLE;       // not axis-aligned (or start==target)
        // One delta is zero, so this is the length along the travel axis. For example, near X=10
        // and far X=14 with the same Z give span 4.
        int span = Math.abs(farX - nearX + (farZ - nearZ));
        if (span <= 0 || span > MAX_TRAVERSE_SPAN) return Result.UNREACHABLE;
        int nearFloorY = near.getY();
        int farFloorY = target.getY();
        BlockPos farBelow = new BlockPos(farX, farFloorY - 1, farZ);
        // An unloaded floor counts as no floor, so the call returns UNREACHABLE rather than
        // loading the chunk.
        if (!sLevel.isLoaded(farBelow)
                || !sLevel.getBlockState(farBelow).isFaceSturdy(sLevel, farBelow, Direction.UP)) {
            return Result.UNREACHABLE;   // no sturdy floor under the far target
        }

        // --- Wall-top scan --------------------------------------------------------
        int stepX = Integer.signum(farX - nearX), stepZ = Integer.signum(farZ - nearZ);
        // Starting at the higher floor keeps crossY at least one above both endpoints, even over a
        // low or absent wall.
        int wallTopY = Math.max(nearFloorY, farFloorY);
        // Scanning starts two above the cap. A wall top found there exceeds the cap, so the call
        // returns CAP_REACHED instead of missing the wall. With cap 70, the scan starts at 72.
        int scanCeil = maxColumnTopY + 2;   // probe above the cap so a taller wall is still detected
        for (int i = 1; i < span; i++) {
            int cx = nearX + stepX * i, cz = nearZ + stepZ * i;
            for (int y = scanCeil; y >= Math.min(nearFloorY, farFloorY); y--) {
                BlockPos p = new BlockPos(cx, y, cz);
                // Unloaded cells are skipped and never raise the wall height.
                if (!sLevel.isLoaded(p)) continue;
                BlockState st = sLevel.getBlockState(p);
                // Existing scaffold is passed over, so a structure left behind earlier is not
                // measured as wall.
                if (st.isAir() || ClimbScaffoldBlock.is(st)) continue;
                // Only a sturdy top face sets the height. Other solid blocks are passed over and
                // the scan continues below them.
                if (st.isFaceSturdy(sLevel, p, Direction.UP)) {
                    if (y > wallTopY) wallTopY = y;
                    break;   // the column's top solid block
                }
            }
        }
        if (wallTopY > maxColumnTopY) return Result.CAP_REACHED;

        // --- Build (single-pass: collect cells, audit, then write) -----------------
        int crossY = wallTopY + 1;               // walking height above the highest wall column
        // Cells are only collected until every audit passes, so any refusal below leaves the world
        // unchanged.
        List<BlockPos> toPlace = new ArrayList<>();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Near column (floor..wallTop) — ladder up the wall to the cross height.
        Result colNear = scanColumn(sLevel, protection, nearX, nearZ, nearFloorY, wallTopY, toPlace, mp);
        if (colNear != null) return colNear;
        // Far column (floor..wallTop) — ladder down from the cross height.
        Result colFar = scanColumn(sLevel, protection, farX, farZ, farFloorY, wallTopY, toPlace, mp);
        if (colFar != null) return colFar;
        // Cross surface at wallTopY between the endpoints, plus headroom along the whole corridor.
        for (int i = 1; i < span; i++) {
            int cx = nearX + stepX * i, cz = nearZ + stepZ * i;
            // The cross surface lies at wallTopY. Air there gets scaffold, and a sturdy wall top
            // is kept as the walking floor.
            mp.set(cx, wallTopY, cz);
            if (protection != null && protection.isProtected(sLevel, mp)) return Result.PROTECTED;
            BlockState surface = sLevel.getBlockState(mp);
            if (surface.isAir()) {
                toPlace.add(mp.immutable());
            } else if (!ClimbScaffoldBlock.is(surface) && !surface.isFaceSturdy(sLevel, mp, Direction.UP)) {
                return Result.BLOCKED;
            }
            // Two cells of headroom are required above the surface. Corridor cells are never
            // protection-checked because nothing is placed in them.
            Result head = checkCorridorClear(sLevel, cx, cz, crossY, mp);
            if (head != null) return head;
        }
        // Both endpoint columns also need headroom at crossY, where the mob stands before and
        // after crossing.
        Result nearHead = checkCorridorClear(sLevel, nearX, nearZ, crossY, mp);
        if (nearHead != null) return nearHead;
        Result farHead = checkCorridorClear(sLevel, farX, farZ, crossY, mp);
        if (farHead != null) return farHead;

        // --- Write (every cell passed the audit) -----------------------------------
        BlockState climb = ClimbScaffoldBlock.placementState();
        for (BlockPos p : toPlace) {
            if (!ClimbScaffoldBlock.is(sLevel.getBlockState(p))) {
                // A cell is written only if it is not already scaffold.
                sLevel.setBlockAndUpdate(p, climb);
            }
        }
        TRAVERSES.put(mob.getUUID(), new TraverseRecord(
                sLevel.dimension(), nearX, nearZ, farX, farZ, nearFloorY, farFloorY, wallTopY, now, now, Phase.ASCEND, nearFloorY, now, Result.TRAVERSING));
        if (Freedom.shouldLogAction("WallTraverse", mob)) {
            Freedom.logPrimitiveAction("WallTraverse", mob,
                    "near=(" + nearX + "," + nearFloorY + "," + nearZ
                            + ") far=(" + farX + "," + farFloorY + "," + farZ
                            + ") wallTop=" + wallTopY + " span=" + span);
        }
        return Result.TRAVERSING;
    }

    /**
     * Audit a single column at {@code (x, z)} from {@code bottomY} to {@code topY}. Adds air cells to
     * {@code toPlace}; returns {@code null} on a clean pass, or a refusal {@link Result} on a
     * protection / real-block conflict.
     */
    private static Result scanColumn(ServerLevel level, BlockProtectionPredicate protection,
                                     int x, int z, int bottomY, int topY,
                                     List<BlockPos> toPlace, BlockPos.MutableBlockPos mp) {
        // The column is scanned bottom-up and inclusive. The first protected or real block ends
        // the audit, and cells already added are discarded by the caller returning.
        for (int y = bottomY; y <= topY; y++) {
            mp.set(x, y, z);
            if (protection != null && protection.isProtected(level, mp)) return Result.PROTECTED;
            BlockState st = level.getBlockState(mp);
            // Existing scaffold is neither re-placed nor treated as a conflict.
            if (ClimbScaffoldBlock.is(st)) continue;
            if (!st.isAir()) return Result.BLOCKED;   // a real block is in the way
            toPlace.add(mp.immutable());
        }
        return null;
    }

    /**
     * Every corridor cell at {@code (x, crossY..crossY+1)} must be air or scaffold; a real block
     * there means the mob can't stand at cross height.
     */
    private static Result checkCorridorClear(ServerLevel level, int x, int z, int crossY,
                                             BlockPos.MutableBlockPos mp) {
        for (int y = crossY; y <= crossY + 1; y++) {
            mp.set(x, y, z);
            BlockState st = level.getBlockState(mp);
            if (!st.isAir() && !ClimbScaffoldBlock.is(st)) return Result.BLOCKED;
        }
        return null;
    }

    // ---- per-tick cadence -----------------------------------------------------

    /**
     * Copy {@code r} with a fresh {@code lastCallTick}.
     */
    private static TraverseRecord withCall(TraverseRecord r, long now) {
        // Records are immutable, so every update is a full copy.
        return new TraverseRecord(r.dim(), r.nearX(), r.nearZ(), r.farX(), r.farZ(),
                r.nearFloorY(), r.farFloorY(), r.wallTopY(), r.firstPlacedTick(), now,
                r.phase(), r.bestProgress(), r.lastProgressTick(), r.state());
    }

    /**
     * Copy {@code r} with new phase + bestProgress + lastProgressTick + state.
     */
    private static TraverseRecord advance(TraverseRecord r, Phase phase, Result state,
                                          double bestProgress, long lastProgressTick) {
        return new TraverseRecord(r.dim(), r.nearX(), r.nearZ(), r.farX(), r.farZ(),
                r.nearFloorY(), r.farFloorY(), r.wallTopY(), r.firstPlacedTick(),
                r.lastCallTick(), phase, bestProgress, lastProgressTick, state);
    }

    /**
     * Per-server-tick cleanup + advance for every in-flight traverse tracker.
     *
     * <ul>
     *   <li><b>Dimension gone</b> — drop the tracker.</li>
     *   <li><b>Structure chunk unloaded</b> — keep the tracker until {@link #HARD_TIMEOUT_TICKS}
     *       ticks after placement, then drop it without destroying blocks.</li>
     *   <li><b>Mob gone</b> — destroy the structure + drop the tracker.</li>
     *   <li><b>Cadence lapsed</b> — no call for more than {@link #GRACE_TICKS} ticks: destroy the
     *       structure + drop the tracker.</li>
     *   <li><b>Phase advance</b> — for a TRAVERSING tracker, advance the phase machine one tick.</li>
     * </ul>
     */
    public static void serverTick(MinecraftServer server) {
        // ConcurrentHashMap iterators tolerate it.remove() and entry.setValue() during the walk.
        Iterator<Map.Entry<UUID, TraverseRecord>> it = TRAVERSES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, TraverseRecord> entry = it.next();
            UUID uuid = entry.getKey();
            TraverseRecord rec = entry.getValue();
            ServerLevel level = server.getLevel(rec.dim());
            if (level == null) {
                it.remove();   // dimension gone — drop the tracker
                continue;
            }
            // Only this one near-column cell decides whether the structure counts as loaded, even
            // when the far column lies in another chunk.
            BlockPos anchor = new BlockPos(rec.nearX(), rec.wallTopY(), rec.nearZ());
            if (!level.isLoaded(anchor)) {
                // Structure chunk unloaded — blocks are inaccessible; drop the tracker only after
                // the hard timeout.
                if (level.getGameTime() - rec.firstPlacedTick() > HARD_TIMEOUT_TICKS) {
                    Freedom.LOGGER.warn("[WallTraverse CLEANUP] chunk-unload hard-timeout for mob {} after {} ticks (structure near {} still unloaded); dropping tracker entry without destroying blocks (chunk inaccessible; the per-block fuse clears them on reload).",
                            uuid, level.getGameTime() - rec.firstPlacedTick(), anchor);
                    it.remove();
                }
                continue;
            }
            // getEntity searches only this level, so a mob that changed dimension counts as gone
            // and the structure is torn down.
            Entity entity = level.getEntity(uuid);
            if (!(entity instanceof Mob mob) || !entity.isAlive()) {
                teardownStructure(level, rec);   // mob gone — destroy immediately
                it.remove();
                continue;
            }
            long now = level.getGameTime();
            // Cadence lapsed: the caller stopped calling tryTraverse — tear the structure down.
            if (now - rec.lastCallTick() > GRACE_TICKS) {
                teardownStructure(level, rec);
                it.remove();
                continue;
            }
            // Terminal trackers are kept, so tryTraverse keeps returning the outcome until the
            // cadence lapses.
            if (rec.state() != Result.TRAVERSING) continue;   // terminal state: wait for the cadence to lapse
            // One phase step per server tick.
            entry.setValue(drive(level, mob, rec, now));
        }
    }

    /** One-tick drive of the per-phase machine; returns the updated record. */
    private static TraverseRecord drive(ServerLevel level, Mob mob, TraverseRecord rec, long now) {
        BlockPos feet = mob.blockPosition();
        int crossY = rec.wallTopY() + 1;
        return switch (rec.phase()) {
            // ASCEND: success = feet at crossY or above AND supported at feet-1.
            // Progress metric = feet Y.
            case ASCEND -> {
                double progress = feet.getY();
                if (feet.getY() >= crossY && isSupported(level, feet)) {
                    // Resetting bestProgress to negative infinity makes the first CROSS tick count
                    // as progress and restarts the stall clock.
                    yield advance(rec, Phase.CROSS, Result.TRAVERSING, Double.NEGATIVE_INFINITY, now);
                }
                // The stall test runs only when the phase has not just succeeded. More than 100
                // ticks since the last gain turns the traverse UNREACHABLE.
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    yield stall(rec, mob, "ASCEND", feet, now);
                }
                // Keep the mob centred on the near column.
                mob.getNavigation().stop();
                // X/Z snap to the column centre while Y is left to the jump and physics.
                mob.moveTo(rec.nearX() + 0.5D, mob.getY(), rec.nearZ() + 0.5D);
                // Jump only while the mob is inside a scaffold cell.
                if (ClimbScaffoldBlock.is(level.getBlockState(mob.blockPosition()))) {
                    mob.getJumpControl().jump();
                }
                // Progress is the integer feet Y, so partial climbs within one block don't reset
                // the stall clock.
                boolean gained = progress > rec.bestProgress();
                yield advance(rec, Phase.ASCEND, Result.TRAVERSING, Math.max(progress, rec.bestProgress()),
                        gained ? now : rec.lastProgressTick());
            }
            // CROSS: move horizontally from near to far at crossY. Success = within 0.3 of the far
            // column's centre on the travel axis. Progress metric = -distance to the goal.
            case CROSS -> {
                boolean alongX = rec.farX() != rec.nearX();   // axis-aligned: X | Z
                double cur = alongX ? mob.getX() : mob.getZ();
                double goal = alongX ? rec.farX() + 0.5D : rec.farZ() + 0.5D;
                // The 0.3 tolerance is measured on the travel axis only, since the other axis is
                // pinned to the near column centre.
                if (Math.abs(cur - goal) < 0.3D) {
                    yield advance(rec, Phase.DESCEND, Result.TRAVERSING, Double.NEGATIVE_INFINITY, now);
                }
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    yield stall(rec, mob, "CROSS", feet, now);
                }
                double sign = Math.signum(goal - cur);
                // At 0.22 per tick, going from 10.5 to 14.5 takes 19 ticks, with the last step
                // clamped to the goal.
                double next = cur + sign * CROSS_SPEED;
                // Don't overshoot the goal.
                if (sign >= 0) next = Math.min(next, goal); else next = Math.max(next, goal);
                double newX = alongX ? next : rec.nearX() + 0.5D;
                double newZ = alongX ? rec.nearZ() + 0.5D : next;
                mob.getNavigation().stop();
                // The mob is placed at crossY every tick with velocity cleared, so gravity can't
                // pull it off the surface mid-crossing.
                mob.moveTo(newX, crossY, newZ);
                mob.setDeltaMovement(0, 0, 0);
                double progress = -Math.abs(goal - next);   // distance to the goal — less is better
                boolean gained = progress > rec.bestProgress();
                yield advance(rec, Phase.CROSS, Result.TRAVERSING, Math.max(progress, rec.bestProgress()),
                        gained ? now : rec.lastProgressTick());
            }
            // DESCEND: lower the mob down the far column. Success = feet at far XZ and Y at most
            // 0.1 above the far floor. Progress metric = -Y.
            case DESCEND -> {
                // X/Z are compared by block, but Y uses the exact position, within 0.1 of the far
                // floor.
                if (feet.getX() == rec.farX() && feet.getZ() == rec.farZ()
                        && mob.getY() <= rec.farFloorY() + 0.1D) {
                    mob.resetFallDistance();
                    if (Freedom.shouldLogAction("WallTraverse", mob)) {
                        Freedom.logPrimitiveAction("WallTraverse", mob, "REACHED far floor feetY=" + feet.getY());
                    }
                    // The phase stays DESCEND on success, and the tracker then waits for the
                    // cadence to lapse.
                    yield advance(rec, Phase.DESCEND, Result.REACHED, rec.bestProgress(), now);
                }
                if (now - rec.lastProgressTick() > STALL_TICKS) {
                    yield stall(rec, mob, "DESCEND", feet, now);
                }
                mob.getNavigation().stop();
                // The mob drops 0.15 per tick, clamped at the floor. Over a wall top of 68 down to
                // floor 64, it falls 5 blocks in 34 ticks.
                double newY = Math.max(rec.farFloorY(), mob.getY() - DESCEND_DRIVE);
                mob.moveTo(rec.farX() + 0.5D, newY, rec.farZ() + 0.5D);
                mob.setDeltaMovement(0, 0, 0);
                // Fall distance is reset every tick so the driven descent never deals fall damage.
                mob.resetFallDistance();
                double progress = -newY;   // lower is better
                boolean gained = progress > rec.bestProgress();
                yield advance(rec, Phase.DESCEND, Result.TRAVERSING, Math.max(progress, rec.bestProgress()),
                        gained ? now : rec.lastProgressTick());
            }
        };
    }

    /** Stall transition: the mob made no progress in the current phase; mark it UNREACHABLE. */
    private static TraverseRecord stall(TraverseRecord rec, Mob mob, String phase, BlockPos feet, long now) {
        Freedom.LOGGER.info("[WallTraverse OUTCOME] mob {} UNREACHABLE — no {} progress in {} ticks (stuck at ({},{},{}))",
                mob.getUUID(), phase, STALL_TICKS, feet.getX(), feet.getY(), feet.getZ());
        // The phase is kept and only the state changes. The structure stays until the cadence
        // lapses.
        return advance(rec, rec.phase(), Result.UNREACHABLE, rec.bestProgress(), now);
    }

    /** True when the block below {@code feet} is scaffold or has a sturdy top face. */
    private static boolean isSupported(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        BlockState belowState = level.getBlockState(below);
        if (ClimbScaffoldBlock.is(belowState)) return true;
        return belowState.isFaceSturdy(level, below, Direction.UP);
    }

    /**
     * Destroy every {@link ClimbScaffoldBlock} cell of the structure: both endpoint columns, then
     * the cross surface between them.
     *
     * <p>Stops at the first cell whose chunk is unloaded and logs a partial teardown.
     */
    private static void teardownStructure(ServerLevel level, TraverseRecord rec) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Columns are cleared first, each top-down. The first unloaded cell ends the whole
        // teardown.
        if (clearColumn(level, mp, rec.nearX(), rec.nearZ(), rec.nearFloorY(), rec.wallTopY())) return;
        if (clearColumn(level, mp, rec.farX(), rec.farZ(), rec.farFloorY(), rec.wallTopY())) return;
        int stepX = Integer.signum(rec.farX() - rec.nearX()), stepZ = Integer.signum(rec.farZ() - rec.nearZ());
        int span = Math.abs(rec.farX() - rec.nearX() + (rec.farZ() - rec.nearZ()));
        for (int i = 1; i < span; i++) {
            // Only the cross surface row was ever placed between the columns, so corridor cells
            // are not visited.
            mp.set(rec.nearX() + stepX * i, rec.wallTopY(), rec.nearZ() + stepZ * i);
            if (!level.isLoaded(mp)) {
                Freedom.LOGGER.warn("[WallTraverse CLEANUP] partial: chunk-unload mid-teardown at ({},{},{}); remaining cells clear via the per-block 15s fuse on reload.",
                        mp.getX(), mp.getY(), mp.getZ());
                return;
            }
            // Only scaffold is removed, without drops, so real wall blocks on the surface row
            // stay.
            if (ClimbScaffoldBlock.is(level.getBlockState(mp))) level.destroyBlock(mp, false);
        }
    }

    /**
     * Destroy every scaffold cell in a column, top down; returns true if an unloaded cell was hit
     * (partial teardown — caller should bail).
     */
    private static boolean clearColumn(ServerLevel level, BlockPos.MutableBlockPos mp,
                                       int x, int z, int bottomY, int topY) {
        for (int y = topY; y >= bottomY; y--) {
            mp.set(x, y, z);
            if (!level.isLoaded(mp)) {
                Freedom.LOGGER.warn("[WallTraverse CLEANUP] partial: chunk-unload mid-teardown at ({},{},{}); remaining cells clear via the per-block 15s fuse on reload.",
                        mp.getX(), mp.getY(), mp.getZ());
                return true;
            }
            if (ClimbScaffoldBlock.is(level.getBlockState(mp))) level.destroyBlock(mp, false);
        }
        return false;
    }

    // ---- test hook -------------------------------------------------------------

    /**
     * Drop all in-flight traverse trackers WITHOUT destroying any scaffold.
     */
    public static void clearTrackersForTesting() {
        // Placed scaffold stays in the world, and later serverTick calls no longer know about it.
        TRAVERSES.clear();
    }
}
