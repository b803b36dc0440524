/*
 * Drives the wall traverse by hand. Each tryTraverse call returns the crossing's state, and the
 * test moves the mob and ticks the server between calls. structure() renders the nine cells of the
 * x-y slice at z 0, so one string shows the scaffold columns on both sides of the wall and their
 * removal, and shows that the refusals place nothing.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;
import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.block.ClimbScaffoldBlock;
import com.elsatia.primitive.WallTraversePrimitive.Result;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mob's feet are at F on a stone floor, a three-block wall east of it and the target beyond. */
class WallTraverseJobTest extends Scene {

    private static final BlockPos F = new BlockPos(0, 0, 0);
    private static final BlockPos TARGET = new BlockPos(2, 0, 0);
    /**
     * Far above the columns' top at y 2, so the cap never refuses.
     */
    private static final int HIGH_CAP = 100;
    private Zombie zombie;

    @BeforeEach
    void wallWithZombie() {
        ModHarness.fill(level, new BlockPos(0, -1, 0), new BlockPos(2, -1, 0), Blocks.STONE);
        ModHarness.fill(level, new BlockPos(1, 0, 0), new BlockPos(1, 2, 0), Blocks.STONE);
        zombie = ModHarness.zombieAt(level, F);
    }

    @Test
    void structureCarriesMobOverWallAndIsTornDownAfterwards() {
        assertEquals(Result.TRAVERSING, traverse(TARGET, HIGH_CAP, null));
        // Scaffold columns at x 0 and x 2, from y 0 to 2, flank the stone wall at x 1.
        assertEquals("SSS###SSS", structure());

        zombie.moveTo(0.5, 3, 0.5); // climbed the near column
        Result result = Result.TRAVERSING;
        // Keeps calling tryTraverse once per tick until it stops returning TRAVERSING, giving up
        // after 60 ticks.
        for (int tick = 0; tick < 60 && result == Result.TRAVERSING; tick++) {
            ModHarness.tick(server, 1);
            result = traverse(TARGET, HIGH_CAP, null);
        }
        assertEquals(Result.REACHED, result);
        assertEquals(TARGET, zombie.blockPosition());

        // Removal comes only after the grace period has passed.
        ModHarness.tick(server, WallTraversePrimitive.GRACE_TICKS + 1);
        assertEquals("...###...", structure());
    }

    @Test
    void refusalsPlaceNothing() {
        // The floor covers z 0 only, so a target at z 1 has nothing to stand on.
        assertEquals(Result.UNREACHABLE, traverse(new BlockPos(2, 0, 1), HIGH_CAP, null));
        // The columns reach y 2, so a cap of 1 is refused; a cap of 2 passes on to the protection
        // check, which finds the far column's top cell.
        assertEquals(Result.CAP_REACHED, traverse(TARGET, 1, null));
        assertEquals(Result.PROTECTED, traverse(TARGET, 2, (lvl, pos) -> pos.equals(new BlockPos(2, 2, 0))));
        ModHarness.fill(level, TARGET.below(), TARGET.below(), Blocks.AIR);
        assertEquals(Result.UNREACHABLE, traverse(TARGET, HIGH_CAP, null));
        assertEquals("...###...", structure());
    }

    private Result traverse(BlockPos target, int maxColumnTopY, BlockProtectionPredicate protection) {
        return WallTraversePrimitive.tryTraverse(zombie, target, maxColumnTopY, protection);
    }

    /** The cells x = 0..2, y = 0..2 at z = 0: S scaffold, # other block, . air. */
    private String structure() {
        StringBuilder cells = new StringBuilder();
        for (int x = 0; x <= 2; x++) {
            for (int y = 0; y <= 2; y++) {
                BlockPos pos = new BlockPos(x, y, 0);
                cells.append(ClimbScaffoldBlock.is(level.getBlockState(pos)) ? 'S' : level.getBlockState(pos).isAir() ? '.' : '#');
            }
        }
        return cells.toString();
    }
}
