/*
 * Checks mod startup from end to end. Loading the mod must log how many escape primitives were
 * registered and leave the registry with eight of them in a fixed order. It must also register the
 * climb scaffold block. Stopping a server must then empty the stuck detector's per-mob tracking.
 */
package com.elsatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.api.EscapePrimitive;
import com.elsatia.api.RescueRegistry;
import com.elsatia.api.StuckDetector;
import com.elsatia.block.FreedomBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class FreedomStartTest {

    @Test
    void loadRegistersPrimitivesInOrderAndBlockAndStoppingClearsTrackers() {
        List<String> log = ModHarness.logOf(ModHarness::loadMod);
        assertTrue(log.stream().anyMatch(l -> l.contains("Freedom loaded — 8 primitive(s) registered")), log.toString());
        // This list is the order RescueRegistry.all() returns, and other tests index into it by
        // position, such as get(5) for climb-assist.
        assertEquals(List.of("suffocation-dig", "water-swim-up", "lava-pillar", "scaffold-stack",
                        "jump-assist", "climb-assist", "passage-navigator", "ceiling-breaker"),
                RescueRegistry.all().stream().map(EscapePrimitive::name).toList());
        assertEquals("block.freedom.climb_scaffold", FreedomBlocks.CLIMB_SCAFFOLD.get().getDescriptionId());

        MinecraftServer server = ModHarness.startServer();
        Zombie zombie = ModHarness.zombieAt(server.overworld(), new BlockPos(0, 64, 0));
        // The result is ignored: one call is enough to create a tracker entry for this zombie.
        StuckDetector.isStuck(zombie);
        assertEquals(1, StuckDetector.trackedMobsForTesting());
        // Stopping must clear every tracker, so the count falls from 1 to 0.
        server.stopServer();
        assertEquals(0, StuckDetector.trackedMobsForTesting());
    }
}
