package com.elsatia.gametest;

import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for escaping a lava-filled pillar, with and without a
 * protection veto on the mob's feet cell.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class LavaTest {

    private LavaTest() {
    }

    /**
     * Runs for at most 200 ticks. The zombie is spawned with no AI, so any rise in its feet Y
     * comes from the rescue chain.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void lavaPillarEscapesSubmergedZombie(GameTestHelper helper) {
        // 5×5 stone floor at Y=1 (relative).
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Stone walls at Y=2..4 around a 1×1 lava column at (5, 2..4, 5);
        // Y=5 above the column is air.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 2; y <= 4; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (x == 5 && z == 5) {
                        helper.setBlock(pos, Blocks.LAVA);
                    } else {
                        helper.setBlock(pos, Blocks.STONE);
                    }
                }
            }
        }
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // Fire resistance for 1000 ticks so the zombie survives the lava.
        zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1000));

        // No protection predicate is given here, unlike the veto test below, which passes
        // `protectFeet`.
        EscapeContext ctx = EscapeContext.freeform(0);

        // Run the rescue chain each tick until the mob's feet are at or
        // above the top of the lava column.
        final int requiredEscapeY = 5;
        // succeedWhen re-runs this lambda every tick until both assertions pass in the same tick,
        // so tryAll is called once per tick. Y=5 is the first cell above the lava top at Y=4.
        helper.succeedWhen(() -> {
            RescueRegistry.tryAll(zombie, ctx);
            int relativeFeetY = helper.relativePos(zombie.blockPosition()).getY();
            helper.assertTrue(
                    relativeFeetY >= requiredEscapeY,
                    "zombie still in lava; feet at relative Y=" + relativeFeetY);
            // The bottom lava cell must have been filled with cobblestone.
            helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 2, 5));
        });
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 60)
    public static void lavaPillarRefusedByProtection(GameTestHelper helper) {
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 2; y <= 4; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (x == 5 && z == 5) {
                        helper.setBlock(pos, Blocks.LAVA);
                    } else {
                        helper.setBlock(pos, Blocks.STONE);
                    }
                }
            }
        }

        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // Fire resistance so the zombie doesn't die in the lava before the
        // protection check is exercised.
        zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1000));

        // Protect the zombie's feet cell itself: whatever path tries to
        // change this exact cell must be vetoed.
        BlockPos spawnAbs = helper.absolutePos(spawnRel);
        // The predicate sees absolute world positions, so it compares against `spawnAbs`.
        // Comparing against `spawnRel` would never match.
        BlockProtectionPredicate protectFeet = (lvl, pos) -> pos.equals(spawnAbs);

        EscapeContext ctx = EscapeContext.freeform(0, protectFeet);

        // A single check 20 ticks in. The five tryAll calls run back-to-back in one tick to give
        // every rescue path repeated chances against the veto. The 60-tick timeout leaves room for
        // the delay.
        helper.runAfterDelay(20, () -> {
            for (int i = 0; i < 5; i++) {
                RescueRegistry.tryAll(zombie, ctx);
            }
            // Lava at spawnRel stays lava — the protected cell is untouched.
            helper.assertBlockPresent(Blocks.LAVA, spawnRel);
            // The mob's feet must remain at relative Y=2. `relativePos`
            // converts the absolute feet position to the structure
            // coordinate system so the assertion is independent of placement.
            int relativeFeetY = helper.relativePos(zombie.blockPosition()).getY();
            helper.assertTrue(
                    relativeFeetY == 2,
                    "protection veto must prevent climb; feet expected Y=2, got Y=" + relativeFeetY);
            // runAfterDelay does not end the test by itself. Reaching this line means both
            // assertions held.
            helper.succeed();
        });
    }
}
