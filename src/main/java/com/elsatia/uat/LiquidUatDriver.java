package com.elsatia.uat;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.primitive.CausewayPrimitive;
import com.elsatia.primitive.LiquidHandlerPrimitive;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * Server-tick driver for the two liquid-placement primitives ({@link LiquidHandlerPrimitive},
 * {@link CausewayPrimitive}), gated behind the system property {@code -Dfreedom.liquid.uat=true}.
 *
 * <p>This does not steer pathing - the primitives do their own approach. It only drives the state machine
 * and logs a throttled beat line per mob.
 */
public final class LiquidUatDriver {
    private LiquidUatDriver() {}

    /** System property gate; {@code true} enables the driver loop. */
    public static final String SYS_PROP = "freedom.liquid.uat";

    /** Every mob the UAT should drive carries this tag. */
    public static final String TAG = "freedom_liquid_uat";

    /**
     * Optional per-mob target tag: {@code fluat_target_<x>_<y>_<z>} overrides the
     * "seek the nearest liquid in a small radius" default. If a mob carries more than one valid
     * {@code fluat_target_*} tag, the lexicographically lowest tag wins and an "ambiguous target tags" line is
     * logged.
     *
     * <p>A tag present but not parseable as {@code <x>_<y>_<z>} logs a "malformed target tag, ignoring" line and
     * is treated as absent, so the default nearest-liquid seek applies.
     */
    public static final String TARGET_TAG_PREFIX = "fluat_target_";

    /**
     * Optional per-mob registry-placement flag tag: a mob carrying this tag also runs
     * {@link RescueRegistry#tryPlacementOnly} every server tick.
     */
    public static final String REGISTRY_TAG = "fluat_registry";

    /**
     * Optional per-mob abort-ceiling tag: {@code fluat_cap_<absoluteY>} overrides the mob-local default cap
     * ({@code mobY + CAP_HEIGHT}) passed to {@link LiquidHandlerPrimitive#tryHandle}/{@link CausewayPrimitive#tryCauseway}
     * as {@code capY}. An unparseable {@code fluat_cap_} value logs a "bad tag" line and is ignored; if a mob
     * carries more than one valid cap tag, the numerically lowest value wins.
     */
    public static final String CAP_TAG_PREFIX = "fluat_cap_";

    /**
     * The traversal-mode marker: {@code fluat_dest_<x>_<y>_<z>} drives
     * {@link CausewayPrimitive#tryCauseway} toward the exact far-side destination instead of toward a liquid.
     * If a mob carries both {@code fluat_dest_} and {@code fluat_target_}, DEST wins and a line is logged.
     * An unparseable dest tag logs a "bad tag" line and leaves the mob in the ordinary target/scan mode.
     */
    public static final String DEST_TAG_PREFIX = "fluat_dest_";

    /** Nearest-liquid search radius. */
    private static final int SCAN_RADIUS = 6;

    /** Default abort ceiling, in blocks above the mob's current Y. */
    private static final int CAP_HEIGHT = 20;

    /**
     * Read once when the class initialises, so setting the property after that has no effect. Only
     * the value "true", in any case, enables the driver.
     */
    private static final boolean ENABLED = Boolean.getBoolean(SYS_PROP);

    /**
     * Run one server tick of the liquid-placement UAT driver. A no-op unless {@link #ENABLED}.
     */
    public static void serverTick(MinecraftServer server) {
        if (!ENABLED) return;
        for (ServerLevel level : server.getAllLevels()) {
            List<? extends Mob> tagged = level.getEntities(
                    EntityTypeTest.forClass(Mob.class),
                    m -> m.isAlive() && m.getTags().contains(TAG));
            for (Mob mob : tagged) {
                // A NoAI mob never ticks navigation or jumping, so the approach can't move it; warn about it.
                if (mob.isNoAi() && Freedom.shouldLogAction("LiquidUatNoAi", mob)) {
                    Freedom.logPrimitiveAction("LiquidUatNoAi", mob,
                        "mob is NoAI — navigation/jump never tick, approach cannot move; re-summon WITHOUT NoAi:1b");
                }
                // Optional registry placement path, independent of the primitives below.
                if (mob.getTags().contains(REGISTRY_TAG)) {
                    RescueRegistry.tryPlacementOnly(mob,
                            EscapeContext.freeform(100, EscapeContext.ALLOW_ALL, "LiquidUAT"));
                }
                // A mob with no valid cap tag gets the default ceiling.
                Integer forcedCap = parseCapTag(mob);
                // The default is recomputed every tick from the mob's current Y, so it moves with
                // the mob. A mob at Y 64 gets cap 84.
                int cap = forcedCap != null ? forcedCap : mob.blockPosition().getY() + CAP_HEIGHT;
                // Traversal mode: checked first so a mob carrying both tags traverses rather than fills.
                BlockPos dest = parseDestTag(mob);
                if (dest != null) {
                    // Parsed here only to detect the conflict. This call can also emit its own
                    // bad-tag or ambiguous lines.
                    if (parseTargetTag(mob) != null && Freedom.shouldLogAction("LiquidUatDestWins", mob)) {
                        Freedom.logPrimitiveAction("LiquidUatDestWins", mob,
                            "both fluat_dest_ and fluat_target_ present; DEST wins (traversal mode) — remove the target tag to seal/fill");
                    }
                    CausewayPrimitive.Result tr = CausewayPrimitive.tryCauseway(mob, dest, cap, EscapeContext.ALLOW_ALL);
                    if (Freedom.shouldLogAction("LiquidUatBeat", mob)) {
                        Freedom.logPrimitiveAction("LiquidUatBeat", mob,
                            "state=" + tr + " phase=" + CausewayPrimitive.currentPhase(mob)
                            + " mode=traverse dest=(" + dest.getX() + "," + dest.getY() + "," + dest.getZ() + ")");
                    }
                    // Skips the fill path, so a mob never runs both primitives in the same tick.
                    continue;
                }
                BlockPos target = parseTargetTag(mob);
                // A valid target tag suppresses the scan. Without one, the scan runs every tick
                // and can pick a different liquid as the mob moves.
                if (target == null) target = findNearestLiquid(level, mob.blockPosition());
                // No target tag and no liquid nearby: nothing to drive for this mob.
                if (target == null) continue;
                LiquidHandlerPrimitive.Result r = LiquidHandlerPrimitive.tryHandle(mob, target, cap, EscapeContext.ALLOW_ALL);
                if (Freedom.shouldLogAction("LiquidUatBeat", mob)) {
                    Freedom.logPrimitiveAction("LiquidUatBeat", mob,
                        "state=" + r
                            + " target=(" + target.getX() + "," + target.getY() + "," + target.getZ() + ")");
                }
            }
        }
    }

    /**
     * Reads the per-mob target override from this mob's {@code fluat_target_<x>_<y>_<z>} tag, or {@code null}
     * if the mob carries no well-formed target tag. Malformed tags are logged and skipped, so they never shadow
     * a valid one; among valid tags the lexicographically lowest wins.
     */
    private static BlockPos parseTargetTag(Mob mob) {
        String bestTag = null;
        BlockPos bestPos = null;
        int validCount = 0;
        for (String t : mob.getTags()) {
            if (!t.startsWith(TARGET_TAG_PREFIX)) continue;
            BlockPos parsed = null;
            // Negative coordinates work because the sign is not '_': "fluat_target_-5_64_10" gives
            // three parts. split drops trailing empties, so "1_2_3_" is also accepted. "1__3"
            // yields an empty part and fails parseInt.
            String[] parts = t.substring(TARGET_TAG_PREFIX.length()).split("_");
            // Any other part count leaves parsed null and counts as malformed.
            if (parts.length == 3) {
                try {
                    parsed = new BlockPos(
                            Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]));
                } catch (NumberFormatException ignored) {
                    // handled just below: null parsed + matching prefix == malformed tag
                }
            }
            if (parsed == null) {
                if (Freedom.shouldLogAction("LiquidUatBadTag", mob)) {
                    Freedom.logPrimitiveAction("LiquidUatBadTag", mob,
                        "malformed target tag '" + t + "' (want " + TARGET_TAG_PREFIX
                            + "<x>_<y>_<z>); ignoring it");
                }
                continue;
            }
            validCount++;
            // String order, not numeric order. A tag starting "fluat_target_10_" beats one
            // starting "fluat_target_9_" because '1' sorts before '9'.
            if (bestTag == null || t.compareTo(bestTag) < 0) {
                bestTag = t;
                bestPos = parsed;
            }
        }
        // Only well-formed tags are counted, so one valid tag plus malformed ones is not reported
        // as ambiguous.
        if (validCount > 1 && Freedom.shouldLogAction("LiquidUatAmbiguous", mob)) {
            Freedom.logPrimitiveAction("LiquidUatAmbiguous", mob,
                validCount + " target tags on one mob; using '" + bestTag
                + "' — remove stale " + TARGET_TAG_PREFIX + " tags");
        }
        return bestPos;
    }

    /**
     * Reads the optional per-mob abort ceiling from this mob's {@code fluat_cap_<absoluteY>} tag, or
     * {@code null} if the mob carries no well-formed cap tag (caller substitutes its default cap instead).
     * Malformed tags are logged and skipped; among valid tags the lowest value wins.
     */
    private static Integer parseCapTag(Mob mob) {
        Integer best = null;
        for (String t : mob.getTags()) {
            if (!t.startsWith(CAP_TAG_PREFIX)) continue;
            Integer parsed = null;
            try {
                // parseInt accepts a leading sign, so "fluat_cap_-10" and "fluat_cap_+70" both
                // parse as absolute Y values.
                parsed = Integer.parseInt(t.substring(CAP_TAG_PREFIX.length()));
            } catch (NumberFormatException ignored) {
                // handled just below: null parsed + matching prefix == malformed tag
            }
            if (parsed == null) {
                if (Freedom.shouldLogAction("LiquidUatBadTag", mob)) {
                    Freedom.logPrimitiveAction("LiquidUatBadTag", mob,
                        "malformed cap tag '" + t + "' (want " + CAP_TAG_PREFIX
                            + "<absoluteY>); ignoring it");
                }
                continue;
            }
            // Numeric comparison, unlike the string order used for target and dest tags. A cap of
            // 9 beats a cap of 10.
            if (best == null || parsed < best) {
                best = parsed;
            }
        }
        // Null means no valid cap tag; the caller falls back to mob Y plus CAP_HEIGHT.
        return best;
    }

    /**
     * Reads the traversal-mode destination from this mob's {@code fluat_dest_<x>_<y>_<z>} tag, or {@code null} if none.
     * Same "lexicographic-lowest among parsable tags, malformed never shadows valid" rule as
     * {@link #parseTargetTag}. Returning null is the "no traversal requested" signal; the caller then falls back to
     * the target/scan mode.
     */
    private static BlockPos parseDestTag(Mob mob) {
        String bestTag = null;
        BlockPos bestPos = null;
        int validCount = 0;
        for (String t : mob.getTags()) {
            if (!t.startsWith(DEST_TAG_PREFIX)) continue;
            BlockPos parsed = null;
            // Same splitting rules as target tags: signed coordinates work, and a trailing '_' is
            // tolerated.
            String[] parts = t.substring(DEST_TAG_PREFIX.length()).split("_");
            if (parts.length == 3) {
                try {
                    parsed = new BlockPos(
                            Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]));
                } catch (NumberFormatException ignored) {
                    // handled just below: null parsed + matching prefix == malformed tag
                }
            }
            if (parsed == null) {
                if (Freedom.shouldLogAction("LiquidUatBadTag", mob)) {
                    Freedom.logPrimitiveAction("LiquidUatBadTag", mob,
                        "malformed dest tag '" + t + "' (want " + DEST_TAG_PREFIX
                            + "<x>_<y>_<z>); ignoring it");
                }
                continue;
            }
            validCount++;
            // Lexicographic comparison on the whole tag, same as parseTargetTag.
            if (bestTag == null || t.compareTo(bestTag) < 0) {
                bestTag = t;
                bestPos = parsed;
            }
        }
        if (validCount > 1 && Freedom.shouldLogAction("LiquidUatAmbiguous", mob)) {
            Freedom.logPrimitiveAction("LiquidUatAmbiguous", mob,
                validCount + " dest tags on one mob; using '" + bestTag
                + "' — remove stale " + DEST_TAG_PREFIX + " tags");
        }
        return bestPos;
    }

    /**
     * Finds the nearest water/lava block within {@link #SCAN_RADIUS} of {@code center} by straight-line
     * distance, or {@code null} if none is loaded in range. Matches only the {@link Blocks#WATER} and
     * {@link Blocks#LAVA} blocks themselves.
     */
    private static BlockPos findNearestLiquid(ServerLevel level, BlockPos center) {
        BlockPos best = null;
        // Squared distances are compared, which picks the same nearest block without a square
        // root.
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // A cube of side 2*6+1 = 13, which is 2197 positions per scanning mob per tick.
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++)
            for (int dy = -SCAN_RADIUS; dy <= SCAN_RADIUS; dy++)
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    mp.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // Unloaded positions are skipped, so liquid there is never found.
                    if (!level.isLoaded(mp)) continue;
                    BlockState st = level.getBlockState(mp);
                    if (!st.is(Blocks.WATER) && !st.is(Blocks.LAVA)) continue;
                    double d = center.distSqr(mp);
                    // Strict less-than keeps the first block found on a tie. Loops run dx, then
                    // dy, then dz ascending, so ties go to the lowest x, then y, then z.
                    if (d < bestD) {
                        bestD = d;
                        // A copy is required because mp is overwritten on the next iteration.
                        best = mp.immutable();
                    }
                }
        return best;
    }
}
