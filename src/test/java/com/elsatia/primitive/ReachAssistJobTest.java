/*
 * Tests ReachAssistPrimitive.tryReach, which builds a column of climb scaffold from the mob's feet
 * towards a target eight blocks up and removes it later. One test moves the zombie up a rung at a
 * time while calling tryReach every tick, then times the teardown against GRACE_TICKS. The other
 * test checks that refusals place nothing and that a capped column is removed once its mob is
 * discarded. columnHeight measures the column by counting scaffold cells upward from F.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;
import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.ClimbScaffoldBlock;
import com.elsatia.primitive.ReachAssistPrimitive.Result;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mob's feet are at F on a stone floor; the target is eight blocks straight up. */
class ReachAssistJobTest extends Scene {

    private static final BlockPos F = new BlockPos(0, 0, 0);
    private static final BlockPos TARGET = new BlockPos(0, 8, 0);
    /**
     * This cap is far above any column in these scenes, so it never limits the build.
     */
    private static final int HIGH_CAP = 100;
    private Zombie zombie;

    @BeforeEach
    void floorWithZombie() {
        ModHarness.fill(level, F.below(), F.below(), Blocks.STONE);
        zombie = ModHarness.zombieAt(level, F);
    }

    @Test
    void columnCarriesMobUpAndIsTornDownOnceCallsStop() {
        List<String> log = ModHarness.logOf(() -> assertEquals(Result.REACHING, reach(HIGH_CAP, null)));
        // The cells from 0 to 6 make seven rungs, with stopY=7 one below the target at height 8.
        assertTrue(log.stream().anyMatch(l -> l.contains("[ReachAssist ACTION]") && l.contains("column (0,0..6,0) stopY=7")), log.toString());
        assertEquals(7, columnHeight());

        // The mob climbs a rung every seven ticks while the caller keeps calling, so it arrives
        // after the 40-tick throttle on the primitive's action lines has let go.
        log = ModHarness.logOf(() -> {
            for (int y = 1; y <= 7; y++) {
                // With seven polls per rung, the mob reaches height 7 after 49 ticks; REACHED
                // comes only on the top rung.
                zombie.moveTo(0.5, y, 0.5);
                for (int i = 0; i < 7; i++) {
                    ModHarness.tick(server, 1);
                    assertEquals(y < 7 ? Result.REACHING : Result.REACHED, reach(HIGH_CAP, null));
                }
            }
        });
        assertTrue(log.stream().anyMatch(l -> l.contains("arrived feetY=7 result=REACHED")), log.toString());

        // The column survives GRACE_TICKS ticks without calls and is gone one tick later.
        ModHarness.tick(server, ReachAssistPrimitive.GRACE_TICKS);
        assertEquals(7, columnHeight());
        ModHarness.tick(server, 1);
        assertEquals(0, columnHeight());
    }

    @Test
    void refusalsPlaceNothingAndCappedColumnGoesWithItsMob() {
        // Bedrock at height 3 inside the column path is refused as BLOCKED.
        ModHarness.fill(level, F.above(3), F.above(3), Blocks.BEDROCK);
        assertEquals(Result.BLOCKED, reach(HIGH_CAP, null));
        ModHarness.fill(level, F.above(3), F.above(3), Blocks.AIR);
        assertEquals(Result.PROTECTED, reach(HIGH_CAP, (lvl, pos) -> pos.equals(F.above(5))));
        // A cap equal to the feet height leaves no room for any cell.
        assertEquals(Result.CAP_REACHED, reach(F.getY(), null));
        assertEquals(0, columnHeight());

        // A cap of 4 builds cells 0 to 3, so the height is 4 and cell 4 stays air.
        assertEquals(Result.REACHING, reach(4, null));
        assertEquals(4, columnHeight());
        assertTrue(level.getBlockState(F.above(4)).isAir());
        zombie.moveTo(0.5, 4, 0.5);
        ModHarness.tick(server, 1);
        // Once the mob stands on top of the capped column, it can go no higher.
        assertEquals(Result.CAP_REACHED, reach(4, null));
        // Discarding the mob removes its column after a single tick, without waiting for the
        // grace.
        zombie.discard();
        ModHarness.tick(server, 1);
        assertEquals(0, columnHeight());
    }

    private Result reach(int maxColumnTopY, BlockProtectionPredicate protection) {
        return ReachAssistPrimitive.tryReach(zombie, TARGET, maxColumnTopY, protection);
    }

    /** Scaffold cells in the column from F up, counting until the first cell without one. */
    private int columnHeight() {
        int height = 0;
        while (ClimbScaffoldBlock.is(level.getBlockState(F.above(height)))) height++;
        return height;
    }
}
