/*
 * Tests CausewayPrimitive, which bridges a liquid trench between a mob and a destination by laying
 * cobblestone. Repeated tryCauseway calls return TRAVERSING while the work goes on, and CROSSED
 * once the mob is on the far bank. A water trench gets a deck two cells wide, and a lava trench
 * also gets a rail on each side one block above the deck. Positions come from Scene's at(), and
 * blocks are read back with its block() and count().
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;
import com.elsatia.primitive.CausewayPrimitive.Result;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Stone ground with a three-wide trench across x 4..6 at scene y=1 (world y=65); the mob starts on
 * the near bank at x=1 and heads for the far bank at x=9.
 */
class CausewayJobTest extends Scene {
    private static final BlockPos DEST = at(9, 2, 5);
    private static final int CAP = 64 + 6;

    private Zombie trench(Block liquid) {
        ModHarness.fill(level, at(0, 0, 0), at(10, 1, 10), Blocks.STONE);
        ModHarness.fill(level, at(4, 1, 0), at(6, 1, 10), liquid);
        return ModHarness.zombieAt(level, at(1, 2, 5));
    }

    private int cobble() {
        // Counts cobblestone only in the box over the trench, x 3..7, y 1..2, z 3..8, which covers
        // every deck and rail cell.
        return count(Blocks.COBBLESTONE, at(3, 1, 3), at(7, 2, 8));
    }

    /** Calls tryCauseway each tick, then posts the tick, until CROSSED; at most one cell per tick. */
    private Result crossing(Zombie zombie) {
        Result r = null;
        // 320 attempts bound the loop, so a crossing that never completes ends with its last
        // result instead of hanging.
        for (int i = 0; i < 320 && r != Result.CROSSED; i++) {
            int before = cobble();
            r = CausewayPrimitive.tryCauseway(zombie, DEST, CAP, ALLOW_ALL);
            server.tickServer();
            // At most one cell is added per call and tick, so a plan of 6 cells needs at least 6
            // ticks.
            assertTrue(cobble() - before <= 1, "one cell a tick");
        }
        return r;
    }

    @Test
    void waterTrenchGetsATwoWideDeckAndTheMobCrosses() {
        Zombie zombie = trench(Blocks.WATER);

        List<String> log = ModHarness.logOf(() -> {
            // The very first call must already report TRAVERSING.
            assertEquals(Result.TRAVERSING, CausewayPrimitive.tryCauseway(zombie, DEST, CAP, ALLOW_ALL));
            assertEquals(Result.CROSSED, crossing(zombie));
        });
        assertTrue(log.stream().anyMatch(l -> l.contains("[Causeway ACTION]")
                && l.contains("plan=CAUSEWAY span=3 width=2 deckY=65 lava=false cells=6")), log.toString());
        // The far point (7,66,5) is the first bank cell past the trench, at standing height on the
        // deck's row.
        assertTrue(log.stream().anyMatch(l -> l.contains("CROSSED span=3 far=(7,66,5)")), log.toString());
        for (int x = 4; x <= 6; x++) {
            assertSame(Blocks.COBBLESTONE, block(x, 1, 5));
            assertSame(Blocks.COBBLESTONE, block(x, 1, 6));
        }
        assertEquals(6, cobble());
        // The two-wide deck covers z 5 and 6 only, so water beside it at z 4 is left alone.
        assertSame(Blocks.WATER, block(5, 1, 4));
        assertTrue(zombie.getX() >= 7 && zombie.getY() == 66, "delivered onto the far bank: " + zombie.position());
    }

    @Test
    void lavaTrenchAlsoGetsRailsEitherSide() {
        Zombie zombie = trench(Blocks.LAVA);

        assertEquals(Result.CROSSED, crossing(zombie));
        for (int x = 4; x <= 6; x++) {
            assertSame(Blocks.COBBLESTONE, block(x, 1, 5));
            assertSame(Blocks.COBBLESTONE, block(x, 1, 6));
            // The lava rails sit at z 4 and z 7, one block above the deck at scene y 2.
            assertSame(Blocks.COBBLESTONE, block(x, 2, 4));
            assertSame(Blocks.COBBLESTONE, block(x, 2, 7));
        }
        assertTrue(zombie.getX() >= 7 && !zombie.isInLava(), "delivered dry: " + zombie.position());
    }

    @Test
    void harmlessMistakesDeclineAndWriteNothing() {
        Zombie zombie = trench(Blocks.WATER);

        // The destination (1,2,9) is on the near bank with no trench in between, so there is
        // nothing to bridge.
        assertEquals(Result.NO_BARRIER, CausewayPrimitive.tryCauseway(zombie, at(1, 2, 9), CAP, ALLOW_ALL));
        BlockPos guarded = at(5, 1, 6);
        // Guarding a single deck cell refuses the whole plan.
        assertEquals(Result.PROTECTED, CausewayPrimitive.tryCauseway(zombie, DEST, CAP, (l, pos) -> pos.equals(guarded)));
        zombie.moveTo(5.5, 65, 5.5);
        // The zombie now stands at scene (5,1,5), inside the trench, so there is no bank to start
        // from.
        assertEquals(Result.UNREACHABLE, CausewayPrimitive.tryCauseway(zombie, DEST, CAP, ALLOW_ALL));
        ModHarness.tick(server, 5);
        // None of the three refusals placed a block, even after five more ticks, and "-" shows no
        // phase was left behind for the mob.
        assertEquals(0, cobble());
        assertEquals("-", CausewayPrimitive.currentPhase(zombie));
    }
}
