/*
 * Tests the rescue pass that RescueRegistry runs over its primitives in registration order, with a
 * spy appended after the mod's eight so a test can see whether the pass got that far. A full pass
 * ends at the first primitive that escapes. A placement-only pass skips destructive primitives
 * without calling their canApply. A failed pass logs one NO-OP line that lists the gate reasons,
 * throttled per mob. The spy and its list are static and shared by every test, so assertions only
 * look for the test's own zombie.
 */
package com.elsatia.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RescueRegistryTest {

    /**
     * Registered after Freedom's eight: a destructive primitive that records who it was asked
     * about, never escapes, and whose gate probe throws.
     */
    private static final class Spy implements EscapePrimitive {
        /**
         * canApply adds to this list, so a zombie appearing here means the pass reached the spy's
         * gate for that zombie.
         */
        final List<LivingEntity> asked = new ArrayList<>();

        @Override
        public boolean canApply(LivingEntity entity, EscapeContext ctx) {
            asked.add(entity);
            return true;
        }

        @Override
        public boolean tryEscape(LivingEntity entity, EscapeContext ctx) {
            return false;
        }

        @Override
        public String name() {
            return "spy";
        }

        @Override
        public boolean isDestructive() {
            return true;
        }

        @Override
        public String gateFailureReason(LivingEntity entity, EscapeContext ctx) {
            // The NO-OP line reports this throw as spy=err in place of a reason, and the pass
            // still logs its line.
            throw new IllegalStateException("probe failed");
        }
    }

    private static final Spy SPY = new Spy();
    /**
     * Shows up in logged lines as stuckTicks=70 source=test, with ALLOW_ALL as the context's cell
     * check.
     */
    private static final EscapeContext CTX = EscapeContext.freeform(70, EscapeContext.ALLOW_ALL, "test");

    private ServerLevel level;

    /**
     * Loading the mod first puts the spy after Freedom's eight primitives rather than ahead of
     * them.
     */
    @BeforeAll
    static void appendSpy() {
        ModHarness.loadMod();
        RescueRegistry.register(SPY);
    }

    /** A zombie on a stone floor, with stone at feet+1 when buried. */
    private Zombie zombie(MinecraftServer server, BlockPos feet, boolean buried) {
        level = server.overworld();
        // A 7x7 stone floor one block below the feet, so the zombie stands on solid ground.
        ModHarness.fill(level, feet.offset(-3, -1, -3), feet.offset(3, -1, 3), Blocks.STONE);
        // Stone at feet+1 fills the zombie's head cell, which is the buried case that
        // suffocation-dig handles.
        if (buried) level.setBlockAndUpdate(feet.above(), Blocks.STONE.defaultBlockState());
        return ModHarness.zombieAt(level, feet);
    }

    @Test
    void buriedZombieIsDugOutBySuffocationDigAndLaterPrimitivesAreNotAsked() {
        BlockPos feet = new BlockPos(0, 64, 0);
        Zombie zombie = zombie(ModHarness.startServer(), feet, true);

        List<String> log = ModHarness.logOf(() -> assertTrue(RescueRegistry.tryAll(zombie, CTX)));

        // Traced result: the head cell at (0,65,0) is dug to air and the zombie is lifted into it.
        assertSame(Blocks.AIR, level.getBlockState(feet.above()).getBlock());
        assertEquals(feet.above(), zombie.blockPosition());
        assertTrue(log.get(0).endsWith("[SuffocationDig ACTION] entity=entity.minecraft.zombie uuid="
                + zombie.getUUID() + " pos=(0,65,0) dug (0,65,0) lifted to Y=65"), log.toString());
        // A successful pass writes only the primitive's action line and no NO-OP line.
        assertEquals(1, log.size());
        assertFalse(SPY.asked.contains(zombie), "the pass ends at the first primitive that escapes");
    }

    @Test
    void placementOnlyPassSkipsDestructivePrimitivesBeforeTheirCanApply() {
        BlockPos feet = new BlockPos(0, 64, 0);
        Zombie zombie = zombie(ModHarness.startServer(), feet, true);

        // The stone at feet+1 stays and the zombie does not move, so nothing was dug.
        assertFalse(RescueRegistry.tryPlacementOnly(zombie, CTX));

        assertSame(Blocks.STONE, level.getBlockState(feet.above()).getBlock());
        assertEquals(feet, zombie.blockPosition());
        assertFalse(SPY.asked.contains(zombie));
    }

    @Test
    void failedPassLogsOneNoOpLineWithGateReasonsAtMostOncePer200TicksPerMob() {
        MinecraftServer server = ModHarness.startServer();
        Zombie zombie = zombie(server, new BlockPos(0, 64, 0), false);
        Zombie other = ModHarness.zombieAt(level, new BlockPos(2, 64, 0));
        // Gate entries appear in registry order as name=reason, separated by "; ", and the spy's
        // throwing probe comes last.
        String noOp = "[Freedom NO-OP] entity=entity.minecraft.zombie uuid=" + zombie.getUUID()
                + " pos=(0,64,0) stuckTicks=70 source=test gates=[scaffold-stack=cardinals=0/4;"
                + " jump-assist=noTargetPos; climb-assist=noTargetPos; passage-navigator=noPatrolTarget; spy=err]";

        List<String> first = ModHarness.logOf(() -> assertFalse(RescueRegistry.tryAll(zombie, CTX)));
        assertEquals(1, first.size());
        assertTrue(first.get(0).endsWith(noOp), first.toString());
        assertTrue(SPY.asked.contains(zombie), "a primitive that does not escape hands on to the next");

        // After 199 ticks the first zombie is still inside its 200-tick window, so a second failed
        // pass logs nothing.
        ModHarness.tick(server, 199);
        assertEquals(List.of(), ModHarness.logOf(() -> RescueRegistry.tryAll(zombie, CTX)));
        // The throttle is kept per mob, so a zombie that was never logged gets its line at once.
        List<String> otherMob = ModHarness.logOf(() -> RescueRegistry.tryAll(other, CTX));
        assertTrue(otherMob.get(0).contains("uuid=" + other.getUUID()), otherMob.toString());

        // The 200th tick reopens the window, and the identical NO-OP line is written again.
        ModHarness.tick(server, 1);
        List<String> again = ModHarness.logOf(() -> RescueRegistry.tryAll(zombie, CTX));
        assertTrue(again.get(0).endsWith(noOp), again.toString());
    }
}
