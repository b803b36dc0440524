package com.elsatia.primitive;

import com.elsatia.Freedom;

import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Escape primitive: scans the 3×3×3 neighborhood around a stuck mob and seals up to
 * {@code maxSeal} adjacent water/lava source cells using {@link SourcePlugPrimitive},
 * optionally also flowing cells.
 *
 * <p>Scan order: y-major (y = -1 first, then 0, then 1), x-varying next, z-varying
 * innermost, center {@code (0, 0, 0)} skipped. Returns the combined {@link Result} after
 * the scan completes or the cap is reached.
 */
public final class SealAdjacentLiquidPrimitive {

    /** Default scan cap. */
    public static final int DEFAULT_MAX_SEAL = 8;

    private SealAdjacentLiquidPrimitive() {}

    /**
     * PROTECTED and SEALED_PARTIAL need a protection predicate. Every path that passes null
     * never counts a protected cell.
     */
    public enum Result {
        SEALED, NO_LIQUID_FOUND, CAP_REACHED, GATE_FAILED, PROTECTED, SEALED_PARTIAL,
    }

    /**
     * Mob-centric entry point: uses {@code mob.level()} if it's a {@link ServerLevel}
     * and {@link SourcePlugPrimitive#defaultSealState()} as the seal block.
     */
    public static Result tryStep(Mob mob) {
        // Seals source cells only, at most 8 per call, with no protection predicate.
        return tryStep(mob, DEFAULT_MAX_SEAL, SourcePlugPrimitive.defaultSealState());
    }

    /**
     * Mob-centric entry point with explicit cap + seal block. Validates inputs and
     * delegates to the centric variant with {@code sealFlowing=false}.
     *
     * <p>{@code maxSeal < 0} throws {@link IllegalArgumentException} and a null
     * {@code sealState} throws {@link NullPointerException}. {@code GATE_FAILED} is
     * returned when:
     * <ul>
     *   <li>{@code mob == null} — no level resolvable;</li>
     *   <li>{@code mob.level()} is not a {@link ServerLevel} — client-side call.</li>
     * </ul>
     */
    public static Result tryStep(Mob mob, int maxSeal, BlockState sealState) {
        // The cap is validated before the null-mob check, so a negative cap throws even when mob
        // is null.
        if (maxSeal < 0) {
            throw new IllegalArgumentException(
                "maxSeal must be >= 0; got " + maxSeal);
        }
        Objects.requireNonNull(sealState, "sealState must not be null");
        // A null mob yields GATE_FAILED here, while the ServerLevel overloads throw on a null mob.
        if (mob == null) return Result.GATE_FAILED;
        Level level = mob.level();
        if (!(level instanceof ServerLevel serverLevel)) return Result.GATE_FAILED;
        // The mob-centric path seals source cells only.
        return tryStep(serverLevel, mob.blockPosition(), mob, maxSeal, sealState, false);
    }

    /**
     * Centric core: uses the supplied {@link ServerLevel} as the dimension and
     * {@code center} as the scan origin. The {@code mob} must live in {@code level}
     * and is used for logging.
     *
     * @param sealFlowing {@code true} to also seal flowing WATER/LAVA cells via
     *                    {@link #trySealFlowingCell}; {@code false} to seal source
     *                    cells only
     */
    public static Result tryStep(ServerLevel level, BlockPos center, Mob mob,
                                  int maxSeal, BlockState sealState,
                                  boolean sealFlowing) {
        return tryStep(level, center, mob, maxSeal, sealState, sealFlowing, null);
    }

    /**
     * Variant of {@link #tryStep(ServerLevel, BlockPos, Mob, int, BlockState, boolean)}
     * with an explicit protection predicate. The 6-arg form delegates here with a
     * null predicate. Protected fluid cells are tallied rather than sealed; if any were
     * found the scan-level {@link Result} becomes {@link Result#SEALED_PARTIAL}
     * (mixed sealed+protected scan) or {@link Result#PROTECTED} (pure-protected scan).
     *
     * <p>Precedence: {@code CAP_REACHED} > {@code SEALED_PARTIAL} > {@code SEALED} >
     * {@code PROTECTED} > {@code NO_LIQUID_FOUND}.
     */
    public static Result tryStep(ServerLevel level, BlockPos center, Mob mob,
                                  int maxSeal, BlockState sealState,
                                  boolean sealFlowing,
                                  BiPredicate<Level, BlockPos> protection) {
        // Checked again because this overload is public and can be called directly.
        if (maxSeal < 0) {
            throw new IllegalArgumentException(
                "maxSeal must be >= 0; got " + maxSeal);
        }
        Objects.requireNonNull(sealState, "sealState must not be null");
        Objects.requireNonNull(center, "center must not be null");
        // A null mob throws before the level check, so GATE_FAILED here means only a null level or
        // a mob from another level.
        Objects.requireNonNull(mob, "mob must not be null");
        if (level == null) return Result.GATE_FAILED;
        // The mob must actually live in `level`.
        if (mob.level() != level) return Result.GATE_FAILED;
        // A zero cap returns CAP_REACHED without scanning and without logging.
        if (maxSeal == 0) return Result.CAP_REACHED;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Total sealed = sealedSource + sealedFlowing; sealedFlowing stays zero
        // when sealFlowing=false.
        int sealedSource = 0;
        int sealedFlowing = 0;
        int protectedFluidCount = 0;
        boolean capReached = false;
        outer:
        for (int dy = -1; dy <= 1; dy++) {
            // The centre is skipped, leaving 26 of the 27 cells. With a small cap the lower layer
            // is sealed first. Example: maxSeal 2 with one liquid cell in each layer seals the dy
            // -1 and dy 0 cells.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    cursor.set(center.getX() + dx,
                               center.getY() + dy,
                               center.getZ() + dz);
                    // The cursor is reused on every pass, so callees get an immutable copy.
                    BlockPos cellPos = cursor.immutable();

                    // Protected cell: never sealed; seal-eligible fluid there is only counted.
                    boolean isProtectedCell = protection != null
                            && protection.test(level, cellPos);
                    if (isProtectedCell) {
                        BlockState s = level.getBlockState(cellPos);
                        // Only would-be candidates are counted: water or lava, and a source unless
                        // flowing cells are also being sealed.
                        boolean sealEligible = (s.is(Blocks.WATER) || s.is(Blocks.LAVA))
                                && (s.getFluidState().isSource() || sealFlowing);
                        if (sealEligible) protectedFluidCount++;
                        continue;
                    }

                    SourcePlugPrimitive.Result r =
                            SourcePlugPrimitive.tryPlug(level, cellPos, sealState, protection);
                    // Only a NOT_LIQUID_SOURCE result falls through to the flowing-cell attempt.
                    // Any other result that is not PLUGGED leaves the cell unchanged.
                    if (r == SourcePlugPrimitive.Result.PLUGGED) {
                        sealedSource++;
                        // The cap counts source and flowing seals together and is hit on equality.
                        // Example: maxSeal 1 with a single source cell gives CAP_REACHED, not
                        // SEALED, even when no other liquid is nearby.
                        if (sealedSource + sealedFlowing >= maxSeal) {
                            capReached = true;
                            break outer;
                        }
                    } else if (sealFlowing
                            && r == SourcePlugPrimitive.Result.NOT_LIQUID_SOURCE
                            && trySealFlowingCell(level, cellPos, sealState, protection)) {
                        sealedFlowing++;
                        if (sealedSource + sealedFlowing >= maxSeal) {
                            capReached = true;
                            break outer;
                        }
                    }
                }
            }
        }
        Result result;
        if (capReached) {
            // CAP_REACHED is reported even when protected fluid was also counted.
            result = Result.CAP_REACHED;
        } else if (sealedSource + sealedFlowing > 0 && protectedFluidCount > 0) {
            result = Result.SEALED_PARTIAL;
        } else if (sealedSource + sealedFlowing > 0) {
            result = Result.SEALED;
        } else if (protectedFluidCount > 0) {
            result = Result.PROTECTED;
        } else {
            result = Result.NO_LIQUID_FOUND;
        }
        // Log when something was sealed or protected fluid was found; scans that
        // sealed nothing and found no protected fluid stay silent.
        if (sealedSource + sealedFlowing > 0
                || result == Result.PROTECTED
                || result == Result.SEALED_PARTIAL) {
            // CAP_REACHED is logged too, because a positive cap is only reached after at least one
            // seal.
            Freedom.LOGGER.info(
                "[SealAdjacent ACTION] mob=#{} center=({},{},{}) sealedSource={} "
                    + "sealedFlowing={} protectedFluid={} / cap={} result={}",
                mob.getId(),
                center.getX(), center.getY(), center.getZ(),
                sealedSource, sealedFlowing, protectedFluidCount, maxSeal, result);
        }
        return result;
    }

    /**
     * Per-cell liquid seal helper — replaces a WATER or LAVA cell with {@code sealState}
     * whether it is a source or flowing.
     *
     * <p>Gate checks:
     * <ol>
     *   <li>{@code protection.test(level, pos)} — protection;</li>
     *   <li>{@code level.isLoaded(pos)} — cheap chunk check;</li>
     *   <li>no BlockEntity at {@code pos} — containers preserved;</li>
     *   <li>{@code !fluidState.isEmpty()} — cell has liquid;</li>
     *   <li>{@code block.is(WATER) || block.is(LAVA)} — only water or lava blocks.</li>
     * </ol>
     */
    static boolean trySealFlowingCell(ServerLevel level, BlockPos pos,
                                       BlockState sealState,
                                       BiPredicate<Level, BlockPos> protection) {
        // (1) protection — checked here too so the helper is self-contained.
        if (protection != null && protection.test(level, pos)) return false;
        // (2) cheap chunk check
        if (!level.isLoaded(pos)) return false;
        // (3) container protection — bail before getBlockState
        if (level.getBlockEntity(pos) != null) return false;
        // (4) actually contains liquid
        BlockState state = level.getBlockState(pos);
        // Waterlogged blocks have a non-empty fluid state but fail the block check that follows,
        // so they are left alone. isSource is not tested, so source cells pass as well.
        if (state.getFluidState().isEmpty()) return false;
        // (5) only WATER or LAVA
        if (!(state.is(Blocks.WATER) || state.is(Blocks.LAVA))) return false;

        // Read before setBlock, so the logged amount is the liquid's, not the seal block's.
        FluidState fs = state.getFluidState();
        String type = state.is(Blocks.LAVA) ? "LAVA" : "WATER";
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, sealState, 3);
        Freedom.LOGGER.info(
            "[SealAdjacent FLOWING-SEAL] pos=({},{},{}) type={} level={}",
            pos.getX(), pos.getY(), pos.getZ(), type, fs.getAmount());
        return true;
    }
}
