package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTest for water escape. Scenario: stone floor at y=1; a 1-wide, 3-tall
 * water column at x=5, z=5, y=2..4 walled in by stone; the zombie spawns at
 * the bottom of the column at (5, 2, 5).
 *
 * The succeedWhen check requires
 *   (a) the zombie's relative feet y >= 5 (above the top water cell),
 *   (b) zombie.isInWater() == false,
 *   (c) the water cells at y=2..4 are still in place.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class WaterTest {
    private WaterTest() {}

    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void waterSwimUpEscapesSubmergedZombie(GameTestHelper helper) {
        // Stone floor under the whole area.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Stone walls around the 1-wide water column so the zombie can only
        // get out upwards.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 2; y <= 4; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Every cell of the 5x5 ring at y=2..4 except the centre is stone, so the only
                    // open way out of the water is upwards.
                    if (x == 5 && z == 5) {
                        helper.setBlock(pos, Blocks.WATER); // central 1-wide water column
                    } else {
                        helper.setBlock(pos, Blocks.STONE);
                    }
                }
            }
        }

        // Zombie at the bottom of the column.
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        EscapeContext ctx = EscapeContext.freeform(0);

        // Escaped once the feet are above the top water cell (y=4).
        final int requiredEscapeY = 5;
        // The assertions retry every tick. Rescue attempts keep running until all of them hold in
        // one tick or the 200-tick timeout fails the test.
        helper.succeedWhen(() -> {
            RescueRegistry.tryAll(zombie, ctx);
            int relativeFeetY = helper.relativePos(zombie.blockPosition()).getY();
            helper.assertTrue(
                relativeFeetY >= requiredEscapeY,
                "zombie still submerged; feet at relative Y=" + relativeFeetY);
            // Feet at rel Y=5 sit right on top of the water column, so this also requires the
            // zombie to be fully out of the water.
            helper.assertFalse(zombie.isInWater(),
                "zombie must not still be in water after escape");
            // The water column itself stays in place.
            helper.assertBlockPresent(Blocks.WATER,
                new BlockPos(5, 2, 5));
            helper.assertBlockPresent(Blocks.WATER,
                new BlockPos(5, 3, 5));
            helper.assertBlockPresent(Blocks.WATER,
                new BlockPos(5, 4, 5));
        });
    }
}
