/*
 * Checks the jump-assist escape on a zombie whose feet are at F, with a two-block stone wall to
 * its east. The first test runs a registry-wide attempt, which places a climb scaffold under the
 * mob and lifts it. It then ticks the server to show that the scaffold stays while the mob stands
 * on it and is removed once the mob has been off it for GRACE_TICKS. The second test changes one
 * block at a time and reads the gate's failure reasons in order. The level and server are
 * inherited from Scene, and each test starts from the wall and zombie built in the BeforeEach
 * method.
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
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mob's feet are at F, facing a two-block stone wall to the east; the target is on top of it. */
class JumpAssistJobTest extends Scene {

    private static final BlockPos F = new BlockPos(0, 0, 0);
    /**
     * The target is two blocks east of F and two blocks up; the yDelta case further down shows
     * that the gate accepts only a rise of exactly 2.
     */
    private static final EscapeContext TO_WALL_TOP =
            EscapeContext.freeform(0, EscapeContext.ALLOW_ALL, null, new BlockPos(2, 2, 0));
    /**
     * The primitive is picked by its index, 4, in the registry list, so reordering the registry
     * changes which primitive these direct gate calls exercise.
     */
    private final EscapePrimitive jump = RescueRegistry.all().get(4);
    private Zombie zombie;

    @BeforeEach
    void wallWithZombie() {
        // The wall cells are (1,0,0) and (1,1,0), directly east of the feet cell and of the head
        // cell.
        ModHarness.fill(level, new BlockPos(1, 0, 0), new BlockPos(1, 1, 0), Blocks.STONE);
        zombie = ModHarness.zombieAt(level, F);
    }

    @Test
    void scaffoldLiftsMobAndIsTornDownTwentyTicksAfterItLeaves() {
        // The mob starts with a nonzero velocity so that the test can check that the lift resets
        // it to zero.
        zombie.setDeltaMovement(0.3, 0.4, 0);
        List<String> log = ModHarness.logOf(() -> assertTrue(RescueRegistry.tryAll(zombie, TO_WALL_TOP)));
        assertTrue(log.stream().anyMatch(l -> l.contains("[JumpAssist ACTION]")
                && l.contains("climb-scaffold at (0,0,0) dir=east target=(2,2,0)")), log.toString());
        assertTrue(ClimbScaffoldBlock.is(level.getBlockState(F)));
        // A distance of zero means the mob is centred on the scaffold cell's top face, one block
        // above F.
        assertEquals(0.0, zombie.position().distanceToSqr(0.5, 1, 0.5));
        assertEquals(0.0, zombie.getDeltaMovement().distanceToSqr(Vec3.ZERO));
        // While its scaffold stands, the gate refuses a second placement for the same mob.
        assertEquals("alreadyPlaced", jump.gateFailureReason(zombie, TO_WALL_TOP));

        // Standing on the scaffold does not count towards the grace.
        ModHarness.tick(server, 30);
        // Moving the mob onto the wall top takes it off the scaffold, which starts the grace
        // count.
        zombie.moveTo(1.5, 2, 0.5); // jumped onto the wall
        // After one tick short of the grace the scaffold still stands; the single tick that
        // follows removes it and logs the outcome.
        ModHarness.tick(server, JumpAssistPrimitive.GRACE_TICKS - 1);
        assertTrue(ClimbScaffoldBlock.is(level.getBlockState(F)));
        log = ModHarness.logOf(() -> ModHarness.tick(server, 1));
        assertTrue(log.stream().anyMatch(l -> l.contains("[JumpAssist OUTCOME]") && l.contains("SUCCESS_SINGLE")), log.toString());
        assertTrue(level.getBlockState(F).isAir());
    }

    @Test
    void gateReportsTheFirstFailingStepInOrder() {
        // A context without a target position fails on the first check, and nothing is placed.
        List<String> log = ModHarness.logOf(() -> assertFalse(RescueRegistry.tryAll(zombie, EscapeContext.freeform(0))));
        assertTrue(log.stream().anyMatch(l -> l.contains("jump-assist=noTargetPos")), log.toString());
        assertTrue(level.getBlockState(F).isAir());

        // Each step adds a failure that an earlier gate step reports in place of the last one.
        set(new BlockPos(1, 2, 0), Blocks.STONE);
        // Stone on top of the wall fills the cell the mob would land in.
        assertEquals("wallTopBlocked", reason(TO_WALL_TOP));
        set(new BlockPos(1, 1, 0), Blocks.AIR);
        // With (1,1,0) removed, only a one-block wall is left east of the feet.
        assertEquals("noTwoBlockWall", reason(TO_WALL_TOP));
        // A target straight above F has no horizontal direction to jump towards.
        assertEquals("targetDirectlyAbove", reason(target(0, 2, 0)));
        // A rise of 3 is reported before the direction check, so the yDelta reason replaces
        // targetDirectlyAbove.
        assertEquals("yDelta=3(!=2)", reason(target(0, 3, 0)));
        set(F, Blocks.SEAGRASS);
        // Seagrass in the feet cell is reported as a waterlogged host.
        assertEquals("waterloggedHost", reason(target(0, 3, 0)));
        set(F, Blocks.STONE);
        // A solid block in the feet cell is reported before the waterlogged check.
        assertEquals("feetOccupied", reason(target(0, 3, 0)));
        set(F.west(), Blocks.STONE);
        set(F.south(), Blocks.STONE);
        // The east cell (1,0,0) is still stone, so west and south make three of the four cardinal
        // neighbours solid, and the gate reports 3/4 as a full pit.
        assertEquals("cardinals=3/4(fullPit)", reason(target(0, 3, 0)));
    }

    /** The gate's reason; canApply must refuse exactly when there is one. */
    private String reason(EscapeContext ctx) {
        String reason = jump.gateFailureReason(zombie, ctx);
        // The reason is passed as the failure message so that a mismatch shows which reason
        // canApply disagreed with.
        assertEquals(reason == null, jump.canApply(zombie, ctx), String.valueOf(reason));
        return reason;
    }

    private void set(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
    }

    private static EscapeContext target(int x, int y, int z) {
        return EscapeContext.freeform(0, EscapeContext.ALLOW_ALL, null, new BlockPos(x, y, z));
    }
}
