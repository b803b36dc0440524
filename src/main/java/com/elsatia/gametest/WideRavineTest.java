package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.primitive.ScaffoldStackPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the ScaffoldStack narrow-pit gate rejects a mob standing in the
 * center of a wide pit.
 *
 * Scenario: the mob stands at the center of a 3x3 air hole enclosed by a
 * 3-tall stone ring, so all four of its cardinal neighbors are air. The gate
 * must return false, and after 60 ticks of rescue attempts the feet cell must
 * still be air and the mob must still be at its spawn height.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class WideRavineTest {
    private WideRavineTest() {}

    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void scaffoldStackDoesNotFireInWideRavine(GameTestHelper helper) {
        // Stone floor at y=1 — mob's feet on this, 1 block above.
        for (int x = 1; x <= 7; x++) {
            for (int z = 1; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Stone ring 3 blocks high (y=2..4) around x=2..6, z=2..6.
        for (int x = 2; x <= 6; x++) {
            for (int z = 2; z <= 6; z++) {
                for (int y = 2; y <= 4; y++) {
                    // The ring sits on x or z equal to 2 or 6, which leaves 3..5 open. From the
                    // spawn at (4, 4), every cardinal neighbour is air.
                    boolean onPerimeter = (x == 2 || x == 6 || z == 2 || z == 6);
                    if (onPerimeter) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                    // Center 3x3x3 at (3..5, 2..4, 3..5) stays AIR — the pit.
                }
            }
        }

        // Mob spawns at feet=(4, 2, 4) — dead center of the 3x3 hole.
        BlockPos spawnRel = new BlockPos(4, 2, 4);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        EscapeContext ctx = EscapeContext.freeform(0);

        // Check the gate on its own before running the rescue pipeline.
        helper.assertTrue(
            !ScaffoldStackPrimitive.isNarrowPitWithOpenSky(
                helper.getLevel(), zombie.blockPosition()),
            "gate must reject wide-ravine center (all cardinals air = not a narrow pit)");

        // Drive the rescue pipeline for 60 ticks; no scaffold may appear at
        // the mob's feet and the mob must not be lifted.
        helper.startSequence()
            .thenExecuteFor(60, () -> RescueRegistry.tryAll(zombie, ctx))
            .thenExecute(() -> {
                int feetY = zombie.blockPosition().getY();
                // A scaffold placed under or at the mob would turn up here as a non-air feet cell.
                helper.assertBlockPresent(Blocks.AIR, new BlockPos(4, 2, 4));
                // Feet must still be at the spawn height.
                helper.assertTrue(feetY == helper.absolutePos(spawnRel).getY(),
                    "zombie position should not have changed in a 3x3 pit without ScaffoldStack support");
            })
            .thenSucceed();
    }
}
