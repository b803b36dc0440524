package com.elsatia;

import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;
import com.elsatia.api.RescueRegistry;
import com.elsatia.api.StuckDetector;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.BreakBlockPrimitive;
import com.elsatia.primitive.CausewayPrimitive;
import com.elsatia.primitive.CeilingBreakerPrimitive;
import com.elsatia.primitive.ClimbAssistPrimitive;
import com.elsatia.primitive.DigDownStep;
import com.elsatia.primitive.DigForwardStep;
import com.elsatia.primitive.DigUpStep;
import com.elsatia.primitive.GravelStackPrimitive;
import com.elsatia.primitive.JumpAssistPrimitive;
import com.elsatia.primitive.LavaPillarPrimitive;
import com.elsatia.primitive.LiquidHandlerPrimitive;
import com.elsatia.primitive.PassageNavigatorPrimitive;
import com.elsatia.primitive.ReachAssistPrimitive;
import com.elsatia.primitive.ScaffoldStackPrimitive;
import com.elsatia.primitive.SuffocationDigPrimitive;
import com.elsatia.primitive.WallTraversePrimitive;
import com.elsatia.primitive.WaterSwimUpPrimitive;
import com.elsatia.uat.LiquidUatDriver;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point. The constructor registers blocks and escape primitives and hooks the server
 * tick and stop events.
 */
@Mod(Freedom.MOD_ID)
public final class Freedom {

    public static final String MOD_ID = "freedom";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * 12000 ticks is 10 minutes at 20 TPS. That is far beyond both throttle intervals (40 and
     * 200), so a pruned entry would have let its next line through anyway.
     */
    private static final long LOG_RATELIMIT_PRUNE_TICKS = 12000L;

    public Freedom(IEventBus modBus) {
        // Register the addon's blocks on the mod bus.
        FreedomBlocks.register(modBus);

        // Register escape primitives. Registration order is the order in
        // which RescueRegistry tries them.
        RescueRegistry.register(new SuffocationDigPrimitive());
        RescueRegistry.register(new WaterSwimUpPrimitive());
        RescueRegistry.register(new LavaPillarPrimitive());
        RescueRegistry.register(new ScaffoldStackPrimitive());
        RescueRegistry.register(new JumpAssistPrimitive());
        RescueRegistry.register(new ClimbAssistPrimitive());
        RescueRegistry.register(new PassageNavigatorPrimitive());
        RescueRegistry.register(new CeilingBreakerPrimitive());

        // These listeners go on the game bus (NeoForge.EVENT_BUS), not the mod bus used for blocks
        // above.
        NeoForge.EVENT_BUS.addListener(Freedom::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(Freedom::onServerStopping);

        LOGGER.info("Freedom loaded — {} primitive(s) registered", RescueRegistry.size());
    }

    /**
     * Runs once per server tick after the tick's world update. It drives every primitive's
     * per-tick tracker, then the stuck-anchor prune, then the log-throttle prune.
     */
    private static void onServerTickPost(ServerTickEvent.Post event) {
        ScaffoldStackPrimitive.serverTick(event.getServer());
        JumpAssistPrimitive.serverTick(event.getServer());
        ClimbAssistPrimitive.serverTick(event.getServer());
        ReachAssistPrimitive.serverTick(event.getServer());
        WallTraversePrimitive.serverTick(event.getServer());
        LiquidHandlerPrimitive.serverTick(event.getServer());
        CausewayPrimitive.serverTick(event.getServer());
        GravelStackPrimitive.serverTick(event.getServer());
        DigDownStep.serverTick(event.getServer());
        DigUpStep.serverTick(event.getServer());
        DigForwardStep.serverTick(event.getServer());
        BreakBlockPrimitive.serverTick(event.getServer());
        StuckDetector.serverTick(event.getServer());
        pruneRateLimitMaps(event.getServer());
        LiquidUatDriver.serverTick(event.getServer());
    }

    /**
     * The trackers and throttle maps are static, so they outlive a server. Clearing them here
     * keeps state from leaking into a later server started in the same process.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        ScaffoldStackPrimitive.clearTrackersForTesting();
        JumpAssistPrimitive.clearTrackersForTesting();
        ClimbAssistPrimitive.clearTrackersForTesting();
        ReachAssistPrimitive.clearTrackersForTesting();
        WallTraversePrimitive.clearTrackersForTesting();
        LiquidHandlerPrimitive.clearTrackersForTesting();
        CausewayPrimitive.clearTrackersForTesting();
        GravelStackPrimitive.clearTrackersForTesting();
        DigDownStep.clearTrackersForTesting();
        DigUpStep.clearTrackersForTesting();
        DigForwardStep.clearTrackersForTesting();
        BreakBlockPrimitive.clearTrackersForTesting();
        StuckDetector.clearForTesting();
        LAST_NOOP_LOG_TICK.clear();
        LAST_ACTION_LOG_TICK.clear();
    }

    /**
     * Evict rate-limit entries whose last-tick is at least
     * {@link #LOG_RATELIMIT_PRUNE_TICKS} in the past. The throttles compare
     * {@code now - lastTick} against 40–200 tick cooldowns, so such old
     * entries no longer affect logging.
     */
    static void pruneRateLimitMaps(MinecraftServer server) {
        // Without a server or overworld there is no game time to measure age against, so nothing
        // is pruned.
        if (server == null) return;
        ServerLevel overworld = server.overworld();
        if (overworld == null) return;
        long now = overworld.getGameTime();
        // Example: an entry last set at tick 1000 is removed once the overworld time reaches
        // 13000.
        LAST_NOOP_LOG_TICK.entrySet().removeIf(e -> now - e.getValue() >= LOG_RATELIMIT_PRUNE_TICKS);
        LAST_ACTION_LOG_TICK.entrySet().removeIf(e -> now - e.getValue() >= LOG_RATELIMIT_PRUNE_TICKS);
    }

    /**
     * Test hook: prunes the rate-limit maps against a given tick value
     * instead of the server's game time.
     */
    static void pruneRateLimitMapsForTesting(long now) {
        LAST_NOOP_LOG_TICK.entrySet().removeIf(e -> now - e.getValue() >= LOG_RATELIMIT_PRUNE_TICKS);
        LAST_ACTION_LOG_TICK.entrySet().removeIf(e -> now - e.getValue() >= LOG_RATELIMIT_PRUNE_TICKS);
    }

    // Test hooks for the rate-limit maps. Package-private: intended for
    // same-package unit tests only; not part of any public API.
    static void putNoopRateLimitForTesting(UUID uuid, long tick) {
        LAST_NOOP_LOG_TICK.put(uuid, tick);
    }

    static void putActionRateLimitForTesting(String key, long tick) {
        LAST_ACTION_LOG_TICK.put(key, tick);
    }

    static int noopRateLimitSizeForTesting() {
        return LAST_NOOP_LOG_TICK.size();
    }

    static int actionRateLimitSizeForTesting() {
        return LAST_ACTION_LOG_TICK.size();
    }

    static void clearRateLimitMapsForTesting() {
        LAST_NOOP_LOG_TICK.clear();
        LAST_ACTION_LOG_TICK.clear();
    }

    // Per-entity throttle for the no-op log.
    private static final Map<UUID, Long> LAST_NOOP_LOG_TICK =
            new ConcurrentHashMap<>();
    private static final long NOOP_LOG_INTERVAL_TICKS = 200L; // 10 seconds at 20 TPS
    // Sentinel far enough in the past to let a fresh UUID log immediately.
    /**
     * NEVER_LOGGED_SENTINEL is -201. At game time 0 an unseen key gives a gap of 201, which clears
     * both the 200-tick no-op interval and the 40-tick action interval.
     */
    private static final long NEVER_LOGGED_SENTINEL = -NOOP_LOG_INTERVAL_TICKS - 1L;

    // Per-primitive-per-entity throttle for successful-action logs.
    // Key: primitive.name() + ":" + entityUuid. Value: last-logged server tick.
    /**
     * Keying by primitive and entity means one primitive's log line never silences another
     * primitive's line for the same mob.
     */
    private static final Map<String, Long> LAST_ACTION_LOG_TICK =
            new ConcurrentHashMap<>();
    private static final long ACTION_LOG_INTERVAL_TICKS = 40L; // 2 seconds at 20 TPS

    /**
     * Returns the hand a primitive should swing when attacking or placing.
     * The main hand is the mob's main arm, right or left, so MAIN_HAND
     * swings the arm that holds the tool for either handedness.
     */
    public static InteractionHand swingHand(Mob mob) {
        // A null mob fails here with a clear message.
        Objects.requireNonNull(mob, "mob must not be null");
        return InteractionHand.MAIN_HAND;
    }

    /**
     * Throttle check for a primitive's successful-action log line. Returns
     * {@code true} when enough time has elapsed since the last log for this
     * particular primitive+entity pair. Does not update the cooldown.
     */
    public static boolean shouldLogAction(String primitiveName, LivingEntity entity) {
        // Entities outside a ServerLevel never log, so the answer is false.
        if (!(entity.level() instanceof ServerLevel sl)) return false;
        String key = primitiveName + ":" + entity.getUUID();
        long now = sl.getGameTime();
        long last = LAST_ACTION_LOG_TICK.getOrDefault(key, NEVER_LOGGED_SENTINEL);
        // Read-only: repeated calls in the same tick agree until logPrimitiveAction records the
        // tick.
        return now - last >= ACTION_LOG_INTERVAL_TICKS;
    }

    /**
     * Emits an {@code [<name> ACTION]} line if the per-primitive-per-entity
     * cooldown has elapsed, and records the current tick as the last log
     * time for that pair.
     */
    public static void logPrimitiveAction(String primitiveName,
                                          LivingEntity entity,
                                          String details) {
        if (!(entity.level() instanceof ServerLevel sl)) return;
        String key = primitiveName + ":" + entity.getUUID();
        long now = sl.getGameTime();
        long last = LAST_ACTION_LOG_TICK.getOrDefault(key, NEVER_LOGGED_SENTINEL);
        if (now - last < ACTION_LOG_INTERVAL_TICKS) return;
        // The cooldown starts at this tick. If the line is logged at 1000, the next one for this
        // key can appear at 1040 at the earliest.
        LAST_ACTION_LOG_TICK.put(key, now);
        emitActionLine(primitiveName, entity, details);
    }

    /**
     * Emits the same {@code [<prefix> ACTION]} line as
     * {@link #logPrimitiveAction} but without consulting or updating the
     * {@link #LAST_ACTION_LOG_TICK} cooldown. For callers that do their own
     * throttling.
     */
    public static void logPrimitiveActionUnthrottled(String primitiveName,
                                                     LivingEntity entity,
                                                     String details) {
        // The level type is the only gate here; there is no throttle.
        if (!(entity.level() instanceof ServerLevel)) return;
        emitActionLine(primitiveName, entity, details);
    }

    /**
     * Shared formatting + log emitter for {@link #logPrimitiveAction} and
     * {@link #logPrimitiveActionUnthrottled}. Uses the same entity type,
     * UUID and block position layout as {@link #onInvocationNoOp}.
     *
     * <p>{@code details} is appended after a single space; an empty string
     * emits only the header + position.
     *
     * <p>Emission itself does not touch the throttle state.
     */
    private static void emitActionLine(String primitiveName,
                                       LivingEntity entity,
                                       String details) {
        BlockPos pos = entity.blockPosition();
        // details must be non-null, because isEmpty() is called on it unconditionally.
        LOGGER.info("[{} ACTION] entity={} uuid={} pos=({},{},{}){}",
                primitiveName,
                entity.getType().getDescriptionId(),
                entity.getUUID(),
                pos.getX(), pos.getY(), pos.getZ(),
                details.isEmpty() ? "" : " " + details);
    }

    /**
     * Logs an INFO line when a {@link RescueRegistry} pass found no primitive
     * that escaped. The line includes the entity type, UUID, position,
     * stuck-tick count and the context's source, if any.
     *
     * <p>Each line appends a per-primitive gate diagnosis built from
     * {@link EscapePrimitive#gateFailureReason} for every registered
     * primitive in registration order; primitives that report no gate
     * failure are omitted.
     *
     * <p>Rate-limited per entity UUID: only fires again after
     * {@link #NOOP_LOG_INTERVAL_TICKS} ticks have elapsed since the last NO-OP
     * for that entity. The gate diagnosis is only computed when the throttle
     * lets the line through.
     */
    public static void onInvocationNoOp(LivingEntity entity, EscapeContext ctx) {
        // A null entity is ignored, but ctx must be non-null since source() and stuckTicks() are
        // read from it.
        if (entity == null) return;
        if (entity.level() instanceof ServerLevel sl) {
            UUID uuid = entity.getUUID();
            long now = sl.getGameTime();
            long last = LAST_NOOP_LOG_TICK.getOrDefault(uuid, NEVER_LOGGED_SENTINEL);
            // Example: after a line at tick 1000, lines for this UUID are suppressed through tick
            // 1199.
            if (now - last < NOOP_LOG_INTERVAL_TICKS) {
                return; // still inside the throttle window — suppress
            }
            // The tick is recorded before the gate probes run, so probing every registered
            // primitive costs at most once per 200 ticks per entity.
            LAST_NOOP_LOG_TICK.put(uuid, now);
            BlockPos pos = entity.blockPosition();
            String sourceTag = ctx.source() != null ? " source=" + ctx.source() : "";
            LOGGER.info("[Freedom NO-OP] entity={} uuid={} pos=({},{},{}) stuckTicks={}{}{}",
                    entity.getType().getDescriptionId(),
                    uuid,
                    pos.getX(), pos.getY(), pos.getZ(),
                    ctx.stuckTicks(),
                    sourceTag,
                    buildGateDiagnostics(entity, ctx));
        }
    }

    /**
     * Builds the {@code " gates=[name=reason; ...]"} suffix appended to the
     * NO-OP log. Each primitive reporting a gate failure contributes one entry
     * in registration order; a primitive whose probe throws is reported as
     * {@code err}. Returns the empty string when no primitive reports a
     * failure.
     */
    private static String buildGateDiagnostics(LivingEntity entity, EscapeContext ctx) {
        // sb stays null until the first failing gate, which is how the empty-string result arises.
        StringBuilder sb = null;
        for (EscapePrimitive p : RescueRegistry.all()) {
            String reason;
            try {
                reason = p.gateFailureReason(entity, ctx);
            } catch (RuntimeException ex) {
                reason = "err";
            }
            if (reason == null) {
                continue;
            }
            // The first entry opens the bracket and later ones are separated by "; ". With two
            // failures the suffix is " gates=[A=x; B=y]".
            sb = (sb == null) ? new StringBuilder(" gates=[") : sb.append("; ");
            sb.append(p.name()).append('=').append(reason);
        }
        return (sb == null) ? "" : sb.append(']').toString();
    }
}
