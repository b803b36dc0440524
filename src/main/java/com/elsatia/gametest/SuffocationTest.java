package com.elsatia.gametest;

import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.primitive.SuffocationDigPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the SuffocationDig primitive.
 *
 * The first test buries a zombie in a 3x3 stone column (relative X/Z 4..6,
 * Y 1..6) with only its feet cell (5, 2, 5) left open, and drives the rescue
 * primitives every tick until the zombie's feet reach relative Y >= 6 and the
 * cells above its spawn have been dug out.
 *
 * The remaining tests each place a specific block at head height (5, 3, 5)
 * and call tryEscape once: a block entity (CHEST), an unbreakable block
 * (BEDROCK), a block too hard to dig (OBSIDIAN) and a protected cell must all
 * make tryEscape return false and leave the head block in place.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class SuffocationTest {
    private SuffocationTest() {}

    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void suffocationDigEscapesBuriedZombie(GameTestHelper helper) {
        // Fill a 3x3 stone column from y=1 to y=6, leaving only the zombie's
        // feet cell open.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                for (int y = 1; y <= 6; y++) {
                    // Only the feet cell stays open, so the zombie's head cell (5, 3, 5) and
                    // everything above it is stone the rescue must dig through.
                    if (x == 5 && z == 5 && y == 2) {
                        continue; // zombie feet cell; leave AIR for spawn
                    }
                    helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }

        // Spawn the zombie at the dead center of the buried column, feet y=2.
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        // spawnWithNoFreeWill disables the zombie's own AI, so any rise comes from the rescue
        // primitives and not from the mob moving by itself.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        EscapeContext ctx = EscapeContext.freeform(0);

        // Escape is complete once the zombie's feet y >= 6 in the local frame.
        final int requiredEscapeY = 6;
        helper.succeedWhen(() -> {
            // Drive the rescue primitives every tick; succeedWhen re-runs this
            // check each tick until it passes.
            RescueRegistry.tryAll(zombie, ctx);

            // relativePos maps back to the structure-local frame, so the threshold lines up with
            // the setBlock coordinates. Spawn Y 2 to Y 6 is a rise of four cells.
            int relativeFeetY = helper.relativePos(zombie.blockPosition()).getY();
            helper.assertTrue(
                    relativeFeetY >= requiredEscapeY,
                    "zombie still buried; feet at relative Y=" + relativeFeetY);

            // The cells above the spawn must have been dug out.
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 3, 5));
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 4, 5));
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 5, 5));
        });
    }

    // -------------------------------------------------------------------------
    // Gate-rejection tests.
    //
    // Shape: zombie at (5,2,5) on stone at y=1, a specific head-block at y=3
    // and stone above it at y=4, then a single tryEscape(mob, ctx) call. It
    // must return false and the head-block must still be present.
    //
    // One primitive instance is shared by these tests.
    // -------------------------------------------------------------------------
    private static final SuffocationDigPrimitive UNDER_TEST = new SuffocationDigPrimitive();

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void suffocationDigBlockedByBlockEntityAtHead(GameTestHelper helper) {
        // Zombie at (5,2,5) on stone at y=1; CHEST at y=3 is the head-block,
        // stone above it at y=4.
        BlockPos feetRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        BlockPos headRel = new BlockPos(5, 3, 5);
        // A chest keeps the head cell solid to the dig, so only the block-entity check can refuse
        // it.
        helper.setBlock(headRel, Blocks.CHEST); // has a block entity
        // Stone at y=4 keeps the shape shared by the rejection tests, so only the head block
        // differs between them.
        helper.setBlock(new BlockPos(5, 4, 5), Blocks.STONE);

        // tryEscape is called on this primitive directly, not through RescueRegistry, so no other
        // primitive can clear the head block first.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);
        EscapeContext ctx = EscapeContext.freeform(0);

        // One call only: the result and the block are checked in the same tick, before anything
        // else can change the cell.
        boolean escaped = UNDER_TEST.tryEscape(zombie, ctx);

        helper.assertFalse(escaped,
            "tryEscape must return false when toDig cell is a BlockEntity "
                + "(hasBlockEntity gate)");
        helper.assertBlockPresent(Blocks.CHEST, headRel); // still present
        // Nothing else ends this test. Without an explicit succeed it would run until the 40-tick
        // timeout and fail.
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void suffocationDigBlockedByBedrockAtHead(GameTestHelper helper) {
        BlockPos feetRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        BlockPos headRel = new BlockPos(5, 3, 5);
        helper.setBlock(headRel, Blocks.BEDROCK); // unbreakable, hardness -1
        helper.setBlock(new BlockPos(5, 4, 5), Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);
        EscapeContext ctx = EscapeContext.freeform(0);

        boolean escaped = UNDER_TEST.tryEscape(zombie, ctx);

        helper.assertFalse(escaped,
            "tryEscape must return false when toDig cell is bedrock "
                + "(hardness<0 gate)");
        helper.assertBlockPresent(Blocks.BEDROCK, headRel);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void suffocationDigBlockedByObsidianAtHead(GameTestHelper helper) {
        // Obsidian is harder than the primitive's dig ceiling.
        BlockPos feetRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        BlockPos headRel = new BlockPos(5, 3, 5);
        helper.setBlock(headRel, Blocks.OBSIDIAN);
        helper.setBlock(new BlockPos(5, 4, 5), Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);
        EscapeContext ctx = EscapeContext.freeform(0);

        boolean escaped = UNDER_TEST.tryEscape(zombie, ctx);

        helper.assertFalse(escaped,
            "tryEscape must return false when toDig cell hardness > ceiling "
                + "(hardness>ceiling gate)");
        helper.assertBlockPresent(Blocks.OBSIDIAN, headRel);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void suffocationDigRefusedByProtection(GameTestHelper helper) {
        BlockPos feetRel = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        BlockPos headRel = new BlockPos(5, 3, 5);
        helper.setBlock(headRel, Blocks.STONE); // ordinary diggable stone
        helper.setBlock(new BlockPos(5, 4, 5), Blocks.STONE);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);
        // The predicate is given absolute positions, so it must compare against headAbs. Comparing
        // against headRel would never match.
        BlockPos headAbs = helper.absolutePos(headRel);
        // Predicate that protects only the head cell.
        BlockProtectionPredicate protectHead =
            (lvl, pos) -> pos.equals(headAbs);
        // This overload carries the protection predicate; the one-argument form used elsewhere has
        // none.
        EscapeContext ctx = EscapeContext.freeform(0, protectHead);

        boolean escaped = UNDER_TEST.tryEscape(zombie, ctx);

        helper.assertFalse(escaped,
            "tryEscape must return false when protection vetoes toDig "
                + "(protection-veto gate)");
        // The head block is plain stone, so the predicate is the only thing that differs from an
        // unprotected dig.
        helper.assertBlockPresent(Blocks.STONE, headRel); // still present
        helper.succeed();
    }
}
