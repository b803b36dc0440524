package com.elsatia.uat;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The driver as its users run it: the property is set before the mod's first server tick. */
class LiquidUatDriverTest {

    @BeforeAll
    static void enableBeforeTheFirstTick() {
        System.setProperty(LiquidUatDriver.SYS_PROP, "true");
    }

    /** A 4x4 stone slab with a 2x2 water pond sunk into it at x,z 2..3, its top at y=64. */
    static void buildPond(ServerLevel level, int ox) {
        ModHarness.fill(level, new BlockPos(ox + 1, 63, 1), new BlockPos(ox + 4, 64, 4), Blocks.STONE);
        ModHarness.fill(level, new BlockPos(ox + 2, 64, 2), new BlockPos(ox + 3, 64, 3), Blocks.WATER);
    }

    /** Stone ground over x ox..ox+10, z 0..10, with a 3-wide water trench at x ox+4..ox+6. */
    static void buildTrench(ServerLevel level, int ox) {
        ModHarness.fill(level, new BlockPos(ox, 63, 0), new BlockPos(ox + 10, 64, 10), Blocks.STONE);
        ModHarness.fill(level, new BlockPos(ox + 4, 64, 0), new BlockPos(ox + 6, 64, 10), Blocks.WATER);
    }

    static Zombie tagged(ServerLevel level, BlockPos feet, String... tags) {
        Zombie zombie = ModHarness.zombieAt(level, feet);
        zombie.getTags().add(LiquidUatDriver.TAG);
        zombie.getTags().addAll(List.of(tags));
        return zombie;
    }

    /** A tagged zombie beside a pond and one beside a trench with its far bank as dest. */
    static Zombie[] pondAndTrench(ServerLevel level) {
        buildPond(level, 0);
        buildTrench(level, 100);
        return new Zombie[] {tagged(level, new BlockPos(1, 65, 2)),
                tagged(level, new BlockPos(101, 65, 5), "fluat_dest_109_65_5")};
    }

    @Test
    void fillsThePondAndBridgesTheTrenchThroughTheDriverAlone() {
        MinecraftServer server = ModHarness.startServer();
        ServerLevel level = server.overworld();
        Zombie[] mobs = pondAndTrench(level);

        List<String> log = ModHarness.logOf(() -> ModHarness.tick(server, 320));

        for (int x = 2; x <= 3; x++) {
            for (int z = 2; z <= 3; z++) {
                assertSame(Blocks.GRAVEL, level.getBlockState(new BlockPos(x, 64, z)).getBlock());
            }
        }
        for (int x = 104; x <= 106; x++) {
            for (int z = 5; z <= 6; z++) {
                assertSame(Blocks.COBBLESTONE, level.getBlockState(new BlockPos(x, 64, z)).getBlock());
            }
        }
        assertTrue(mobs[1].getX() >= 106, "delivered to the far bank, x=" + mobs[1].getX());
        assertLogged(log, mobs[0], "[LiquidUatBeat ACTION]", "state=HANDLING target=(2,64,2)");
        assertLogged(log, mobs[1], "[LiquidUatBeat ACTION]", "state=TRAVERSING phase=APPROACH mode=traverse dest=(109,65,5)");
    }

    @Test
    void tagsPickTargetDestAndCapAndMistakesAreLogged() {
        MinecraftServer server = ModHarness.startServer();
        ServerLevel level = server.overworld();
        buildPond(level, 200);
        // Water lies within reach, but the lowest valid target tag (stone) wins over the scan.
        Zombie targeted = tagged(level, new BlockPos(201, 65, 2),
                "fluat_target_201_64_1", "fluat_target_201_64_2", "fluat_target_1__3");
        // Dest wins over target; a NoAI mob is warned about; the registry pass runs with the driver's context.
        Zombie traveller = tagged(level, new BlockPos(200, 80, 20),
                "fluat_dest_205_80_20", "fluat_target_201_64_1", "fluat_dest_x", LiquidUatDriver.REGISTRY_TAG);
        traveller.setNoAi(true);
        buildTrench(level, 300);
        // The lowest cap wins by number: 64 is below the deck's walk height 65.
        Zombie capped = tagged(level, new BlockPos(301, 65, 5),
                "fluat_dest_309_65_5", "fluat_cap_100", "fluat_cap_64", "fluat_cap_high");

        List<String> log = ModHarness.logOf(() -> ModHarness.tick(server, 1));

        assertLogged(log, targeted, "[LiquidUatBeat ACTION]", "state=GATE_FAILED target=(201,64,1)");
        assertLogged(log, targeted, "[LiquidUatAmbiguous ACTION]", "2 target tags on one mob; using 'fluat_target_201_64_1'");
        assertLogged(log, targeted, "[LiquidUatBadTag ACTION]", "malformed target tag 'fluat_target_1__3'");

        assertLogged(log, traveller, "[LiquidUatDestWins ACTION]", "DEST wins");
        assertLogged(log, traveller, "[LiquidUatBeat ACTION]", "mode=traverse dest=(205,80,20)");
        assertLogged(log, traveller, "[LiquidUatBadTag ACTION]", "malformed dest tag 'fluat_dest_x'");
        assertLogged(log, traveller, "[LiquidUatNoAi ACTION]", "mob is NoAI");
        assertLogged(log, traveller, "[Freedom NO-OP]", "source=LiquidUAT");

        assertLogged(log, capped, "[LiquidUatBeat ACTION]", "state=CAP_REACHED phase=- mode=traverse");
        assertLogged(log, capped, "[LiquidUatBadTag ACTION]", "malformed cap tag 'fluat_cap_high'");
    }

    private static void assertLogged(List<String> log, Zombie mob, String head, String detail) {
        assertTrue(log.stream().anyMatch(l -> l.contains(head) && l.contains(mob.getUUID().toString()) && l.contains(detail)),
                head + " " + detail + " in " + log);
    }
}
