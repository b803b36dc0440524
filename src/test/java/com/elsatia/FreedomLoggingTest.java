/*
 * Checks the mod's action logging on a harness server. Per primitive and mob, an action line
 * prints at most once in 40 ticks unless the unthrottled call is used. The throttle maps are
 * pruned on server tick and emptied on stop. Captured lines are compared with a header rebuilt
 * from the zombie's UUID and block position.
 */
package com.elsatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class FreedomLoggingTest {

    /** The mod's lines printed while the action runs, without the logger's prefix. */
    private static List<String> logged(Runnable action) {
        // Drops everything up to and including the first " - ", so only the mod's own text is
        // compared.
        return ModHarness.logOf(action).stream().map(l -> l.substring(l.indexOf(" - ") + 3)).toList();
    }

    private static String header(String primitive, Zombie zombie) {
        BlockPos pos = zombie.blockPosition();
        return "[" + primitive + " ACTION] entity=entity.minecraft.zombie uuid=" + zombie.getUUID()
                + " pos=(" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + ")";
    }

    @Test
    void actionLineAtMostOncePer40TicksPerPrimitiveAndMobUnlessUnthrottled() {
        MinecraftServer server = ModHarness.startServer();
        Zombie zombie = ModHarness.zombieAt(server.overworld(), new BlockPos(0, 64, 0));
        Zombie other = ModHarness.zombieAt(server.overworld(), new BlockPos(3, 64, 0));

        // Asking does not start the window, since the log call right after still prints.
        assertTrue(Freedom.shouldLogAction("Dig", zombie));
        assertEquals(List.of(header("Dig", zombie) + " dug"),
                logged(() -> Freedom.logPrimitiveAction("Dig", zombie, "dug")));
        assertFalse(Freedom.shouldLogAction("Dig", zombie));

        // After 39 ticks the first Dig line is still inside its window, so only Dig for this
        // zombie is held back. Another primitive, another mob and the unthrottled call all print,
        // and an empty detail adds nothing after the header.
        ModHarness.tick(server, 39);
        assertEquals(List.of(header("Lift", zombie), header("Dig", other) + " dug", header("Dig", zombie) + " again"),
                logged(() -> {
                    Freedom.logPrimitiveAction("Dig", zombie, "dug");
                    Freedom.logPrimitiveAction("Lift", zombie, "");
                    Freedom.logPrimitiveAction("Dig", other, "dug");
                    Freedom.logPrimitiveActionUnthrottled("Dig", zombie, "again");
                }));

        // The 40th tick opens the window again.
        ModHarness.tick(server, 1);
        assertTrue(Freedom.shouldLogAction("Dig", zombie));
        assertEquals(List.of(header("Dig", zombie) + " dug"),
                logged(() -> Freedom.logPrimitiveAction("Dig", zombie, "dug")));
    }

    @Test
    void serverTickPrunesThrottleEntries12000TicksOldAndStoppingClearsThem() {
        MinecraftServer server = ModHarness.startServer();
        // Emptying both maps first makes the sizes count only the entries added here.
        Freedom.clearRateLimitMapsForTesting();
        // Each pair of stamps sits one tick apart across the cutoff, so a single tick prunes only
        // the older entry in each map.
        Freedom.putActionRateLimitForTesting("Dig:old", -11999L);
        Freedom.putActionRateLimitForTesting("Dig:recent", -11998L);
        Freedom.putNoopRateLimitForTesting(UUID.randomUUID(), -11999L);
        Freedom.putNoopRateLimitForTesting(UUID.randomUUID(), -11998L);

        ModHarness.tick(server, 1);
        assertEquals(1, Freedom.actionRateLimitSizeForTesting());
        assertEquals(1, Freedom.noopRateLimitSizeForTesting());

        server.stopServer();
        assertEquals(0, Freedom.actionRateLimitSizeForTesting());
        assertEquals(0, Freedom.noopRateLimitSizeForTesting());
    }
}
