package com.elsatia.gametest;

import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.block.FreedomBlocks;
import com.elsatia.primitive.ScaffoldStackPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for {@link ScaffoldStackPrimitive} and its narrow-pit gate
 * predicate ({@code isNarrowPitWithOpenSky}).
 *
 * <p>The first group checks that the gate does NOT accept "ambient"
 * geometries: flat ground, an isolated pillar, a pit with a ceiling, a
 * one-block step, a ledge with a drop, an open-terrain wall, a stairwell,
 * a diagonal-corner pit and a non-sturdy floor.
 *
 * <p>The remaining tests drive the primitive directly or through
 * {@link RescueRegistry}: the column-top cap, head-cell protection,
 * passable and waterlogged head cells, scaffold cleanup, tall-tower
 * detection and an end-to-end climb out of a deep narrow pit.
 */
@GameTestHolder("freedom")
@PrefixGameTestTemplate(false)
public final class ScaffoldStackGateTest {

    private ScaffoldStackGateTest() {}

    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void scaffoldStackDoesNotFireOnFlatGround(GameTestHelper helper) {
        // Build a 9x9 stone ground field. Zombie at center, feet at Y=2
        // (one block above the floor at Y=1).
        for (int x = 1; x <= 9; x++) {
            for (int z = 1; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        BlockPos spawnRel = new BlockPos(5, 2, 5);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        EscapeContext ctx = EscapeContext.freeform(0);

        // The gate is asked directly first, with the zombie's absolute block position. A gate
        // regression then fails here with its own message instead of showing up later as movement.
        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "isNarrowPitWithOpenSky returned true on flat 9x9 ground — gate regression");

        // tryAll runs every tick for 60 ticks. A primitive that fires only after a few ticks of
        // being stuck still gets its chance before the Y check.
        helper.startSequence()
                .thenExecuteFor(60, () -> RescueRegistry.tryAll(zombie, ctx))
                .thenExecute(() -> {
                    // relativePos converts back to template coordinates, so the expected 2 matches
                    // the spawn cell and not a world Y.
                    int feetY = helper.relativePos(zombie.blockPosition()).getY();
                    helper.assertTrue(feetY == 2,
                            "zombie moved vertically from spawn Y=2 to Y=" + feetY
                                    + " — ScaffoldStack fired on flat ground");
                    // Feet and head cells must still be air. A stray climb_scaffold placement
                    // fails the test even if the mob never moved.
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 2, 5));
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 3, 5));
                })
                .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void scaffoldStackDoesNotFireOnIsolatedPillar(GameTestHelper helper) {
        // 1x1 stone pillar at (5, 1..5, 5). Zombie on top at (5, 6, 5).
        // Cardinal-neighbor columns are empty.
        for (int y = 1; y <= 5; y++) {
            helper.setBlock(new BlockPos(5, y, 5), Blocks.STONE);
        }
        BlockPos spawnRel = new BlockPos(5, 6, 5);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        EscapeContext ctx = EscapeContext.freeform(0);

        // On the pillar the feet cell's cardinal columns are empty all the way down to the
        // template floor, so nothing around the mob counts as a wall.
        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "isNarrowPitWithOpenSky returned true atop an isolated 1x1 pillar — gate regression");

        helper.startSequence()
                .thenExecuteFor(60, () -> RescueRegistry.tryAll(zombie, ctx))
                .thenExecute(() -> {
                    int feetY = helper.relativePos(zombie.blockPosition()).getY();
                    helper.assertTrue(feetY == 6,
                            "zombie moved vertically from spawn Y=6 to Y=" + feetY
                                    + " — ScaffoldStack fired on isolated pillar");
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 6, 5));
                    helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 7, 5));
                })
                .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 200)
    public static void scaffoldStackDoesNotFireWhenAboveHeadBlocked(GameTestHelper helper) {
        // Narrow pit with a ceiling: the gate must reject it (this is
        // CeilingBreaker's job, not ScaffoldStack's).
        // Floor: (3..7, 1, 3..7). Walls: (3..7, 2..3, 3..7) excluding the
        // center column. Ceiling: (5, 4, 5).
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Walls at y=2..3 around the center column.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 2; y <= 3; y++) {
                    // Skips only the center column (x=5, z=5). Every other cell of the 5x5 ring
                    // becomes wall.
                    if (x != 5 || z != 5) { // leave space for the zombie
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
        // Roof at y=4 — this is exactly feet+2 above (5, 2, 5)'s spawn.
        helper.setBlock(new BlockPos(5, 4, 5), Blocks.STONE);

        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "gate must reject pit-with-ceiling — that's CeilingBreaker's job");

        // Only the gate predicate is checked here. tryAll is never run, so the test passes
        // immediately once the assert holds.
        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 50)
    public static void scaffoldStackDoesNotFireOnOneBlockStep(GameTestHelper helper) {
        // A 1-block step up. Floor at Y=1; each of the four cardinal
        // neighbors of the mob has a single stone block at Y=2 with air
        // above, so the mob can hop up on its own.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Each step sits at the feet level (Y=2), with air at Y=3 and above in that column. That
        // makes every cardinal a single-block rise.
        helper.setBlock(new BlockPos(4, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 2, 4), Blocks.STONE);
        helper.setBlock(new BlockPos(5, 2, 6), Blocks.STONE);

        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "gate must reject 1-block step-up — villager can hop up on "
                        + "their own");

        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 50)
    public static void scaffoldStackDoesNotFireOnLedgeWithDropBelow(GameTestHelper helper) {
        // Mob standing on the edge of a raised ledge with a drop below it.
        //
        // 5x5 stone ledge at Y=4 (top surface = floor that the mob stands on at Y=5)
        for (int x = 1; x <= 5; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 4, z), Blocks.STONE);
            }
        }
        // Floor at Y=1 below the ledge and the drop.
        for (int x = 1; x <= 9; x++) {
            for (int z = 1; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }

        // Mob on the east edge of the ledge at (5, 5, 5).
        BlockPos spawnRel = new BlockPos(5, 5, 5);
        // The ledge spans x=1..5, so the +X neighbor (6, 5, 5) is open air. Below it is a fall to
        // the floor top at Y=2, three blocks lower.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "gate must reject ledge-with-drop (descent scenario — Freedom gap)");

        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 50)
    public static void scaffoldStackDoesNotFireOnOpenTerrainWallTwoTall(GameTestHelper helper) {
        // Open-terrain wall: only ONE cardinal is solid, so vanilla can
        // route around it.
        //
        // Floor at Y=1 across the whole test area.
        for (int x = 1; x <= 9; x++) {
            for (int z = 1; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // 2-tall wall along the EAST side at (6, 2..3, 4..6). Mob at
        // (5, 2, 5); only the +X cardinal column is solid. Vanilla walks
        // west/north/south cleanly.
        for (int y = 2; y <= 3; y++) {
            // Only x=6 is walled. The -X, -Z and +Z neighbors of the feet cell stay open at
            // Y=2..3.
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(6, y, z), Blocks.STONE);
            }
        }

        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "gate must reject open-terrain 2-block wall (only 1 cardinal "
                        + "solid — vanilla would walk around)");

        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 50)
    public static void scaffoldStackDoesNotFireOnStairwell(GameTestHelper helper) {
        // Stairwell: a shaft enclosed by oak-log columns two blocks out
        // along each cardinal, with a single plank step on the east side
        // that the mob can hop onto.
        //
        // Floor at Y=1.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Oak-log columns at Y=2..5 beyond each cardinal neighbor.
        for (int y = 2; y <= 5; y++) {
            // The logs stand two cells out from the feet column, so the cardinal neighbors
            // themselves are air at Y=2..5 apart from the east plank.
            helper.setBlock(new BlockPos(3, y, 5), Blocks.OAK_LOG);
            helper.setBlock(new BlockPos(5, y, 3), Blocks.OAK_LOG);
            helper.setBlock(new BlockPos(5, y, 7), Blocks.OAK_LOG);
            helper.setBlock(new BlockPos(7, y, 5), Blocks.OAK_LOG);
        }
        // 1-block step on the east cardinal.
        helper.setBlock(new BlockPos(6, 2, 5), Blocks.OAK_PLANKS);

        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "gate must reject stairwell (east cardinal stair has 1-block step-up)");

        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 50)
    public static void scaffoldStackDoesNotFireOnDiagonalCornerPit(GameTestHelper helper) {
        // Only the diagonal corner columns around the mob are walls — the
        // 4 cardinal neighbors stay open at column level.
        //
        // Floor at Y=1 across (1..9, 1, 1..9).
        // Diagonal walls at (4, 2..5, 4), (6, 2..5, 4), (4, 2..5, 6), (6, 2..5, 6).
        for (int x = 1; x <= 9; x++) {
            for (int z = 1; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int y = 2; y <= 5; y++) {
            // These four are the diagonal neighbors of (5, y, 5). The cardinal cells (4,y,5),
            // (6,y,5), (5,y,4) and (5,y,6) get no blocks.
            helper.setBlock(new BlockPos(4, y, 4), Blocks.STONE);
            helper.setBlock(new BlockPos(6, y, 4), Blocks.STONE);
            helper.setBlock(new BlockPos(4, y, 6), Blocks.STONE);
            helper.setBlock(new BlockPos(6, y, 6), Blocks.STONE);
        }

        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "gate must reject diagonal-corner pit (cardinals open — gate "
                        + "requires cardinal walls)");

        helper.succeed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 50)
    public static void scaffoldStackDoesNotFireOnNonSturdyFloor(GameTestHelper helper) {
        // Non-sturdy floor: a climb_scaffold placed on top of it would
        // break again right away, so the gate must reject this geometry.
        //
        // Floor at Y=1 — but with DIRT_PATH at (5, 2, 5), which is the
        // block below the feet of a mob spawned at (5, 3, 5). Walls
        // surround the mob's column at Y=3..4, so only the floor-sturdiness
        // check can reject.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Non-sturdy cell directly under the mob.
        helper.setBlock(new BlockPos(5, 2, 5), Blocks.DIRT_PATH);
        // Walls around the mob's column at Y=3..4.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 3; y <= 4; y++) {
                    if (x != 5 || z != 5) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }

        BlockPos spawnRel = new BlockPos(5, 3, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);

        helper.assertTrue(
                !ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(),
                                zombie.blockPosition()),
                "gate must reject when feet.below is non-sturdy "
                        + "(scaffold would auto-break in 1 tick)");

        helper.succeed();
    }

    // ===== maxColumnTopY cap =====

    /**
     * Cap on the absolute column top Y. With {@code withMaxColumnTopY}
     * set below the head rung's Y, the tick must refuse to place; with
     * the cap raised above the column top, the tick must place. Drives
     * {@link ScaffoldStackPrimitive#tryEscape} directly so the cap is the
     * only variable.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40,
            batch = "scaffoldGateCapY")
    public static void scaffoldStackHonorsMaxColumnTopYCap(GameTestHelper helper) {
        // Static tracker state is reset before driving the primitive directly. Anything left by an
        // earlier test in the same run cannot change whether this tick places.
        ScaffoldStackPrimitive.clearTrackersForTesting();
        ScaffoldStackPrimitive primitive = new ScaffoldStackPrimitive();

        // 3x3 stone floor at Y=1; the mob's feet cell is (5,2,5).
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        BlockPos feetRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);
        // withMaxColumnTopY takes a world Y. The template sits at a world offset, so the relative
        // 2 would be the wrong cap.
        int absFeetY = helper.absolutePos(feetRel).getY();

        // Capped BELOW the head rung (cap == feetY → head rung Y is
        // feetY+1 > cap → refuse). No head cell may be touched.
        EscapeContext capped =
                EscapeContext.freeform(50,
                        EscapeContext.ALLOW_ALL, "Resident")
                        .withMaxColumnTopY(absFeetY);
        // The capped call runs first, while the feet cell is still empty. Run after the roomy
        // call, the feet cell would already hold a climb_scaffold and the "no climb_scaffold"
        // assert would fail.
        boolean actedCapped = primitive.tryEscape(zombie, capped);
        helper.assertFalse(actedCapped,
                "cap at feetY: head rung (feetY+1) exceeds maxColumnTopY -> must not place");
        helper.assertBlock(feetRel, b -> b != FreedomBlocks.CLIMB_SCAFFOLD.get(),
                "no climb_scaffold at feet when capped below the head rung");

        // Cap raised well above the head rung -> place.
        EscapeContext roomy =
                EscapeContext.freeform(50,
                        EscapeContext.ALLOW_ALL, "Resident")
                        .withMaxColumnTopY(absFeetY + 10);
        // For example, feet at world Y=66 give a cap of 76, well above the head rung at 67.
        boolean actedRoomy = primitive.tryEscape(zombie, roomy);
        helper.assertTrue(actedRoomy,
                "roomy cap: head rung fits -> ScaffoldStack places");
        // Acting leaves a climb_scaffold in the feet cell, the cell the capped call was asserted
        // to leave untouched.
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), feetRel);

        helper.succeed();
    }

    // ===== head-cell protection: refuse the whole op =====

    /**
     * Narrow 1-block pit (stone floor + stone walls around the center
     * column at Y=2..3, no ceiling). Verifies
     * {@link ScaffoldStackPrimitive#tryEscape} REFUSES the ENTIRE op when
     * the HEAD cell is host-protected:
     *
     * <ol>
     *   <li>{@code tryEscape} returns FALSE — no feet-only placement.</li>
     *   <li>NEITHER the feet NOR the head cell receives a
     *       {@code climb_scaffold}.</li>
     *   <li>The SAME {@code tryEscape} DOES place once the host allows
     *       every cell — so the decline is protection-driven.</li>
     * </ol>
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40,
            batch = "scaffoldGateHeadProt")
    public static void scaffoldStackDeclinesWhenHeadCellProtected(GameTestHelper helper) {
        // Each directly driven test resets the static trackers and builds its own primitive. This
        // keeps the batches independent of run order.
        ScaffoldStackPrimitive.clearTrackersForTesting();
        ScaffoldStackPrimitive primitive = new ScaffoldStackPrimitive();

        // Floor at Y=1 so the column below the climb_scaffold is solid.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // Walls at Y=2..3 around the center column; no ceiling.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 2; y <= 3; y++) {
                    if (x != 5 || z != 5) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }

        // Mob at the bottom of the pit; the head cell is directly above
        // the feet cell.
        BlockPos feetRel = new BlockPos(5, 2, 5);
        BlockPos headRel = new BlockPos(5, 3, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);

        // Sanity: the gate must actually accept this geometry, otherwise a
        // no-place would be a gate-decline, not the head-protection decline
        // this test asserts.
        helper.assertTrue(
                ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(), zombie.blockPosition()),
                "narrow pit must pass the gate so the decline is protection-driven");

        // The head rung sits ONE block above the feet cell. Protect THAT
        // cell (feet+1).
        BlockPos feetAbs = zombie.blockPosition();
        // The protection predicate is compared against world positions, so the head cell is
        // derived from the absolute blockPosition, not from headRel.
        BlockPos headAbs = feetAbs.above();

        // Host: protect only the head rung's cell.
        EscapeContext headProtected =
                EscapeContext.freeform(50,
                        (lvl, pos) -> pos.getX() == headAbs.getX()
                                && pos.getY() == headAbs.getY()
                                && pos.getZ() == headAbs.getZ(),
                        "Resident");

        // Only the head cell is protected, so a feet-only placement would be allowed by the host.
        // The call still has to place nothing at all.
        boolean acted = primitive.tryEscape(zombie, headProtected);

        // (1) REFUSED wholesale.
        helper.assertFalse(acted,
                "tryEscape must decline when the HEAD rung cell is host-protected "
                        + "(refuse-whole-op); got a placement");

        // (2) NEITHER cell received a climb_scaffold.
        helper.assertBlock(feetRel,
                b -> b != FreedomBlocks.CLIMB_SCAFFOLD.get(),
                "feet cell must be untouched when the head cell is protected");
        helper.assertBlock(headRel,
                b -> b != FreedomBlocks.CLIMB_SCAFFOLD.get(),
                "head cell (the protected cell) must not receive a climb_scaffold");

        // (3) Same op DOES place once everything is allowed.
        boolean actedAllowAll = primitive.tryEscape(zombie,
                EscapeContext.freeform(50,
                        EscapeContext.ALLOW_ALL, "Resident"));
        // This runs after the protected attempt on the same primitive and pit. It shows the
        // earlier false came from protection, not from the geometry or the primitive's state.
        helper.assertTrue(actedAllowAll,
                "unprotected: the same narrow pit must place a climb_scaffold");
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), feetRel);
        // Both rungs must appear: the feet cell and the cell that was protected a moment before.
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), headRel);

        helper.succeed();
    }

    /**
     * A passable but non-air head cell ({@code SHORT_GRASS}) above the
     * feet cell of a narrow pit: the gate must accept it and
     * {@code tryEscape} must place climb_scaffold at both the feet cell
     * and the head rung.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40,
            batch = "scaffoldGateGrassHead")
    public static void scaffoldStackPlacesHeadRungOnPassableNonAirHead(GameTestHelper helper) {
        ScaffoldStackPrimitive.clearTrackersForTesting();
        ScaffoldStackPrimitive primitive = new ScaffoldStackPrimitive();

        // The head block is set after the pit is built, because the builder never writes the
        // center column and so leaves it as the template had it.
        buildNarrowPit(helper);

        BlockPos feetRel = new BlockPos(5, 2, 5);
        BlockPos headRel = new BlockPos(5, 3, 5);

        // A passable, non-air grass rung directly above the feet cell.
        helper.setBlock(headRel, Blocks.SHORT_GRASS);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);

        helper.assertTrue(
                ScaffoldStackPrimitive
                        .isNarrowPitWithOpenSky(helper.getLevel(), zombie.blockPosition()),
                "narrow pit must pass the gate (grass head is passable)");

        // ALLOW_ALL removes host protection as a cause. A false here could only come from the
        // grass head cell.
        boolean acted = primitive.tryEscape(zombie,
                EscapeContext.freeform(50,
                        EscapeContext.ALLOW_ALL, "Resident"));
        helper.assertTrue(acted, "tryEscape must place");
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), feetRel);
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), headRel);

        helper.succeed();
    }

    /**
     * A waterlogged head cell ({@code KELP_PLANT}) above the feet cell of a
     * narrow pit: the feet cell still receives a climb_scaffold, but the
     * kelp head cell must not be overwritten.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 40,
            batch = "scaffoldGateKelpHead")
    public static void scaffoldStackPreservesWaterloggedHead(GameTestHelper helper) {
        ScaffoldStackPrimitive.clearTrackersForTesting();
        ScaffoldStackPrimitive primitive = new ScaffoldStackPrimitive();

        buildNarrowPit(helper);

        BlockPos feetRel = new BlockPos(5, 2, 5);
        BlockPos headRel = new BlockPos(5, 3, 5);

        // Waterlogged head rung directly above the feet cell.
        helper.setBlock(headRel, Blocks.KELP_PLANT);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feetRel);

        // The return value is not asserted. Only the resulting blocks matter here: a
        // climb_scaffold at the feet and the kelp left in place.
        primitive.tryEscape(zombie,
                EscapeContext.freeform(50,
                        EscapeContext.ALLOW_ALL, "Resident"));
        helper.assertBlockPresent(FreedomBlocks.CLIMB_SCAFFOLD.get(), feetRel);
        helper.assertBlock(headRel,
                b -> b != FreedomBlocks.CLIMB_SCAFFOLD.get(),
                "waterlogged kelp head must not be overwritten by a climb_scaffold");
        helper.succeed();
    }

    /** Build the standard narrow pit: stone floor at Y=1, stone walls at
     * Y=2..3 around the center column, center column cleared, no ceiling. */
    private static void buildNarrowPit(GameTestHelper helper) {
        // This is the same floor-and-ring geometry as the head-protection test: a 5x5 stone floor
        // at Y=1 and walls at Y=2..3.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                for (int y = 2; y <= 3; y++) {
                    if (x != 5 || z != 5) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
    }

    // ===== auto-cleanup =====

    /**
     * Places a climb_scaffold through {@link RescueRegistry}, then moves
     * the mob away from the pit and waits until the scaffold cell is air
     * again.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400,
            batch = "scaffoldCleanup")
    public static void scaffoldAutoCleansUpWhenVillagerLeaves(GameTestHelper helper) {
        // Narrow stone pit with 3-tall walls.
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        for (int x = 3; x <= 7; x++) {
            for (int z = 3; z <= 7; z++) {
                // The walls reach Y=4 here, one higher than buildNarrowPit.
                for (int y = 2; y <= 4; y++) {
                    if (x != 5 || z != 5) {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
        BlockPos spawnRel = new BlockPos(5, 2, 5);
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        EscapeContext ctx = EscapeContext.freeform(0);

        // Step 1: drive the rescue registry once to place a climb_scaffold.
        RescueRegistry.tryAll(zombie, ctx);
        helper.assertBlockPresent(
                FreedomBlocks.CLIMB_SCAFFOLD.get(),
                new BlockPos(5, 2, 5));

        // Step 2: move the mob away from the pit. The mob is
        // no-AI/no-gravity so it stays put.
        BlockPos exitRel = new BlockPos(9, 6, 9);
        // moveTo takes world coordinates. The +0.5 puts the mob at the center of the exit cell,
        // (9, 6, 9), outside the pit ring and above its walls.
        BlockPos exitAbs = helper.absolutePos(exitRel);
        zombie.moveTo(exitAbs.getX() + 0.5, exitAbs.getY(), exitAbs.getZ() + 0.5);
        zombie.setNoAi(true);
        zombie.setNoGravity(true);
        zombie.setDeltaMovement(0, 0, 0);

        // Step 3: the climb_scaffold at (5, 2, 5) should eventually be gone.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertBlockPresent(Blocks.AIR, new BlockPos(5, 2, 5)))
                .thenSucceed();
    }

    /**
     * isOnTower's scan window must catch mobs at any Y on a tall
     * climb_scaffold stack.
     *
     * <p>Geometry: stone pedestal at relative (2, 1, 2), climb_scaffold
     * pillar at relative X=Z=2, Y=2..36 (35 blocks tall). Mob at relative
     * (2, 20, 2) — mid-tower.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 80)
    public static void scaffoldStackIsOnTowerHandlesTowerAbove30Blocks(GameTestHelper helper) {
        // Floor pedestal at (2, 1, 2) so the tower rises off solid ground.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        // 35-block climb_scaffold pillar Y=2..36 (relative).
        BlockState climb = FreedomBlocks.CLIMB_SCAFFOLD.get().defaultBlockState();
        // Y=2..36 inclusive is 35 cells.
        for (int y = 2; y <= 36; y++) {
            helper.setBlock(new BlockPos(2, y, 2), climb);
        }

        // Mid-tower mob.
        BlockPos midTowerRel = new BlockPos(2, 20, 2);
        // The mob at Y=20 is 16 cells below the top rung at 36 and 18 above the lowest rung at 2.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, midTowerRel);

        // isOnTowerForTesting is given the top rung as a world position, hence absolutePos.
        BlockPos topAbs = helper.absolutePos(new BlockPos(2, 36, 2));
        boolean onTower = ScaffoldStackPrimitive
                .isOnTowerForTesting(helper.getLevel(), zombie, topAbs);
        helper.assertTrue(onTower, "isOnTower must correctly identify entity at "
                + "mid-tower (Y=20) on a 35-block-tall tower (scan window past "
                + "30 cells); got " + onTower);
        helper.succeed();
    }

    // ===== end-to-end deep-narrow-pit scaffold climb =====

    /**
     * E2E check that a zombie climbs out of a deep, 1-block-wide pit via
     * placed climb_scaffold.
     *
     * <p>Geometry (5x50x5 template): a 3x3 stone block from Y=1 to Y=12
     * with a 1-wide air shaft at (2, 2..12, 2) above a stone floor at Y=1.
     * The zombie spawns at the bottom of the shaft, {@link RescueRegistry}
     * runs for 260 ticks, and the mob must end at least 3 blocks above its
     * spawn Y with a climb_scaffold in the bottom shaft cell.
     */
    @GameTest(template = "empty_5x50x5", timeoutTicks = 300,
            batch = "scaffoldClimbE2E")
    public static void zombieClimbsOutOfDeepNarrowPit(GameTestHelper helper) {
        // 3x3 stone block, Y=1..12, with the center column left open as
        // a shaft above the floor cell at Y=1.
        int pitTopY = 4;
        int pitBottomY = 2;
        int pitOpenShaftX = 2;
        int pitOpenShaftZ = 2;
        // pitTopY + 8 = 12, so the stone block spans Y=1..12 and the shaft Y=2..12, 11 cells deep.
        for (int y = 1; y <= pitTopY + 8; y++) {
            for (int x = 1; x <= 3; x++) {
                for (int z = 1; z <= 3; z++) {
                    boolean shaft = (x == pitOpenShaftX) && (z == pitOpenShaftZ);
                    if (shaft) {
                        helper.setBlock(new BlockPos(x, y, z),
                                (y == 1) ? Blocks.STONE : Blocks.AIR);
                    } else {
                        helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                    }
                }
            }
        }
        BlockPos spawnRel = new BlockPos(pitOpenShaftX, pitBottomY, pitOpenShaftZ);

        Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, spawnRel);
        // spawnY is relative, matching nowY below. With the spawn at 2, the pass threshold is Y >=
        // 5.
        int spawnY = helper.relativePos(zombie.blockPosition()).getY();

        EscapeContext ctx = EscapeContext.freeform(0);

        // 260 ticks of tryAll leave 40 ticks of the 300-tick timeout for the final checks.
        helper.startSequence()
                .thenExecuteFor(260, () -> RescueRegistry.tryAll(zombie, ctx))
                .thenExecute(() -> {
                    int nowY = helper.relativePos(zombie.blockPosition()).getY();
                    // Climb at least 3 blocks vertically out of the pit
                    // (each scaffold block = 1 Y level).
                    helper.assertTrue(nowY >= spawnY + 3,
                            "zombie should climb several blocks up out of "
                                    + "the deep narrow pit via placed "
                                    + "climb-scaffold (spawnY=" + spawnY
                                    + ", nowY=" + nowY + ")");
                    // The climb-scaffold column must be present at the
                    // bottom of the shaft.
                    helper.assertBlockPresent(
                            FreedomBlocks.CLIMB_SCAFFOLD.get(),
                            new BlockPos(pitOpenShaftX, pitBottomY, pitOpenShaftZ));
                })
                .thenSucceed();
    }
}
