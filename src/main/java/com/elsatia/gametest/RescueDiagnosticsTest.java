package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.primitive.ClimbAssistPrimitive;
import com.elsatia.primitive.JumpAssistPrimitive;
import com.elsatia.primitive.PassageNavigatorPrimitive;
import com.elsatia.primitive.ScaffoldStackPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Checks the gate failure reasons reported through gateFailureReason(...)
// by ScaffoldStack / ClimbAssist / JumpAssist / PassageNavigator.
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class RescueDiagnosticsTest {

    private RescueDiagnosticsTest() {
    }

    // Defender walled in on three horizontal sides (north, south, east; west
    // open). The test pins each primitive's reason string and that tryAll
    // does not fire.
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void noOpReports3CardinalGapAndNoTargetPos(GameTestHelper helper) {
        BlockPos feet = new BlockPos(5, 2, 5);
        // Support under the feet, so the only thing that changes between cases is the walls.
        helper.setBlock(feet.below(), Blocks.STONE); // support at Y=1
        // Walls on three horizontal sides.
        helper.setBlock(feet.north(), Blocks.STONE);
        helper.setBlock(feet.south(), Blocks.STONE);
        // West stays open, so three of the four cardinals are walled: "cardinals=3/4".
        helper.setBlock(feet.east(), Blocks.STONE);
        Mob mob = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feet);
        // The context gives no target position and no patrol target. That is why climb and jump
        // expect "noTargetPos" and passage expects "noPatrolTarget".
        EscapeContext defender = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Defender");

        // Reasons are gathered before tryAll, so they describe the setup before any primitive gets
        // a chance to act.
        String scaffold = new ScaffoldStackPrimitive().gateFailureReason(mob, defender);
        String climb = new ClimbAssistPrimitive().gateFailureReason(mob, defender);
        String jump = new JumpAssistPrimitive().gateFailureReason(mob, defender);
        String passage = new PassageNavigatorPrimitive().gateFailureReason(mob, defender);

        // This must return false: none of the four primitives may fire for this setup.
        boolean fired = RescueRegistry.tryAll(mob, defender);

        helper.assertTrue("cardinals=3/4".equals(scaffold),
                "ScaffoldStack gateFailureReason expected cardinals=3/4, got: " + scaffold);
        helper.assertTrue("noTargetPos".equals(climb),
                "ClimbAssist gateFailureReason expected noTargetPos, got: " + climb);
        helper.assertTrue("noTargetPos".equals(jump),
                "JumpAssist gateFailureReason expected noTargetPos, got: " + jump);
        helper.assertTrue("noPatrolTarget".equals(passage),
                "PassageNavigator gateFailureReason expected noPatrolTarget, got: " + passage);
        // No primitive fires for this 3-cardinal Defender wedge.
        helper.assertTrue(!fired, "expected NO-OP (tryAll=false) for a 3-cardinal Defender wedge");
        helper.succeed();
    }

    // A Resident enclosed on all four sides, where ScaffoldStack would fire,
    // must report a null failure reason.
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void gateFailureReasonNullWhenScaffoldStackWouldFire(GameTestHelper helper) {
        BlockPos feet = new BlockPos(5, 2, 5);
        helper.setBlock(feet.below(), Blocks.STONE); // support at Y=1
        // Enclose all four horizontal sides, two blocks high.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            helper.setBlock(feet.relative(d), Blocks.STONE);
            // Walls at Y=2 and Y=3 enclose both cells of the two-block-tall zombie on every side.
            helper.setBlock(feet.relative(d).above(), Blocks.STONE);
        }
        Mob mob = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feet);
        // Uses the "Resident" source instead of "Defender" as above. Together with the full
        // enclosure, this is the case where ScaffoldStack fires.
        EscapeContext ctx = EscapeContext.freeform(50, EscapeContext.ALLOW_ALL, "Resident");

        String scaffold = new ScaffoldStackPrimitive().gateFailureReason(mob, ctx);

        // null means no gate failure reason, i.e. the gate passes.
        helper.assertTrue(scaffold == null,
                "ScaffoldStack gateFailureReason expected null (would fire), got: " + scaffold);
        helper.succeed();
    }
}
