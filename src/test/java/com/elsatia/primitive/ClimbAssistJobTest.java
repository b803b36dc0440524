package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** The mob's feet are at F, beside a six-block stone wall to the east; the target lies beyond it. */
class ClimbAssistJobTest extends Scene {

    private static final BlockPos F = new BlockPos(0, 0, 0);
    private static final EscapeContext OVER_WALL =
            EscapeContext.freeform(0, EscapeContext.ALLOW_ALL, null, new BlockPos(2, 7, 0));
    private final EscapePrimitive climb = RescueRegistry.all().get(5);
    private Zombie zombie;

    @BeforeEach
    void wallWithZombie() {
        ModHarness.fill(level, new BlockPos(1, 0, 0), new BlockPos(1, 5, 0), Blocks.STONE);
        zombie = ModHarness.zombieAt(level, F);
    }

    @Test
    void repeatedCallsBuildTowerThatIsTornDownWhenMobLeavesIt() {
        List<String> log = ModHarness.logOf(() -> assertTrue(RescueRegistry.tryAll(zombie, OVER_WALL)));
        assertTrue(log.stream().anyMatch(l -> l.contains("[ClimbAssist ACTION]")
                && l.contains("climb-scaffold at (0,0,0) dir=east target=(2,7,0)")), log.toString());
        assertTrue(ClimbScaffoldBlock.is(level.getBlockState(F)));
        assertEquals(0.0, zombie.position().distanceToSqr(0.5, 1, 0.5));

        // Each call adds a rung under the mob until the target is less than three blocks up.
        for (int call = 0; call < 10 && RescueRegistry.tryAll(zombie, OVER_WALL); call++) {
            ModHarness.tick(server, 1);
        }
        assertEquals(5, zombie.blockPosition().getY());
        for (int y = 0; y < 5; y++) assertTrue(ClimbScaffoldBlock.is(level.getBlockState(F.above(y))), "rung " + y);

        // Standing on the tower does not count towards the grace.
        ModHarness.tick(server, 30);
        zombie.moveTo(1.5, 6, 0.5); // climbed onto the wall
        ModHarness.tick(server, ClimbAssistPrimitive.GRACE_TICKS - 1);
        assertTrue(ClimbScaffoldBlock.is(level.getBlockState(F.above(4))));
        log = ModHarness.logOf(() -> ModHarness.tick(server, 1));
        assertTrue(log.stream().anyMatch(l -> l.contains("[ClimbAssist OUTCOME]") && l.contains("SUCCESS_MULTI")), log.toString());
        for (int y = 0; y < 5; y++) assertTrue(level.getBlockState(F.above(y)).isAir(), "rung " + y);
    }

    @Test
    void gateRefusesWaterloggedFeetAndReportsTheFirstFailingStepInOrder() {
        set(F, Blocks.SEAGRASS);
        assertEquals("waterloggedHost", reason(OVER_WALL));
        // Each step adds a failure that an earlier gate step reports in place of the last one.
        set(new BlockPos(1, 1, 0), Blocks.AIR);
        assertEquals("noTwoBlockWall", reason(OVER_WALL));
        assertEquals("targetDirectlyAbove", reason(target(0, 7, 0)));
        assertEquals("yDelta=2(<3)", reason(target(0, 2, 0)));
        set(F.west(), Blocks.STONE);
        set(F.south(), Blocks.STONE);
        assertEquals("cardinals=3/4(fullPit)", reason(target(0, 2, 0)));
        assertEquals("noTargetPos", reason(EscapeContext.freeform(0)));
    }

    /** The gate's reason; canApply must refuse exactly when there is one. */
    private String reason(EscapeContext ctx) {
        String reason = climb.gateFailureReason(zombie, ctx);
        assertEquals(reason == null, climb.canApply(zombie, ctx), String.valueOf(reason));
        return reason;
    }

    private void set(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
    }

    private static EscapeContext target(int x, int y, int z) {
        return EscapeContext.freeform(0, EscapeContext.ALLOW_ALL, null, new BlockPos(x, y, z));
    }
}
