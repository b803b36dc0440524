/*
 * Runs the scaffold-stack escape through the rescue registry on a zombie in a stone pit and reads
 * each stage from log lines captured by ModHarness.logOf. The stages are the two-block tower with
 * the mob centred on it, its removal after the grace period off it or after a player breaks part
 * of it, and the refusals. The refusal tests check that both pit cells stay air.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;
import com.elsatia.api.RescueRegistry;
import com.elsatia.block.ClimbScaffoldBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mob's feet are at F; the pit is one wide, two deep and open to the sky. */
class ScaffoldStackJobTest extends Scene {

    private static final BlockPos F = new BlockPos(0, 0, 0);
    private Zombie zombie;

    @BeforeEach
    void pitWithZombie() {
        // A stone cube from -1 to 1 on each axis; clearing F and the cell above it leaves a shaft
        // with walls on four sides and a floor.
        ModHarness.fill(level, new BlockPos(-1, -1, -1), new BlockPos(1, 1, 1), Blocks.STONE);
        ModHarness.fill(level, F, F.above(), Blocks.AIR);
        zombie = ModHarness.zombieAt(level, F);
    }

    @Test
    void pitGetsTowerThatIsTornDownTopToBottomAfterTwentyTicksOffIt() {
        // Off-centre start, so the checks below show the mob is moved to the cell centre 0.5, 0.5.
        zombie.moveTo(0.2, 0, 0.8);
        List<String> log = ModHarness.logOf(() -> assertTrue(RescueRegistry.tryAll(zombie, EscapeContext.freeform(0))));
        assertTrue(log.stream().anyMatch(l -> l.contains("[ScaffoldStack ACTION]") && l.contains("climb-scaffold at (0,0,0)")), log.toString());
        assertTrue(scaffoldAt(F) && scaffoldAt(F.above()));
        assertEquals(0.5, zombie.getX());
        assertEquals(0.5, zombie.getZ());

        // Time in the tower does not count towards the grace.
        ModHarness.tick(server, 30);
        // Above the stone rim at z 1 and out of the tower's cells, so the grace count starts here.
        zombie.moveTo(0.5, 2, 1.5); // climbed out onto the rim
        // One tick short of the grace the tower still stands; the next tick removes it.
        ModHarness.tick(server, ScaffoldStackPrimitive.GRACE_TICKS - 1);
        assertTrue(scaffoldAt(F) && scaffoldAt(F.above()));
        log = ModHarness.logOf(() -> ModHarness.tick(server, 1));
        assertTrue(log.stream().anyMatch(l -> l.contains("[ScaffoldStack OUTCOME]") && l.contains("SUCCESS_SINGLE")), log.toString());
        assertFalse(scaffoldAt(F) || scaffoldAt(F.above()));
    }

    @Test
    void brokenTopTakesTheScaffoldBelowItDownOnTheNextTick() {
        assertTrue(RescueRegistry.tryAll(zombie, EscapeContext.freeform(0)));
        set(F.above(), Blocks.AIR); // broken by a player
        // One tick is enough to log the outcome and take the lower block away too.
        List<String> log = ModHarness.logOf(() -> ModHarness.tick(server, 1));
        assertTrue(log.stream().anyMatch(l -> l.contains("TOWER_BROKEN_EXTERNALLY")), log.toString());
        assertFalse(scaffoldAt(F));
    }

    @Test
    void protectedHeadCellRefusesTheWholePlacement() {
        EscapeContext headProtected = EscapeContext.freeform(0, (lvl, pos) -> pos.equals(F.above()));
        List<String> log = ModHarness.logOf(() -> assertFalse(RescueRegistry.tryAll(zombie, headProtected)));
        assertTrue(log.stream().anyMatch(l -> l.contains("[Freedom NO-OP]") && l.contains("scaffold-stack=protected:head")), log.toString());
        // The unprotected feet cell stays air as well: both blocks are placed or neither is.
        assertTrue(level.getBlockState(F).isAir() && level.getBlockState(F.above()).isAir());
    }

    @Test
    void gateReportsTheFirstFailingStepInOrder() {
        // The fourth registered primitive; the reasons asserted below are the scaffold stack's, so
        // this relies on the registry's order.
        EscapePrimitive stack = RescueRegistry.all().get(3);
        // The scene fails several gate steps at once; each mend lets the next one be reported.
        EscapeContext capped = EscapeContext.freeform(0, (lvl, pos) -> true).withMaxColumnTopY(F.getY());
        set(F, Blocks.SEAGRASS);
        set(F.east(), Blocks.AIR);
        set(F.above(2), Blocks.STONE);
        set(F.below(), Blocks.AIR);
        // Setup: every cell protected, cap at y 0, seagrass at the feet, no east wall, stone at y
        // 2 and no floor; the fluid at the feet is reported first.
        assertEquals("fluidAtFeet", stack.gateFailureReason(zombie, capped));
        set(F, Blocks.AIR);
        assertEquals("cardinals=3/4", stack.gateFailureReason(zombie, capped));
        set(F.east(), Blocks.STONE);
        assertEquals("noOpenSky", stack.gateFailureReason(zombie, capped));
        set(F.above(2), Blocks.AIR);
        assertEquals("nonSturdyFloor", stack.gateFailureReason(zombie, capped));
        set(F.below(), Blocks.STONE);
        // The tower's top cell, y 1, lies above the cap of y 0.
        assertEquals("columnCapReached", stack.gateFailureReason(zombie, capped));
        assertFalse(stack.tryEscape(zombie, capped));
        // Raising the cap to y 1 then reaches the protection step, which reports the feet cell
        // before the head.
        assertTrue(level.getBlockState(F).isAir() && level.getBlockState(F.above()).isAir());
        // A cap at the head cell lets it through to the protection step.
        assertEquals("protected:feet", stack.gateFailureReason(zombie, capped.withMaxColumnTopY(F.getY() + 1)));
    }

    private void set(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
    }

    private boolean scaffoldAt(BlockPos pos) {
        return ClimbScaffoldBlock.is(level.getBlockState(pos));
    }
}
