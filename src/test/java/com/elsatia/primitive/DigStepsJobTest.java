/*
 * Tests the single-step diggers DigDownStep, DigUpStep and DigForwardStep, plus
 * GravelStackPrimitive. Each tryStep works on the cells around the mob's feet and takes a per-mob
 * cap, 16 or 7 here. The dig steps can also take a hardness ceiling and a protection check. Each
 * returns a Result naming what it did or why it refused. A dig step refuses before breaking
 * anything when liquid touches a cell it would open. All five classes tested here keep per-mob
 * counters, and the server tick drops them after 200 idle ticks.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.elsatia.ModHarness;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DigStepsJobTest {
    private static final BlockPos F = new BlockPos(0, 64, 0);

    /**
     * Built for each test instance, so every test starts on its own server.
     */
    private final MinecraftServer server = ModHarness.startServer();
    private final ServerLevel level = server.overworld();

    private Block at(BlockPos pos) {
        return level.getBlockState(pos).getBlock();
    }

    private void set(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
    }

    /** Stone under and around the cell below the feet. */
    private Zombie onStone(BlockPos feet) {
        // Fills y-2 and y-1 across 3x3, so digging down one block still leaves stone under the
        // hole and around it.
        ModHarness.fill(level, feet.offset(-1, -2, -1), feet.offset(1, -1, 1), Blocks.STONE);
        return ModHarness.zombieAt(level, feet);
    }

    private Zombie facingEast(BlockPos feet) {
        Zombie zombie = onStone(feet);
        // A yaw of 270 faces the +x direction, which is east, the direction DigForwardStep digs in
        // these tests.
        zombie.setYRot(270);
        return zombie;
    }

    @Test
    void digDownBreaksTheBlockUnderTheFeet() {
        Zombie zombie = onStone(F);
        // Breaks the stone at F-1, and the counter shows one dig for this zombie.
        assertEquals(DigDownStep.Result.DUG, DigDownStep.tryStep(zombie, 16));
        assertSame(Blocks.AIR, at(F.below()));
        assertEquals(1, DigDownStep.digCountForTesting(zombie.getUUID()));

        Zombie other = onStone(F.offset(10, 0, 0));
        set(F.offset(10, -1, 0), Blocks.BEDROCK);
        // Bedrock under the feet refuses the step.
        assertEquals(DigDownStep.Result.BLOCKED, DigDownStep.tryStep(other, 16));
        // With a cap of 0 the cap is reported before the bedrock, so the cap is checked first.
        assertEquals(DigDownStep.Result.CAP_REACHED, DigDownStep.tryStep(other, 0));
    }

    @Test
    void digUpBreaksTheCeilingFillsTheFeetAndLiftsTheMob() {
        Zombie zombie = onStone(F);
        set(F.above(2), Blocks.STONE);
        // Stone at feet+2 is the ceiling just above the head cell.
        assertEquals(DigUpStep.Result.DUG, DigUpStep.tryStep(zombie, 16));
        assertSame(Blocks.AIR, at(F.above(2)));
        // The emptied feet cell is filled with cobblestone and the mob is lifted one block to
        // F.above().
        assertSame(Blocks.COBBLESTONE, at(F));
        assertEquals(F.above(), zombie.blockPosition());

        Zombie open = onStone(F.offset(10, 0, 0));
        // With air at feet+2 there is no ceiling to break, and the feet cell is not filled.
        assertEquals(DigUpStep.Result.BLOCKED, DigUpStep.tryStep(open, 16));
        assertSame(Blocks.AIR, at(F.offset(10, 0, 0)));
        set(F.offset(10, 2, 0), Blocks.STONE);
        set(F.offset(10, 3, 0), Blocks.GRAVEL);
        // Gravel sits above the ceiling, so the step refuses and the ceiling stone stays.
        assertEquals(DigUpStep.Result.FALLING_BLOCK_OVERHEAD, DigUpStep.tryStep(open, 16));
        assertSame(Blocks.STONE, at(F.offset(10, 2, 0)));
    }

    @Test
    void digForwardClearsBothCellsAheadAndStepsIn() {
        Zombie zombie = facingEast(F);
        ModHarness.fill(level, F.offset(1, 0, 0), F.offset(1, 1, 0), Blocks.STONE);
        // Both the feet-level and head-level cells ahead are cleared, and then the mob steps into
        // the first one.
        assertEquals(DigForwardStep.Result.STEPPED, DigForwardStep.tryStep(zombie, 16));
        assertSame(Blocks.AIR, at(F.offset(1, 0, 0)));
        assertSame(Blocks.AIR, at(F.offset(1, 1, 0)));
        assertEquals(F.offset(1, 0, 0), zombie.blockPosition());

        Zombie other = facingEast(F.offset(10, 0, 0));
        set(F.offset(11, 1, 1), Blocks.WATER);
        // (11,65,1) is the south neighbour of the head-level cell ahead, so opening that cell
        // would expose water.
        assertEquals(DigForwardStep.Result.LIQUID_HAZARD, DigForwardStep.tryStep(other, 16));
    }

    @Test
    void gravelStackFillsAWaterColumnUntilTheFeetAreDry() {
        // Water from F-3 to F+1, five cells, so the mob's feet and head are both in water.
        ModHarness.fill(level, F.offset(0, -3, 0), F.above(), Blocks.WATER);
        Zombie zombie = ModHarness.zombieAt(level, F);
        // The first call fills the feet cell with gravel, and the second finds the feet dry and
        // reports SUCCESS.
        assertEquals(GravelStackPrimitive.Result.PLACED, GravelStackPrimitive.tryStep(zombie, 7));
        assertSame(Blocks.GRAVEL, at(F));
        assertEquals(GravelStackPrimitive.Result.SUCCESS, GravelStackPrimitive.tryStep(zombie, 7));

        Zombie dry = onStone(F.offset(10, 0, 0));
        // A mob whose feet are not in water fails the gate, and nothing is placed at its feet.
        assertEquals(GravelStackPrimitive.Result.GATE_FAILED, GravelStackPrimitive.tryStep(dry, 7));
        assertSame(Blocks.AIR, at(F.offset(10, 0, 0)));
    }

    @Test
    void liquidHazardIsSeenOnEveryFaceTheDugCellsOpenOnto() {
        int x = 0;
        // Dig down opens F-1, so lava is tried on its four sides and below it; UP is left out
        // because that cell is the feet.
        for (Direction face : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN}) {
            BlockPos feet = F.offset(x += 10, 0, 0);
            Zombie zombie = onStone(feet);
            set(feet.below().relative(face), Blocks.LAVA);
            assertEquals(DigDownStep.Result.LIQUID_HAZARD, DigDownStep.tryStep(zombie, 16), "dig down " + face);
        }
        // Dig up opens feet+2, so water is tried on its sides and above it; DOWN is left out
        // because that cell is the head.
        for (Direction face : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP}) {
            BlockPos feet = F.offset(x += 10, 0, 0);
            Zombie zombie = onStone(feet);
            set(feet.above(2), Blocks.STONE);
            set(feet.above(2).relative(face), Blocks.WATER);
            assertEquals(DigUpStep.Result.LIQUID_HAZARD, DigUpStep.tryStep(zombie, 16), "dig up " + face);
        }
        // Dig forward opens the cell ahead and the one above it; WEST is the mob's own column, and
        // UP puts water above the head-level cell.
        for (Direction face : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.DOWN, Direction.UP}) {
            BlockPos feet = F.offset(x += 10, 0, 0);
            Zombie zombie = facingEast(feet);
            BlockPos ahead = feet.east().above(face == Direction.UP ? 1 : 0);
            set(ahead.relative(face), Blocks.WATER);
            assertEquals(DigForwardStep.Result.LIQUID_HAZARD, DigForwardStep.tryStep(zombie, 16), "dig forward " + face);
        }
    }

    @Test
    void hardnessCeilingAdmitsItsOwnValueAndProtectionRefusesBeforeTheBlockIsRead() {
        Zombie down = onStone(F);
        assertEquals(DigDownStep.Result.BLOCKED, DigDownStep.tryStep(down, 16, 1.4F));
        assertEquals(DigDownStep.Result.DUG, DigDownStep.tryStep(down, 16, 1.5F));
        Zombie up = onStone(F.offset(10, 0, 0));
        set(F.offset(10, 2, 0), Blocks.STONE);
        assertEquals(DigUpStep.Result.BLOCKED, DigUpStep.tryStep(up, 16, 1.4F));
        assertEquals(DigUpStep.Result.DUG, DigUpStep.tryStep(up, 16, 1.5F));
        Zombie forward = facingEast(F.offset(20, 0, 0));
        set(F.offset(21, 0, 0), Blocks.STONE);
        assertEquals(DigForwardStep.Result.BLOCKED, DigForwardStep.tryStep(forward, 16, 1.4F));
        assertEquals(DigForwardStep.Result.STEPPED, DigForwardStep.tryStep(forward, 16, 1.5F));

        // Protected cells holding what would otherwise refuse the step are reported as PROTECTED.
        Zombie guarded = facingEast(F.offset(30, 0, 0));
        set(F.offset(30, -1, 0), Blocks.BEDROCK);
        set(F.offset(31, 0, 0), Blocks.WATER);
        // Bedrock below, no ceiling above, and water ahead would give BLOCKED, BLOCKED and
        // LIQUID_HAZARD; a check that guards every cell turns all three into PROTECTED.
        assertEquals(DigDownStep.Result.PROTECTED, DigDownStep.tryStep(guarded, 16, 3F, (l, p) -> true));
        assertEquals(DigUpStep.Result.PROTECTED, DigUpStep.tryStep(guarded, 16, 3F, (l, p) -> true));
        assertEquals(DigForwardStep.Result.PROTECTED, DigForwardStep.tryStep(guarded, 16, 3F, (l, p) -> true));
    }

    @Test
    void trackersArePrunedAfter200IdleTicks() {
        Zombie zombie = facingEast(F);
        set(F.above(2), Blocks.STONE);
        // DigUp lifts the mob to F+1, so it is moved back down before the next steps.
        assertEquals(DigUpStep.Result.DUG, DigUpStep.tryStep(zombie, 16));
        zombie.moveTo(0.5, 64, 0.5);
        assertEquals(DigDownStep.Result.DUG, DigDownStep.tryStep(zombie, 16));
        assertEquals(DigForwardStep.Result.STEPPED, DigForwardStep.tryStep(zombie, 16));
        // Once dig down has emptied F-1, the stone at F-2 is within reach to break.
        assertEquals(BreakBlockPrimitive.Result.BROKEN, BreakBlockPrimitive.tryBreak(level, zombie, F.offset(0, -2, 0)));
        set(F.offset(1, 0, 0), Blocks.WATER);
        // The forward step left the mob in F+(1,0,0), so putting water there puts its feet in
        // water.
        assertEquals(GravelStackPrimitive.Result.PLACED, GravelStackPrimitive.tryStep(zombie, 7));

        // 199 idle ticks after the last call, each of the five counters still reads 1.
        ModHarness.tick(server, 199);
        assertEquals(1, DigDownStep.digCountForTesting(zombie.getUUID()));
        assertEquals(1, DigUpStep.ascentCountForTesting(zombie.getUUID()));
        assertEquals(1, DigForwardStep.stepCountForTesting(zombie.getUUID()));
        assertEquals(1, BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()));
        assertEquals(1, GravelStackPrimitive.placementCountForTesting(zombie.getUUID()));
        // The 200th idle tick removes all five trackers, so the counts add up to 0.
        ModHarness.tick(server, 1);
        assertEquals(0, DigDownStep.digCountForTesting(zombie.getUUID())
                + DigUpStep.ascentCountForTesting(zombie.getUUID())
                + DigForwardStep.stepCountForTesting(zombie.getUUID())
                + BreakBlockPrimitive.breakCountForTesting(zombie.getUUID())
                + GravelStackPrimitive.placementCountForTesting(zombie.getUUID()));
    }
}
