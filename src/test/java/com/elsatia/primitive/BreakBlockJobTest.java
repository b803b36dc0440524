/*
 * Tests BreakBlockPrimitive.tryBreak, which breaks one block on a mob's behalf and returns a
 * Result saying what happened or why it refused. Only completed breaks count towards a per-mob
 * budget, which is 16 with the four-argument call. Air, blocked blocks, out-of-reach cells,
 * protected cells and a mob in another level are all refused without using the budget. The longer
 * overloads take the limits explicitly and can take a protection check.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;
import com.elsatia.primitive.BreakBlockPrimitive.Result;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BreakBlockJobTest {
    private static final BlockPos F = new BlockPos(0, 64, 0);
    private static final BlockPos EAST = F.offset(1, 0, 0);

    /**
     * These fields are built for each test instance, so under JUnit's default lifecycle every test
     * gets its own server and zombie.
     */
    private final MinecraftServer server = ModHarness.startServer();
    private final ServerLevel level = server.overworld();
    private final Zombie zombie = ModHarness.zombieAt(level, F);

    private Result breakStone(BlockPos pos) {
        level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        // The stone is placed again before each attempt, so repeated calls on the same cell always
        // find a block to break.
        return BreakBlockPrimitive.tryBreak(level, zombie, pos, true);
    }

    @Test
    void breaksStoneWithDropsUntilTheBudgetIsSpent() {
        assertEquals(Result.BROKEN, breakStone(EAST));
        assertSame(Blocks.AIR, level.getBlockState(EAST).getBlock());
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(EAST));
        assertEquals(1, drops.size());
        assertTrue(drops.get(0).getItem().is(Blocks.COBBLESTONE.asItem()));
        // A successful break also swings the mob's main hand.
        assertSame(InteractionHand.MAIN_HAND, zombie.swingingArm);

        // Refusals and air do not use the budget; only the 17th break is refused.
        assertEquals(Result.ALREADY_AIR, BreakBlockPrimitive.tryBreak(level, zombie, EAST, true));
        // A chest at EAST gives the BLOCKED case, and the check at the end shows it stays in
        // place.
        level.setBlockAndUpdate(EAST, Blocks.CHEST.defaultBlockState());
        assertEquals(Result.BLOCKED, BreakBlockPrimitive.tryBreak(level, zombie, EAST, true));
        // Five blocks east of the feet is outside reach, so this stone is left in place and not
        // counted.
        assertEquals(Result.NOT_INSIDE_REACH, breakStone(F.offset(5, 0, 0)));
        // Breaks 2 to 16 on one cell, with the cell refilled each time, so together with the first
        // break the budget of 16 is used up.
        for (int i = 2; i <= 16; i++) assertEquals(Result.BROKEN, breakStone(F.offset(0, 0, 1)));
        assertEquals(Result.CAP_REACHED, breakStone(F.offset(0, 0, 1)));
        assertSame(Blocks.CHEST, level.getBlockState(EAST).getBlock());

        Zombie elsewhere = ModHarness.zombieAt(server.getLevel(Level.NETHER), F);
        // This zombie is in the Nether while the cell is in the overworld, so the gate refuses
        // with nothing broken.
        assertEquals(Result.GATE_FAILED, BreakBlockPrimitive.tryBreak(level, elsewhere, EAST, true));
    }

    @Test
    void hardnessCeilingIsInclusiveProtectionRefusesAndOnlyADoneBreakIsCounted() {
        level.setBlockAndUpdate(EAST, Blocks.STONE.defaultBlockState());
        // Stone's hardness of 1.5 is above a 1.4 ceiling and is refused; with a ceiling of 1.5 it
        // breaks, so the ceiling is inclusive.
        assertEquals(Result.BLOCKED, BreakBlockPrimitive.tryBreak(level, zombie, EAST, 16, 1.4F, false, 20.25));
        assertEquals(Result.BROKEN, BreakBlockPrimitive.tryBreak(level, zombie, EAST, 16, 1.5F, false, 20.25));
        level.setBlockAndUpdate(EAST, Blocks.BEDROCK.defaultBlockState());
        // Bedrock is refused even under a ceiling of 100.
        assertEquals(Result.BLOCKED, BreakBlockPrimitive.tryBreak(level, zombie, EAST, 16, 100F, false, 20.25));
        // A protected cell is refused before its block is read.
        assertEquals(Result.PROTECTED, BreakBlockPrimitive.tryBreak(level, zombie, EAST, 16, 100F, false, 20.25,
                (l, p) -> true));
        level.setBlockAndUpdate(EAST, Blocks.SEAGRASS.defaultBlockState());
        // Seagrass at EAST is refused by the short overload.
        assertEquals(Result.BLOCKED, BreakBlockPrimitive.tryBreak(level, zombie, EAST));
        // Water is within this ceiling but breaking it leaves it in place.
        level.setBlockAndUpdate(EAST, Blocks.WATER.defaultBlockState());
        assertEquals(Result.BLOCKED, BreakBlockPrimitive.tryBreak(level, zombie, EAST, 16, 100F, false, 20.25));
        // Of every call in this test, only the stone broken under the 1.5 ceiling was counted.
        assertEquals(1, BreakBlockPrimitive.breakCountForTesting(zombie.getUUID()));
    }
}
