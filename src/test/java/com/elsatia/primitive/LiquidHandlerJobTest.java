/*
 * Drives LiquidHandlerPrimitive.tryHandle through built liquid scenes and checks which plan it
 * chooses (fill, plug or isolate), the blocks it writes and its log lines. Each call goes through
 * poll, which ticks the server after every call as a per-tick caller would. pollUntil repeats
 * polls until an expected result or a tick limit. The refusal test and the grace test share the
 * wallSource scene: the first checks that refusals leave the world untouched, and the second
 * checks that a session that stops being polled has its climb column torn down.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;
import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.ClimbScaffoldBlock;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.LiquidHandlerPrimitive.Result;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;

import org.junit.jupiter.api.Test;

/** The cap arguments here are scene heights. */
class LiquidHandlerJobTest extends Scene {

    private void set(int x, int y, int z, Block block) {
        level.setBlockAndUpdate(at(x, y, z), block.defaultBlockState());
    }

    private void water(int x, int y, int z, int liquidLevel) {
        level.setBlockAndUpdate(at(x, y, z), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, liquidLevel));
    }

    /** Calls tryHandle then posts a server tick, as a caller polling each tick does. */
    private Result poll(Zombie mob, BlockPos target, int capY, BlockProtectionPredicate protection) {
        // The scene height is turned into a world cap by adding 64; the landing=(5,66,5) log for
        // scene height 2 shows that scene heights sit 64 below world heights.
        Result r = LiquidHandlerPrimitive.tryHandle(mob, target, 64 + capY, protection);
        // The server ticks after each call so that placed blocks and the handler's session move on
        // as they would under live polling.
        server.tickServer();
        return r;
    }

    private Result pollUntil(Zombie mob, BlockPos target, int capY, Result end, int ticks) {
        Result r = null;
        // The loop ends as soon as the expected result comes back; if the tick limit runs out
        // first, the last result is returned and the caller's assertEquals fails.
        for (int i = 0; i < ticks && r != end; i++) r = poll(mob, target, capY, ALLOW_ALL);
        return r;
    }

    @Test
    void fillPoursOneGravelATickIntoThePond() {
        // A stone rim at height 1, a 2x2 basin floor at height 0 and water in the 2x2 at height 1
        // make a four-cell pond, which the log reports as cells=4.
        ModHarness.fill(level, at(1, 1, 1), at(4, 1, 4), Blocks.STONE);
        ModHarness.fill(level, at(2, 0, 2), at(3, 0, 3), Blocks.STONE);
        ModHarness.fill(level, at(2, 1, 2), at(3, 1, 3), Blocks.WATER);
        Zombie zombie = ModHarness.zombieAt(level, at(1, 2, 2));

        List<String> log = ModHarness.logOf(() -> {
            // The first poll only plans and returns HANDLING; each of the next four polls adds
            // exactly one gravel.
            assertEquals(Result.HANDLING, poll(zombie, at(2, 1, 2), 40, ALLOW_ALL));
            for (int gravel = 1; gravel <= 4; gravel++) {
                poll(zombie, at(2, 1, 2), 40, ALLOW_ALL);
                assertEquals(gravel, count(Blocks.GRAVEL, at(2, 1, 2), at(3, 1, 3)));
            }
            // Neutralisation is reported within three more polls once all four cells hold gravel.
            assertEquals(Result.NEUTRALIZED, pollUntil(zombie, at(2, 1, 2), 40, Result.NEUTRALIZED, 3));
        });
        assertTrue(log.stream().anyMatch(l -> l.contains("[LiquidHandler ACTION]") && l.contains("plan=FILL cells=4")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.contains("NEUTRALIZED FILL cells=4")), log.toString());
    }

    @Test
    void plugSealsStackedWallSourcesFromTheRidge() {
        // Floor at height 1, a ridge along x=1 and a stone wall at x=3 from height 2 to 6 make a
        // trench at x=2; the two end blocks set below close it.
        ModHarness.fill(level, at(0, 1, 0), at(4, 1, 4), Blocks.STONE);
        ModHarness.fill(level, at(1, 2, 0), at(1, 2, 4), Blocks.STONE); // ridge
        ModHarness.fill(level, at(3, 2, 0), at(3, 6, 4), Blocks.STONE); // wall
        set(2, 2, 0, Blocks.STONE);
        set(2, 2, 4, Blocks.STONE);
        // The two sources are stacked in the wall face, at heights 4 and 5.
        water(3, 4, 2, 0);
        water(3, 5, 2, 0);
        // What the game's flow makes of them: an outflow falling into the trench, spreading there.
        water(2, 5, 2, 1);
        // Level 8 is falling water, so cells 2 to 4 at x=2 form a falling column down the trench.
        for (int y = 2; y <= 4; y++) water(2, y, 2, 8);
        water(2, 2, 1, 1);
        water(2, 2, 3, 1);
        // The zombie stands on the ridge top, beside the trench.
        Zombie zombie = ModHarness.zombieAt(level, at(1, 3, 2));

        List<String> log = ModHarness.logOf(() ->
                assertEquals(Result.NEUTRALIZED, pollUntil(zombie, at(2, 4, 2), 40, Result.NEUTRALIZED, 10)));
        assertSame(Blocks.COBBLESTONE, block(3, 4, 2));
        assertSame(Blocks.COBBLESTONE, block(3, 5, 2));
        // The sources are sealed from the ridge in reach mode, so no climb scaffold is left
        // anywhere in the scene.
        assertEquals(0, count(FreedomBlocks.CLIMB_SCAFFOLD.get(), at(0, 2, 0), at(4, 6, 4)));
        assertTrue(log.stream().anyMatch(l -> l.contains("plan=PLUG sources=2 mode=reach")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.contains("NEUTRALIZED PLUG (reach) sealed sources=2")), log.toString());
    }

    @Test
    void isolateWallsTheRingAroundAFallTouchdown() {
        // An 11x11 floor with a one-high stone rim at height 2 holds the runoff.
        ModHarness.fill(level, at(0, 1, 0), at(10, 1, 10), Blocks.STONE);
        for (int i = 0; i <= 10; i++) {
            set(i, 2, 0, Blocks.STONE);
            set(i, 2, 10, Blocks.STONE);
            set(0, 2, i, Blocks.STONE);
            set(10, 2, i, Blocks.STONE);
        }
        ModHarness.fill(level, at(4, 8, 5), at(6, 8, 5), Blocks.STONE);
        ModHarness.fill(level, at(5, 8, 4), at(5, 8, 6), Blocks.STONE);
        // The plus of stone at height 8 surrounds this source on its four sides, so its only
        // outlet is downward.
        water(5, 8, 5, 0);
        // Falling water fills heights 2 to 7 under the source down to the touchdown at (5,2,5).
        for (int y = 2; y <= 7; y++) water(5, y, 5, 8);
        // The touchdown's runoff over the pad, one level lower per block out.
        for (int x = 1; x <= 9; x++) {
            for (int z = 1; z <= 9; z++) {
                // The Manhattan distance sets the flow level; for example (7,2,6) has d = 2 + 1 =
                // 3 and gets level 3, and only cells with d from 1 to 7 get water.
                int d = Math.abs(x - 5) + Math.abs(z - 5);
                if (d >= 1 && d <= 7) water(x, 2, z, d);
            }
        }
        Zombie zombie = ModHarness.zombieAt(level, at(2, 2, 2));

        List<String> log = ModHarness.logOf(() ->
                assertEquals(Result.ISOLATED, pollUntil(zombie, at(5, 3, 5), 3, Result.ISOLATED, 100)));
        // Each of the four cardinal neighbours of the touchdown becomes cobblestone, while the
        // touchdown cell itself stays water.
        for (BlockPos ring : List.of(at(4, 2, 5), at(6, 2, 5), at(5, 2, 4), at(5, 2, 6))) {
            assertSame(Blocks.COBBLESTONE, level.getBlockState(ring).getBlock());
        }
        assertSame(Blocks.WATER, block(5, 2, 5));
        assertTrue(log.stream().anyMatch(l -> l.contains("plan=ISOLATE walls=4")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.contains("ISOLATED walls=4 landing=(5,66,5)")), log.toString());
    }

    /** A water source two blocks over a floor row, open only toward the mob's side (-x). */
    private void wallSource() {
        // Stone fills x 1 to 3, heights 1 to 3, at z=2; the pocket carved next leaves a floor row
        // at height 1 and a stone column at x=3 under the source.
        ModHarness.fill(level, at(1, 1, 2), at(3, 3, 2), Blocks.STONE);
        ModHarness.fill(level, at(1, 2, 2), at(2, 3, 2), Blocks.AIR);
        // Stone on three sides and on top leaves the source at (3,4,2) open only to (2,4,2), on
        // the mob's side.
        ModHarness.fill(level, at(3, 4, 1), at(3, 4, 3), Blocks.STONE);
        set(3, 5, 2, Blocks.STONE);
        set(4, 4, 2, Blocks.STONE);
        water(3, 4, 2, 0);
    }

    @Test
    void harmlessMistakesDeclineAndWriteNothing() {
        wallSource();
        Zombie zombie = ModHarness.zombieAt(level, at(1, 2, 2));

        List<String> log = ModHarness.logOf(() ->
                assertEquals(Result.GATE_FAILED, poll(zombie, at(3, 3, 2), 40, ALLOW_ALL)));
        assertTrue(log.stream().anyMatch(l -> l.contains("result=GATE_FAILED reason=staleTarget(nonLiquid)")), log.toString());
        // A cap at height 2 is below the source at height 4.
        assertEquals(Result.CAP_REACHED, poll(zombie, at(3, 4, 2), 2, ALLOW_ALL));
        // Protection covering the source cell is reported as PROTECTED.
        assertEquals(Result.PROTECTED, poll(zombie, at(3, 4, 2), 40, (l, pos) -> pos.equals(at(3, 4, 2))));
        // After a few ticks, the cells where a climb column would go are still air and the source
        // is untouched, so none of the refusals wrote anything.
        ModHarness.tick(server, 5);
        assertSame(Blocks.AIR, block(2, 2, 2));
        assertSame(Blocks.AIR, block(2, 3, 2));
        assertSame(Blocks.WATER, block(3, 4, 2));
    }

    @Test
    void sessionNotPolledForOverGraceTicksIsTornDown() {
        wallSource();
        Zombie zombie = ModHarness.zombieAt(level, at(1, 2, 2));

        assertEquals(Result.HANDLING, poll(zombie, at(3, 4, 2), 40, ALLOW_ALL));
        // Accepting the plan places the first scaffold cell on the same call.
        assertTrue(ClimbScaffoldBlock.is(level.getBlockState(at(2, 2, 2))), "climb column placed on arrival");
        // No further polls follow; the column survives GRACE_TICKS - 1 unpolled ticks and is gone
        // after one more.
        ModHarness.tick(server, LiquidHandlerPrimitive.GRACE_TICKS - 1);
        assertTrue(ClimbScaffoldBlock.is(level.getBlockState(at(2, 3, 2))), "kept while within the grace");
        ModHarness.tick(server, 1);
        assertSame(Blocks.AIR, block(2, 2, 2));
        assertSame(Blocks.AIR, block(2, 3, 2));
    }
}
