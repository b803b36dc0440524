package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.primitive.PassageNavigatorPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTest coverage for {@link PassageNavigatorPrimitive}: the
 * {@code canApply} gate for a "Defender" source with and without a patrol
 * target, and {@code tryEscape} submitting a real navigation path on a
 * live mob.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class PassageNavigatorTest {

    private PassageNavigatorTest() {
    }

    /** One primitive instance shared by all tests in this class. */
    private static final PassageNavigatorPrimitive UNDER_TEST = new PassageNavigatorPrimitive();

    @GameTest(template = "empty_11x10x11", timeoutTicks = 80)
    public static void passageNavigatorAcceptsDefenderWithPatrolTarget(GameTestHelper helper) {
        // Zombie at structure (5, 2, 5); patrol target at (9, 2, 5) =
        // Manhattan distance 4 from the mob.
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(5, 2, 5));
        // World coordinates, like the mob's own position. The structure-relative (9, 2, 5) would
        // not match the mob's location anywhere but at the origin.
        BlockPos absolutePatrol = helper.absolutePos(new BlockPos(9, 2, 5));
        // Only the last argument differs from the null-patrol test below, so the two tests isolate
        // the patrol target.
        EscapeContext ctx = new EscapeContext(
                null,
                150,
                EscapeContext.ALLOW_ALL,
                "Defender",
                null,
                absolutePatrol);

        // Checked once in the first tick. No waiting is needed because canApply is only a gate.
        helper.assertTrue(UNDER_TEST.canApply(z, ctx),
                "Gate must accept Defender source + non-null patrolTarget at Manhattan=4");
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 80)
    public static void passageNavigatorRejectsNullPatrolTarget(GameTestHelper helper) {
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(5, 2, 5));
        // Defender source but NULL patrolTarget -> reject.
        EscapeContext ctx = new EscapeContext(
                null,
                150,
                EscapeContext.ALLOW_ALL,
                "Defender",
                null,
                null);

        // Same context as the accepting test except that the patrol target is null.
        helper.assertFalse(UNDER_TEST.canApply(z, ctx),
                "null patrolTarget must be rejected with real Mob");
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 80)
    public static void passageNavigatorTryEscapeSubmitsMoveTo(GameTestHelper helper) {
        // Provide flat ground for the pathfinder: 11×11 stone floor at Y=1
        // (structure-relative). Floor z-range covers the patrol target's z=8.
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }

        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE,
                new BlockPos(5, 2, 5));
        // Patrol target at structure (5+3, 2, 5+3).
        BlockPos absolutePatrol = helper.absolutePos(new BlockPos(8, 2, 8));
        EscapeContext ctx = new EscapeContext(
                null,
                150,
                EscapeContext.ALLOW_ALL,
                "Defender",
                null,
                absolutePatrol);

        // Check canApply in setup so a gate regression surfaces before
        // the tryEscape polling below.
        helper.assertTrue(UNDER_TEST.canApply(z, ctx),
                "canApply prerequisite");

        // Poll until tryEscape returns true and the navigation holds an
        // active path.
        helper.succeedWhen(() -> {
            // Retried each tick until it returns true while navigation still holds a path. The
            // 80-tick timeout fails the test if that never happens in one tick.
            boolean submitted = UNDER_TEST.tryEscape(z, ctx);
            helper.assertTrue(submitted,
                    "tryEscape must return true once entity is settled "
                            + "and pathfinder builds a path on flat floor");
            // navigation.isDone() being false means a path is active, i.e.
            // a move was actually submitted.
            helper.assertFalse(z.getNavigation().isDone(),
                    "After successful tryEscape, navigation must NOT be done (path active)");
        });
    }
}
