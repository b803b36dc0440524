package com.elsatia.primitive;

import com.elsatia.Freedom;

import java.util.Objects;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Plug a water or lava source block with a solid seal block.
 *
 * <p>A pure static utility: there is no per-entity state, the operation is a single call gated on
 * the chunk being loaded, a {@code getBlockEntity == null} hard floor and an optional protection
 * predicate. Emits one {@code [SourcePlug ACTION]} line per actual block placement.
 */
public final class SourcePlugPrimitive {

    private SourcePlugPrimitive() {}

    /**
     * Returned status of one {@link #tryPlug} call. Each non-PLUGGED value identifies the gate that
     * refused the placement.
     */
    public enum Result {
        /** The source block has been replaced with the seal block. */
        PLUGGED,
        /** The position holds no fluid (someone else plugged it, or it never was a source). */
        ALREADY_SOLID,
        /** The fluid state isn't a SOURCE (it's a flowing trickle), or the block is not a plain
         *  water or lava block — refuse. */
        NOT_LIQUID_SOURCE,
        /** A BlockEntity is present at the source position (chest, sign, vault, etc.) — never replace
         *  a block entity. */
        BLOCK_ENTITY_GUARD,
        /** A protection predicate denied the seal block placement. */
        PROTECTED,
        /** A precondition gate (level present, chunk loaded) failed. */
        GATE_FAILED
    }

    /** The fallback seal block — cobblestone is harmless and fully solid. */
    public static BlockState defaultSealState() {
        return Blocks.COBBLESTONE.defaultBlockState();
    }

    /**
     * Plug a source block with the default seal block, without a protection predicate. See
     * {@link #tryPlug(ServerLevel, BlockPos, BlockState, BiPredicate)} for the protected overload.
     *
     * @param level     the mob's level
     * @param sourcePos the source block's position
     * @return the gate-result on this call
     */
    public static Result tryPlug(ServerLevel level, BlockPos sourcePos) {
        // A null protection predicate leaves only the chunk and block-entity gates in force.
        return tryPlug(level, sourcePos, defaultSealState(), null);
    }

    /**
     * Plug a source block with the given seal state, no protection predicate. See
     * {@link #tryPlug(ServerLevel, BlockPos, BlockState, BiPredicate)} for the full-protect overload.
     *
     * @param level     the mob's level
     * @param sourcePos the source block's position
     * @param sealState the seal block state to place (NOT null)
     * @return the gate-result on this call
     */
    public static Result tryPlug(ServerLevel level, BlockPos sourcePos, BlockState sealState) {
        // The protection gate is skipped here too, while the chosen seal state is still required
        // to be non-null.
        return tryPlug(level, sourcePos, sealState, null);
    }

    /**
     * Plug a source block with the given seal state. Gates (any failure short-circuits, no placement):
     * <ol>
     *   <li>not-null level + chunk loaded (no chunk load forcing)</li>
     *   <li>{@code level.getBlockEntity(sourcePos) == null} (never replace a block entity)</li>
     *   <li>{@code protection.test} does not report the position as protected</li>
     *   <li>current state at {@code sourcePos} is a water or lava block holding a source fluid</li>
     * </ol>
     *
     * <p>The placement uses {@link Level#setBlock(BlockPos, BlockState,
     * int)} with {@code 3} (block-update + client-sync flags) so clients see the seal block
     * instantly. Emits no particles, no sound.
     *
     * @param level       the mob's level
     * @param sourcePos   the source block's position
     * @param sealState   the seal block state to place (NOT null)
     * @param protection  the protection gate, returning {@code true} for a protected position; pass
     *                    {@code null} to skip it (block-entity guard still fires)
     * @return the gate-result on this call
     */
    public static Result tryPlug(
            ServerLevel level,
            BlockPos sourcePos,
            BlockState sealState,
            BiPredicate<Level, BlockPos> protection) {
        // The seal and position are checked before the level, so a null seal or position throws
        // NullPointerException while a null level returns GATE_FAILED.
        Objects.requireNonNull(sealState, "sealState must not be null");
        Objects.requireNonNull(sourcePos, "sourcePos must not be null");
        if (level == null) return Result.GATE_FAILED;
        // Checking isLoaded first means an unloaded position is refused without the chunk being
        // loaded.
        if (!level.isLoaded(sourcePos)) return Result.GATE_FAILED;

        // Hard-floor block-entity guard — NEVER replace a block entity.
        if (level.getBlockEntity(sourcePos) != null) return Result.BLOCK_ENTITY_GUARD;

        // Protection predicate — a protected position is never sealed.
        if (protection != null && protection.test(level, sourcePos)) return Result.PROTECTED;

        BlockState current = level.getBlockState(sourcePos);
        FluidState fs = current.getFluidState();
        if (fs.isEmpty()) return Result.ALREADY_SOLID;
        // A flowing fluid is refused here, even inside a plain water or lava block.
        if (!fs.isSource()) return Result.NOT_LIQUID_SOURCE;
        // Only plain water / lava blocks are replaced; replacing the block ends the fluid.
        if (current.is(Blocks.WATER) || current.is(Blocks.LAVA)) {
            // Flag 3 combines neighbour updates with sending the change to clients.
            level.setBlock(sourcePos, sealState, 3);
            // Only water and lava blocks reach this line, so any fluid type other than source lava
            // is logged as WATER.
            String type = fs.getType() == Fluids.LAVA ? "LAVA" : "WATER";
            Freedom.LOGGER.info("[SourcePlug ACTION] type={} pos=({},{},{})",
                    type, sourcePos.getX(), sourcePos.getY(), sourcePos.getZ());
            return Result.PLUGGED;
        }
        // A source fluid held by another block (e.g. a waterlogged block) is left alone.
        return Result.NOT_LIQUID_SOURCE;
    }
}
