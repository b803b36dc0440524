package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.primitive.CeilingBreakerPrimitive;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Gametests that drive the Rescue Registry and {@link CeilingBreakerPrimitive}
 * against a capped pit and against hazardous ceiling blocks.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class CappedPitTest {

    private CappedPitTest() {}

    /**
     * Builds the "capped pit" structure inside an empty 11×10×11 canvas.
     *
     * <p>Geometry (capped pit):
     * <pre>
     *   relative Y=5: ceiling plug STONE at (5,5,5)
     *   relative Y=2..4: STONE across X=3..7, Z=3..7 except the open column at (5,*,5)
     *   relative Y=2 (mob spawn): AIR at (5,2,5) — mob stands here
     *   relative Y=1: floor STONE across X=3..7, Z=3..7
     * </pre>
     */
    private static void buildCappedPit(GameTestHelper helper) {
        // Floor at Y=1 filling 5×5 footprint centered at (5,5).
        for (int x = 3; x <= 7; x++)
            for (int z = 3; z <= 7; z++)
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);

        // Solid 5×3×5 block at Y=2..4, leaving only the center column (5, 2..4, 5) open.
        for (int x = 3; x <= 7; x++)
            for (int z = 3; z <= 7; z++)
                for (int y = 2; y <= 4; y++)
                    if (x != 5 || z != 5) {
                        // The condition skips only the centre column (5,*,5). That leaves 24 stone
                        // cells per layer, or 72 wall blocks over Y=2..4.
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
        // Above the open column: ceiling plug at Y=5
        helper.setBlock(new BlockPos(5, 5, 5), Blocks.STONE);
    }

    /**
     * Spawns a zombie at the bottom of the open column and runs the registry
     * each tick with a target-less {@code EscapeContext.freeform(0)} until the
     * plug is broken and the mob's feet reach relative Y=5.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void ceilingBreakerEscapesCappedPit(GameTestHelper helper) {
        // The pit is built before the spawn so the zombie appears in the open column with the
        // stone already around it.
        buildCappedPit(helper);

        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(5, 2, 5));
        EscapeContext ctx = EscapeContext.freeform(0);

        // Relative Y=5 is the plug's level; the mob has escaped once its feet stand there.
        int requiredEscapeY = 5;
        // succeedWhen re-runs this lambda every tick until all assertions pass or 200 ticks
        // elapse. Failing assertions only mean "try again next tick".
        helper.succeedWhen(() -> {
            // The registry runs before the checks, so each poll gives it one more escape attempt
            // with the same context.
            RescueRegistry.tryAll(zombie, ctx);
            // blockPosition() is absolute, so it is converted to test-relative coordinates before
            // comparing with 5.
            int relativeFeetY = helper.relativePos(zombie.blockPosition()).getY();
            // Feet at Y=5 means the mob stands in the former plug cell. Only the centre column
            // leads there, so this is reachable only after the plug is gone.
            helper.assertTrue(relativeFeetY >= requiredEscapeY,
                    "zombie still in capped pit; feet at relative Y=" + relativeFeetY);
            // Plug must be AIR; walls intact
            helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 5, 5));
            // Samples one top-layer corner of the wall. Other wall cells are not checked, so
            // breaking them would go unnoticed here.
            helper.assertBlockPresent(Blocks.STONE, new BlockPos(3, 4, 3));
        });
    }

    /**
     * Protected structure refusal.
     *
     * <p>Same capped pit, but the context's block predicate reports every
     * wall block and the ceiling plug as protected. The mob must stay in
     * the pit and the plug must remain STONE.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void protectedStructurePreventsEscape(GameTestHelper helper) {
        buildCappedPit(helper);

        // Protect every wall block of the capped pit AND the ceiling plug (relativeY=5).
        Set<BlockPos> protectedAbs = new HashSet<>();
        // This loop must mirror the wall loop in buildCappedPit exactly. If the pit geometry
        // changes, both must change together or some walls go unprotected.
        for (int x = 3; x <= 7; x++)
            for (int z = 3; z <= 7; z++)
                for (int y = 2; y <= 4; y++)
                    if (x != 5 || z != 5)
                        protectedAbs.add(helper.absolutePos(new BlockPos(x, y, z)));
        // The plug is added separately because it lies above the Y=2..4 loop. The floor at Y=1 is
        // left unprotected.
        protectedAbs.add(helper.absolutePos(new BlockPos(5, 5, 5)));
        // The predicate returns true for every cell in the set. Here that means every pit block
        // except the floor.
        EscapeContext ctx = EscapeContext.freeform(0,
                (level, pos) -> protectedAbs.contains(pos));

        Zombie zombie = helper.spawnWithNoFreeWill(
                EntityType.ZOMBIE, new BlockPos(5, 2, 5));

        // Drive the registry for 60 ticks. The mob MUST stay in the pit.
        helper.startSequence()
                .thenExecuteFor(60, () -> {
                    // One registry call per tick, 60 calls in all, with the same context each
                    // time.
                    RescueRegistry.tryAll(zombie, ctx);
                })
                .thenExecute(() -> {
                    int relativeFeetY = helper.relativePos(zombie.blockPosition()).getY();
                    // The open column spans Y=2..4, so any feet Y of 5 or more means the mob got
                    // out.
                    helper.assertTrue(relativeFeetY <= 4,
                            "fully-protected structure should have prevented escape, but feet at relative Y=" + relativeFeetY);
                    // Ceiling plug must still be STONE.
                    helper.assertBlockPresent(Blocks.STONE, new BlockPos(5, 5, 5));
                })
                .thenSucceed();
    }

    // ===== Hazardous ceiling-cell coverage =====
    // Each test puts a hazardous block at the ceiling cell and calls the
    // primitive directly via {@code tryEscape}; it must refuse and leave
    // the block in place.
    //
    // Topology:
    //   relY=1: floor STONE
    //   relY=2: mob spawn (feetRel)
    //   relY=3: AIR (head)
    //   relY=4: ceiling target (set to a hazard block in each test)
    private static final CeilingBreakerPrimitive CB_UNDER_TEST = new CeilingBreakerPrimitive();

    /**
     * These tests call tryEscape once without ticking, so the 40-tick timeout is only a safety
     * bound.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void ceilingBreakerBlockedByBlockEntityAtCeiling(GameTestHelper helper) {
        BlockPos spawn = new BlockPos(5, 2, 5);
        // Only a single floor block is placed. No walls are built, so the ceiling cell is the only
        // thing that differs between these three tests.
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        // Forcing the head cell to air leaves the hazard at Y=4 as the first solid cell above the
        // mob's head.
        helper.setBlock(new BlockPos(5, 3, 5), Blocks.AIR);
        BlockPos ceiling = new BlockPos(5, 4, 5);
        // A chest carries a block entity, which must stop the break.
        helper.setBlock(ceiling, Blocks.CHEST);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawn);
        EscapeContext ctx = EscapeContext.freeform(0);

        // tryEscape is called directly, bypassing canApply and the registry, so the refusal must
        // come from tryEscape itself.
        boolean escaped = CB_UNDER_TEST.tryEscape(zombie, ctx);
        helper.assertFalse(escaped,
                "tryEscape must return false when ceiling cell is a BlockEntity (hasBlockEntity gate)");
        // Refusal alone is not enough: the hazard block must also be left in place.
        helper.assertBlockPresent(Blocks.CHEST, ceiling);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void ceilingBreakerBlockedByBedrockAtCeiling(GameTestHelper helper) {
        BlockPos spawn = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 3, 5), Blocks.AIR);
        BlockPos ceiling = new BlockPos(5, 4, 5);
        // Bedrock is unbreakable and has negative hardness.
        helper.setBlock(ceiling, Blocks.BEDROCK);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawn);
        EscapeContext ctx = EscapeContext.freeform(0);

        boolean escaped = CB_UNDER_TEST.tryEscape(zombie, ctx);
        helper.assertFalse(escaped,
                "tryEscape must return false when ceiling cell is bedrock (hardness<0 gate)");
        helper.assertBlockPresent(Blocks.BEDROCK, ceiling);
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 40)
    public static void ceilingBreakerBlockedByObsidianAboveCeiling(GameTestHelper helper) {
        BlockPos spawn = new BlockPos(5, 2, 5);
        helper.setBlock(new BlockPos(5, 1, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 3, 5), Blocks.AIR);
        BlockPos ceiling = new BlockPos(5, 4, 5);
        // Relies on obsidian's hardness exceeding the primitive's breakable limit. A block softer
        // than that limit would not exercise this refusal.
        helper.setBlock(ceiling, Blocks.OBSIDIAN);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawn);
        EscapeContext ctx = EscapeContext.freeform(0);

        boolean escaped = CB_UNDER_TEST.tryEscape(zombie, ctx);
        helper.assertFalse(escaped,
                "tryEscape must return false when ceiling cell hardness > ceiling (hardness>ceiling gate)");
        helper.assertBlockPresent(Blocks.OBSIDIAN, ceiling);
        helper.succeed();
    }
}
