package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.block.FreedomBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Open 3-deep pit escaped via ScaffoldStack. Layout built by the test:
//   Y=1: 5×5 stone floor (centered at column 5)
//   Y=2,3,4: 5×5 stone walls with a 1×1 hole at column 5
// A zombie spawns at the pit floor (5, 2, 5); success requires its feet
// to reach Y >= 5, the level above the wall top.

@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class OpenPitTest {

    private OpenPitTest() {
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void scaffoldStackEscapesOpenPit3Deep(GameTestHelper helper) {
        // Build floor + hollow walls.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 2; y <= 4; y++) {
                    if (x == 5 && z == 5) continue; // keep 1×1 hole
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }

        // Zombie starts at pit floor standing on (5, 1, 5) stone.
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // Spawned with no AI, so the zombie only leaves the pit if the rescue chain moves it.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        EscapeContext ctx = EscapeContext.freeform(0);

        // The zombie must reach at least the level above the wall top.
        final int requiredEscapeY = 5;
        // Polled every tick for up to 200 ticks. Feet Y >= 5 and the scaffold at the pit floor (5,
        // 2, 5) must both hold in the same tick, so the scaffold has to stay in place after the
        // escape.
        helper.succeedWhen(() -> {
            // Called again on every poll, including after the zombie is already out.
            RescueRegistry.tryAll(zombie, ctx);
            int relativeFeetY = helper.relativePos(zombie.blockPosition()).getY();
            helper.assertTrue(
                    relativeFeetY >= requiredEscapeY,
                    "zombie still below surface; feet at relative Y=" + relativeFeetY);
            // A scaffold must have been placed at the pit floor cell.
            helper.assertBlockPresent(
                    FreedomBlocks.CLIMB_SCAFFOLD.get(), new BlockPos(5, 2, 5));
        });
    }

}
