package com.elsatia.gametest;

import com.elsatia.api.BlockProtectionPredicate;
import com.elsatia.primitive.CausewayPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for {@link CausewayPrimitive}. Each crossing is driven by calling
 * {@code tryCauseway} every tick until it reports {@code CROSSED}, then the placed deck,
 * the untouched surroundings and the mob's state are checked.
 *
 * <p>The scenes sit on a stone floor at {@code y=0}, with the fluid to cross at {@code y=1}.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("freedom")
public final class CausewayTest {

    private CausewayTest() {}

    /** Protects nothing: every position may be written. */
    private static final BlockProtectionPredicate ALLOW_ALL = (level, pos) -> false;

    /** A helmet keeps the zombie from burning in daylight. */
    private static void sunProof(final Zombie zombie) {
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
    }

    /**
     * Lays a stone floor at {@code y=0} and a stone surface at {@code y=1}, except for a
     * trench of {@code fluid} across x 4..6 running the full length in z.
     */
    private static void buildTrenchScene(final GameTestHelper helper, final Block fluid) {
        // The scene spans x,z 0..10 and the trench is x 4..6, three cells wide, so the banks at
        // x=3 and x=7 are the first solid cells on either side.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                final BlockPos floor = new BlockPos(x, 0, z);
                // Both branches lay the same stone floor and only the y=1 cell differs. Fluid
                // therefore always sits on stone, and a mob spawned at y=2 on a bank stands on the
                // y=1 stone.
                if (x >= 4 && x <= 6) {
                    helper.setBlock(floor, Blocks.STONE);
                    helper.setBlock(new BlockPos(x, 1, z), fluid);
                } else {
                    helper.setBlock(floor, Blocks.STONE);
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
                }
            }
        }
    }

    /**
     * The drive loop runs 320 ticks and the checks one more, which fits inside the 400-tick
     * timeout. Lengthening the loop past the timeout fails the test before the checks run.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewayCross")
    public static void straightWaterCrossingBuildsDeckAndDelivers(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.WATER);
        // spawnWithNoFreeWill leaves the zombie without AI, so every move it makes comes from
        // tryCauseway.
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        // tryCauseway takes world coordinates, so the relative scene position is converted here.
        // The same holds for the cap height.
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        // Build height cap (absolute Y).
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        // A one-element array lets the tick lambda overwrite the result. The seed is any
        // non-CROSSED value, so if tryCauseway never returns CROSSED the final assertion fails.
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        // Keep calling every tick until it crosses.
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                // Once CROSSED, stop calling. A further call over the finished deck returns
                // NO_BARRIER (see secondCallAfterCrossingIsNoBarrier), and it would overwrite the
                // result the checks read.
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED; got " + last[0]);
                // Deck laid along z=5..6 across the trench, banks untouched, water kept elsewhere.
                for (int x = 4; x <= 6; x++) {
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 6));
                }
                // x=3 and x=7 are the banks beside the trench. They must stay stone and not be
                // replaced by deck.
                helper.assertBlockPresent(Blocks.STONE, new BlockPos(3, 1, 5));
                helper.assertBlockPresent(Blocks.STONE, new BlockPos(7, 1, 5));
                // (5,1,3) lies two rows off the z=5..6 deck, so water there shows the deck was
                // kept to its two-cell width.
                helper.assertBlockPresent(Blocks.WATER, new BlockPos(5, 1, 3));
                // The mob survived the crossing and was delivered to the far side.
                helper.assertTrue(zombie.isAlive(), "mob must survive the crossing");
                // The mob counts as delivered once its X reaches the last trench column, relative
                // x=6. getX is the entity's world position, compared here with a world block X.
                helper.assertTrue(zombie.getX() >= helper.absolutePos(new BlockPos(6, 0, 0)).getX(),
                        "mob must be delivered to the far side");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 60, batch = "causewayDecline")
    public static void dryChordReportsNoBarrier(final GameTestHelper helper) {
        // This runs before the scene is built and before the only tryCauseway call, as in every
        // single-call decline test. The crossing tests that drive many calls do not call it.
        CausewayPrimitive.clearTrackersForTesting();
        // Solid stone at deck level everywhere — the span is walkable.
        for (int x = 0; x <= 10; x++) {
            // No y=0 floor is laid here. The stone at y=1 alone carries the mob spawned at y=2,
            // and with no fluid there is nothing to bridge.
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        // Same cap as the other scenes so the cap is NOT the decline.
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        helper.startSequence()
            .thenExecute(() -> {
                final CausewayPrimitive.Result r = CausewayPrimitive.tryCauseway(
                        zombie, destAbs, cap, ALLOW_ALL);
                helper.assertTrue(r == CausewayPrimitive.Result.NO_BARRIER,
                        "expected NO_BARRIER on a dry chord; got " + r);
                // Nothing was written.
                for (int x = 2; x <= 8; x++) {
                    // x 2..8 covers the whole chord between the mob at x=1 and the destination at
                    // x=9.
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                }
            })
            .thenSucceed();
    }

    /**
     * 320 drive ticks, one check, then 60 more before the re-entry call: 381 ticks against a
     * 500-tick timeout.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 500, batch = "causewayReentry")
    public static void secondCallAfterCrossingIsNoBarrier(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.WATER);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        // Cap shared by both calls.
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        // Complete the first crossing by calling every tick.
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                    "precondition: first crossing must complete; got " + last[0]))
            .thenExecuteAfter(60, () -> {
                // The deck now stands over the water, so a re-entry call sees the span already walkable.
                final CausewayPrimitive.Result r = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
                // The re-entry call uses the same zombie, destination and cap as the first
                // crossing, so only the standing deck differs from the first call.
                helper.assertTrue(r == CausewayPrimitive.Result.NO_BARRIER,
                        "re-entry over the standing deck must read NO_BARRIER; got " + r);
            })
            .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 60, batch = "causewayDecline2")
    public static void protectedDeckCellRefusesWholeOperation(final GameTestHelper helper) {
        CausewayPrimitive.clearTrackersForTesting();
        buildTrenchScene(helper, Blocks.WATER);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        // One deck cell is protected.
        final BlockPos protectedAbs = helper.absolutePos(new BlockPos(5, 1, 6));
        // Same cap as the other scenes so the cap is NOT the decline under test.
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        helper.startSequence()
            .thenExecute(() -> {
                // The predicate is matched against a world position, so protectedAbs is converted
                // like every other coordinate handed to tryCauseway. The cell lies in the second
                // deck row, mid-trench.
                final CausewayPrimitive.Result r = CausewayPrimitive.tryCauseway(
                        zombie, destAbs, cap, (level, pos) -> pos.equals(protectedAbs));
                helper.assertTrue(r == CausewayPrimitive.Result.PROTECTED,
                        "expected PROTECTED (refuse-whole-op); got " + r);
                // Atomic refusal: not ONE deck cell landed, protected or not.
                for (int x = 4; x <= 6; x++) {
                    // Rows z 4..7 cover both deck rows and the rows beside them, so a partial deck
                    // anywhere around the chord is caught, not only on the protected row.
                    for (int z = 4; z <= 7; z++) {
                        helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, z));
                    }
                }
            })
            .thenSucceed();
    }

    /**
     * Over lava the deck carries cobblestone rails at y=2 on each side; this crossing checks
     * that the deck and rails appear and that the mob arrives unburnt.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewayLava")
    public static void lavaCrossingBuildsRailsAndDeliversUnburnt(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.LAVA);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        // Only the Y of this position is used. Relative y=6 is five cells above the y=1 deck
        // level, turned into a world height; its x and z have no effect.
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED over lava; got " + last[0]);
                for (int x = 4; x <= 6; x++) {
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));   // walking strip
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 6));   // walking strip
                    // Rails flank the two-row strip one row out on each side (z=4 and z=7) and one
                    // cell up, at the mob's feet level. They stand beside the walk lane, never
                    // over it.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, 4));   // north rail
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, 7));   // south rail
                }
                // isOnFire is checked as well as isAlive, since a zombie can survive a short burn.
                // This one has no fire resistance, so the deck and rails alone must keep it out of
                // the lava.
                helper.assertTrue(zombie.isAlive() && !zombie.isOnFire(), "mob must cross lava dry and unburnt");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 60, batch = "causewayDecline3")
    public static void obstructedCorridorDeclinesBlocked(final GameTestHelper helper) {
        CausewayPrimitive.clearTrackersForTesting();
        buildTrenchScene(helper, Blocks.WATER);
        // A solid wall across the corridor at x=5 (rows z=4..7, two cells tall), sitting
        // exactly where the mob would have to walk over the deck.
        for (int z = 4; z <= 7; z++) {
            // The wall is two cells tall (y=2 and y=3), so the standing space over the deck at x=5
            // is filled from the mob's feet to its head.
            helper.setBlock(new BlockPos(5, 2, z), Blocks.STONE);
            helper.setBlock(new BlockPos(5, 3, z), Blocks.STONE);
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        // Same cap as the other scenes; only the wall should make it decline, with nothing written.
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        helper.startSequence()
            .thenExecute(() -> {
                final CausewayPrimitive.Result r = CausewayPrimitive.tryCauseway(
                        zombie, destAbs, cap, ALLOW_ALL);
                helper.assertTrue(r == CausewayPrimitive.Result.BLOCKED,
                        "expected BLOCKED on an obstructed corridor; got " + r);
                // Only the two deck rows are checked here. BLOCKED must be reported before any
                // cell is placed.
                for (int x = 4; x <= 6; x++) {
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 6));
                }
            })
            .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 500, batch = "causewayDiagonal")
    public static void diagonalChordBuildsStaircaseDeck(final GameTestHelper helper) {
        // A square pond (x,z 3..7) surrounded by stone, crossed along the diagonal from
        // (1,1) to (9,9); the deck must approximate the diagonal with axis-aligned steps.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                // The pond is x,z 3..7, 25 cells, and the chord runs corner to corner from (1,1)
                // to (9,9).
                final boolean pond = x >= 3 && x <= 7 && z >= 3 && z <= 7;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), pond ? Blocks.WATER : Blocks.STONE);
            }
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 1));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 9));
        // Same cap as the other scenes so the cap is NOT the decline under test.
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(420, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED on the diagonal chord; got " + last[0]);
                // The staircase must carry real deck in the pond.
                int cobble = 0;
                for (int x = 3; x <= 7; x++) {
                    for (int z = 3; z <= 7; z++) {
                        if (helper.getBlockState(new BlockPos(x, 1, z)).is(Blocks.COBBLESTONE)) cobble++;
                    }
                }
                // A deck made only of the five diagonal cells (3,3)..(7,7) would count 5, so the
                // threshold of 6 requires at least one axis-aligned step cell.
                helper.assertTrue(cobble >= 6, "expected a staircase deck in the pond; found " + cobble + " cobble");
                helper.assertTrue(zombie.isAlive(), "mob must survive");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 500, batch = "causewayRedline")
    public static void deckFollowsChordNotTheNarrowestCrossing(final GameTestHelper helper) {
        // A wide pond (x 2..8, z >= 3) with a narrow 3-wide ditch continuing north
        // (x 4..6, z 0..2). The mob crosses from (0,6) to (10,6); the deck must follow the
        // chord across the pond rather than the narrowest crossing through the ditch.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                // Water covers the pond x 2..8 for z>=3 and the ditch x 4..6 for z 0..2, which
                // joins the pond from the north. Along z=6 the run is 7 cells (x 2..8); through
                // the ditch it is 3.
                final boolean water = (z >= 3 && x >= 2 && x <= 8) || (z <= 2 && x >= 4 && x <= 6);
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), water ? Blocks.WATER : Blocks.STONE);
            }
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(0, 2, 6));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(10, 2, 6));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(420, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED across the wide chord crossing; got " + last[0]);
                // The crossing must carry real deck across the pond at the chord rows (z 5..7).
                int chordCobble = 0;
                // This counts columns x 2..8 that have deck in any chord row z 5..7. At least 6 of
                // the 7 columns are required.
                for (int x = 2; x <= 8; x++) {
                    if (helper.getBlockState(new BlockPos(x, 1, 6)).is(Blocks.COBBLESTONE)
                            || helper.getBlockState(new BlockPos(x, 1, 5)).is(Blocks.COBBLESTONE)
                            || helper.getBlockState(new BlockPos(x, 1, 7)).is(Blocks.COBBLESTONE)) {
                        chordCobble++;
                    }
                }
                helper.assertTrue(chordCobble >= 6,
                        "the chord crossing must carry the deck; found " + chordCobble);
                // And the ditch (z <= 2) is untouched.
                for (int x = 4; x <= 6; x++) {
                    for (int z = 0; z <= 2; z++) {
                        helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, z));
                    }
                }
            })
            .thenSucceed();
    }

    @GameTest(template = "empty_11x10x11", timeoutTicks = 500, batch = "causewayGrief")
    public static void griefedDeckCellSelfHealsAndCrossingCompletes(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.WATER);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        final boolean[] griefed = { false };
        helper.startSequence()
            .thenExecuteFor(400, () -> {
                // Once the first deck cell is down but the last is not, break the first one.
                if (!griefed[0]
                        && helper.getBlockState(new BlockPos(4, 1, 5)).is(Blocks.COBBLESTONE)
                        && !helper.getBlockState(new BlockPos(6, 1, 6)).is(Blocks.COBBLESTONE)) {
                    // The hole is made before this tick's tryCauseway call, so that call is the
                    // first to see it. griefed keeps this to a single break.
                    helper.setBlock(new BlockPos(4, 1, 5), Blocks.AIR);
                    griefed[0] = true;
                }
                if (last[0] != CausewayPrimitive.Result.CROSSED) {
                    last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
                }
            })
            .thenExecute(() -> {
                // Without this check, a build that never met the grief condition (first cell down,
                // last cell not) would pass without testing the heal at all.
                helper.assertTrue(griefed[0], "the grief must have fired mid-build (first cell placed, last not)");
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED despite mid-build grief; got " + last[0]);
                // The broken cell is cobblestone again, so the crossing refilled it rather than
                // finishing without it.
                helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(4, 1, 5));
                helper.assertTrue(zombie.isAlive(), "mob must survive");
            })
            .thenSucceed();
    }

    /**
     * Step-0 recovery, flooded abutment: once cell 0 is placed it is turned back to lava, as
     * is the abutment beside it, and the mob is put into cell 0. The mob must then be lifted
     * straight up its own column rather than onto the lava abutment.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewayStep0Vertical")
    public static void step0HoleFloodedAbutmentVacatesVertically(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.LAVA);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        // Fire resistance lasts 20,000 ticks, far beyond the 400-tick timeout, so the mob survives
        // being put in lava on purpose. Only its final position and isInLava are judged.
        zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20_000, 0));
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        // c0 is the first deck cell, next to the bank at x=3. abut is the standing cell above that
        // bank, at the mob's feet height.
        final BlockPos c0 = new BlockPos(4, 1, 5);
        final BlockPos abut = new BlockPos(3, 2, 5);
        // Seeded with null and true so that a run where recovery never happened fails on the done
        // check, and a missing recording reads as still in lava.
        final BlockPos[] recoveryFeet = { null };
        final boolean[] recoveryInLava = { true };
        final boolean[] injected = { false };
        final boolean[] done = { false };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (done[0]) return;
                // Read before the call. Injection happens after tryCauseway within a tick, so the
                // call in the next tick is the first to see the hole, and the position right after
                // that one call is what gets recorded.
                final boolean wasInjected = injected[0];
                CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
                if (wasInjected) {
                    recoveryFeet[0] = zombie.blockPosition();
                    recoveryInLava[0] = zombie.isInLava();
                    done[0] = true;
                    return;
                }
                if (helper.getBlockState(c0).is(Blocks.COBBLESTONE)) {
                    helper.setBlock(c0, Blocks.LAVA);
                    helper.setBlock(abut, Blocks.LAVA);
                    final BlockPos c0Abs = helper.absolutePos(c0);
                    // The mob is centred in the cell's X and Z with its feet at the cell's own Y,
                    // so it stands inside the lava that replaced cell 0.
                    zombie.moveTo(c0Abs.getX() + 0.5, c0Abs.getY(), c0Abs.getZ() + 0.5);
                    injected[0] = true;
                }
            })
            .thenExecute(() -> {
                // This assertion must stay before the feet check, because feet is still null if no
                // recovery call ever ran.
                helper.assertTrue(done[0], "recovery drive must have run after the injected step-0 hole");
                final BlockPos c0Abs = helper.absolutePos(c0);
                final BlockPos feet = recoveryFeet[0];
                // Same X and Z as cell 0 with a higher Y means the mob went straight up its own
                // column.
                helper.assertTrue(
                        feet.getX() == c0Abs.getX() && feet.getZ() == c0Abs.getZ() && feet.getY() > c0Abs.getY(),
                        "flooded-abutment step-0 recovery must vacate VERTICALLY (same XZ as cell 0, lifted up), "
                                + "not teleport onto the lava abutment; recoveryFeet=" + feet + " cell0=" + c0Abs);
                helper.assertTrue(!recoveryInLava[0], "the recovery must lift the mob OUT of the lava (no self-ignition)");
                helper.assertTrue(zombie.isAlive(), "mob must survive its own rescue");
            })
            .thenSucceed();
    }

    /** Step-0 recovery, dry abutment: the mob is lifted sideways onto the dry abutment. */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewayStep0Lateral")
    public static void step0HoleDryAbutmentLiftsLaterally(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.LAVA);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20_000, 0));
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final BlockPos c0 = new BlockPos(4, 1, 5);
        final BlockPos[] recoveryFeet = { null };
        final boolean[] recoveryInLava = { true };
        final boolean[] injected = { false };
        final boolean[] done = { false };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (done[0]) return;
                final boolean wasInjected = injected[0];
                CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
                if (wasInjected) {
                    recoveryFeet[0] = zombie.blockPosition();
                    recoveryInLava[0] = zombie.isInLava();
                    done[0] = true;
                    return;
                }
                // Only cell 0 is flooded here. The abutment at (3,2,5) stays air over the stone
                // bank.
                if (helper.getBlockState(c0).is(Blocks.COBBLESTONE)) {
                    helper.setBlock(c0, Blocks.LAVA);
                    final BlockPos c0Abs = helper.absolutePos(c0);
                    zombie.moveTo(c0Abs.getX() + 0.5, c0Abs.getY(), c0Abs.getZ() + 0.5);
                    injected[0] = true;
                }
            })
            .thenExecute(() -> {
                helper.assertTrue(done[0], "recovery drive must have run after the injected step-0 hole");
                final BlockPos c0Abs = helper.absolutePos(c0);
                final BlockPos feet = recoveryFeet[0];
                // Any change of X or Z passes. Staying in cell 0's column would mean the dry bank
                // was not taken.
                helper.assertTrue(
                        feet.getX() != c0Abs.getX() || feet.getZ() != c0Abs.getZ(),
                        "dry-abutment step-0 recovery must lift LATERALLY to the abutment, not vertically at cell 0's "
                                + "XZ (that would mean isStandableDry false-negatived a good abutment); "
                                + "recoveryFeet=" + feet + " cell0=" + c0Abs);
                helper.assertTrue(!recoveryInLava[0], "mob must land on the dry abutment, out of the lava");
                helper.assertTrue(zombie.isAlive(), "mob must survive");
            })
            .thenSucceed();
    }

    /**
     * A lava field with a stone shore and an existing railed deck: the mob starts beside the
     * deck's rail and must reroute over it to reach a single stone cell on the far side.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 500, batch = "causewaySingleDoorReroute")
    public static void singleDoorRailedPierReroutesAndCrossesViaReuse(final GameTestHelper helper) {
        // Lava everywhere at y=1, with a stone shore at x 0..2, z 3..9.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), Blocks.LAVA);
            }
        }
        // The shore is x 0..2 for z 3..9. Everything else at y=1 stays lava apart from the deck
        // and the single destination cell.
        for (int x = 0; x <= 2; x++) {
            for (int z = 3; z <= 9; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.STONE);
            }
        }
        // An existing railed deck at z 5..6 across x 3..7, rails at y=2 on z=4 and z=7.
        for (int x = 3; x <= 7; x++) {
            helper.setBlock(new BlockPos(x, 1, 5), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 1, 6), Blocks.COBBLESTONE);
            // Rails at z=4 and z=7 flank deck rows 5..6. The rail row z=4 is the same row the mob
            // starts in, at (1,2,4).
            helper.setBlock(new BlockPos(x, 2, 4), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 2, 7), Blocks.COBBLESTONE);
        }
        // The destination is a single stone cell whose neighbours at y=1 are lava.
        helper.setBlock(new BlockPos(7, 1, 9), Blocks.STONE);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 4));
        sunProof(zombie);
        // Fire resistance keeps the mob alive during the reroute, but isInLava must still be false
        // at the end.
        zombie.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20_000, 0));
        final BlockPos destAbs = helper.absolutePos(new BlockPos(7, 2, 9));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        // This is the block position of the spawn, used to measure how far the mob ended up from
        // where it started.
        final BlockPos startAbs = helper.absolutePos(new BlockPos(1, 2, 4));
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(420, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "single-door railed pier must reroute + CROSS; got " + last[0]);
                final BlockPos feet = zombie.blockPosition();
                // This is horizontal distance only. A mob that stayed put gives 0, and one that
                // moved a single diagonal cell gives about 1.41, so more than 1.5 needs more than
                // one step of travel.
                final double dxz = Math.hypot(feet.getX() - startAbs.getX(), feet.getZ() - startAbs.getZ());
                helper.assertTrue(dxz > 1.5,
                        "mob must actually cross (real displacement), not a zero-delta false CROSS; moved " + dxz);
                // The lava beside the existing rail was not built over.
                helper.assertBlockPresent(Blocks.LAVA, new BlockPos(3, 1, 4));
                helper.assertTrue(zombie.isAlive() && !zombie.isInLava(), "mob must cross unburnt");
            })
            .thenSucceed();
    }

    /**
     * A diagonal lava crossing: rails must never sit over the walk lane, and the run must
     * carry perimeter rails.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 500, batch = "causewayLavaDiagonal")
    public static void diagonalLavaCrossingKeepsCorridorClear(final GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                final boolean pond = x >= 3 && x <= 7 && z >= 3 && z <= 7;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), pond ? Blocks.LAVA : Blocks.STONE);
            }
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 1));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 9));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(420, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED on the diagonal lava chord; got " + last[0]);
                int rails = 0;
                for (int x = 2; x <= 8; x++) {
                    for (int z = 2; z <= 8; z++) {
                        final BlockPos deck = new BlockPos(x, 1, z);
                        final BlockPos above = new BlockPos(x, 2, z);
                        final boolean deckCobble = helper.getBlockState(deck).is(Blocks.COBBLESTONE);
                        final boolean aboveCobble = helper.getBlockState(above).is(Blocks.COBBLESTONE);
                        if (deckCobble) {
                            // A cobble block above a deck cell would stand in the walking space,
                            // so any deck cell with cobble at y=2 fails.
                            helper.assertTrue(!aboveCobble,
                                    "rail over the walk lane at rel(" + x + ",2," + z + ")");
                        }
                        // Cobble at y=2 over a non-deck cell counts as a rail. The scanned area
                        // x,z 2..8 includes the stone ring at 2 and 8 around the pond, so rails on
                        // the shore count too.
                        if (aboveCobble && !deckCobble) rails++;
                    }
                }
                helper.assertTrue(rails >= 4, "expected perimeter rails on a lava run; found " + rails);
                helper.assertTrue(zombie.isAlive() && !zombie.isOnFire(), "mob must cross diagonal lava dry and unburnt");
            })
            .thenSucceed();
    }

    /**
     * A mob already standing in the water cannot start a causeway: the call declines
     * {@code UNREACHABLE} and writes nothing.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 60, batch = "causewayDecline5")
    public static void wetStartDeclinesMobInLiquid(final GameTestHelper helper) {
        CausewayPrimitive.clearTrackersForTesting();
        buildTrenchScene(helper, Blocks.WATER);
        // Feet in the trench water at (5,1,5), standing on the stone floor.
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(5, 1, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        helper.startSequence()
            .thenExecute(() -> {
                // Spawned at y=1, the zombie has its feet in the trench water while it stands on
                // the y=0 stone.
                final CausewayPrimitive.Result r = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
                helper.assertTrue(r == CausewayPrimitive.Result.UNREACHABLE,
                        "expected UNREACHABLE (mobInLiquid); got " + r);
                for (int x = 4; x <= 6; x++) {
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                }
            })
            .thenSucceed();
    }

    /**
     * A destination inside the water run is unreachable no matter what is built: the call
     * declines {@code UNREACHABLE} and writes nothing.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 60, batch = "causewayDecline6")
    public static void destinationInsideRunDeclinesHonestly(final GameTestHelper helper) {
        CausewayPrimitive.clearTrackersForTesting();
        buildTrenchScene(helper, Blocks.WATER);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        // Dest sits in the middle of the trench (5,1,5), inside the water run.
        final BlockPos destAbs = helper.absolutePos(new BlockPos(5, 1, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        helper.startSequence()
            .thenExecute(() -> {
                // The destination is (5,1,5), a water cell at deck level in the middle of the
                // trench.
                final CausewayPrimitive.Result r = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
                helper.assertTrue(r == CausewayPrimitive.Result.UNREACHABLE,
                        "expected UNREACHABLE (destInRun); got " + r);
                for (int x = 4; x <= 6; x++) {
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                }
            })
            .thenSucceed();
    }

    /**
     * Affinity SNAP: an existing cobblestone deck at z 2..3 lies a couple of cells off the
     * straight z=5 chord. The crossing must snap onto it and deliver across, rather than
     * build a fresh deck at the chord.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewaySnap")
    public static void jitteredChordSnapsToExistingDeckNoSprawl(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.WATER);
        // Existing deck on the snap lane: rows z=2..3 cobble, water between them and the chord.
        for (int x = 4; x <= 6; x++) {
            // The existing deck rows z=2..3 sit two rows from the z=5 chord, with water at z=4
            // between them.
            helper.setBlock(new BlockPos(x, 1, 3), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.COBBLESTONE);
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED via the snapped deck; got " + last[0]);
                // Nothing was built at the original chord or between it and the existing deck,
                // and the existing deck was only walked on.
                for (int x = 4; x <= 6; x++) {
                    // Water in rows z=4..6 shows that nothing was built to join the chord to the
                    // existing deck.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(x, 1, 5));
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(x, 1, 6));
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(x, 1, 4));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 3));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 2));
                }
                helper.assertTrue(zombie.isAlive(), "mob must survive the snapped crossing");
                helper.assertTrue(zombie.getX() >= helper.absolutePos(new BlockPos(6, 0, 0)).getX(),
                        "mob must be delivered to the far side");
            })
            .thenSucceed();
    }

    /**
     * Affinity SNAP + HEAL: the same snap, but the existing deck has gaps at (5,1,3) and
     * (6,1,2). The crossing must fill them, leave the chord as water, and deliver.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewaySnapHeal")
    public static void partialDeckSnapsAndHealsGapNoSprawl(final GameTestHelper helper) {
        // A trench across x 3..7.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                // This trench is x 3..7, five cells wide, one more column on each side than
                // buildTrenchScene.
                final boolean trench = x >= 3 && x <= 7;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), trench ? Blocks.WATER : Blocks.STONE);
            }
        }
        // Partial existing deck: row z=3 misses x=5, row z=2 misses x=6.
        for (int x = 3; x <= 7; x++) {
            // Rows z=3 and z=2 each hold 4 of 5 cells, with their gaps in different columns.
            if (x != 5) helper.setBlock(new BlockPos(x, 1, 3), Blocks.COBBLESTONE);
            if (x != 6) helper.setBlock(new BlockPos(x, 1, 2), Blocks.COBBLESTONE);
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED via the healed snap; got " + last[0]);
                // Both gaps are now cobblestone, so the lane was healed where it was missing.
                helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(5, 1, 3));
                helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(6, 1, 2));
                for (int x = 3; x <= 7; x++) {
                    // The chord rows (z=5..6) stay water.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(x, 1, 5));
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(x, 1, 6));
                }
                helper.assertTrue(zombie.isAlive(), "mob must survive");
            })
            .thenSucceed();
    }

    /**
     * Negative control for the snap threshold: a lane with only 3 of 5 walkable cells must
     * NOT snap — a fresh deck is built at the chord.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewaySnapFrac")
    public static void laneBelowSnapThresholdBuildsFresh(final GameTestHelper helper) {
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                final boolean trench = x >= 3 && x <= 7;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), trench ? Blocks.WATER : Blocks.STONE);
            }
        }
        // Three stray cells (3 of the 5 trench columns) off the chord: too few to snap to.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.COBBLESTONE);
        // Only columns 3, 5 and 7 of the five (x 3..7) get a cell, all in row z=3, so the lane has
        // 3 of 5 walkable cells. Each row in partialDeckSnapsAndHealsGapNoSprawl has 4 of 5, and
        // that test does snap.
        helper.setBlock(new BlockPos(5, 1, 3), Blocks.COBBLESTONE);
        helper.setBlock(new BlockPos(7, 1, 3), Blocks.COBBLESTONE);
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED on a fresh chord lane; got " + last[0]);
                // A fresh deck at the chord (z=5..6), full width; the gaps between the strays stay water.
                for (int x = 3; x <= 7; x++) {
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 6));
                }
                // The gaps at x=4 and x=6 staying water shows the stray cells were neither healed
                // nor joined.
                helper.assertBlockPresent(Blocks.WATER, new BlockPos(4, 1, 3));
                helper.assertBlockPresent(Blocks.WATER, new BlockPos(6, 1, 3));
            })
            .thenSucceed();
    }

    /**
     * Affinity RANGE: an existing deck far off the chord is another crossing — the snap
     * yields to a fresh deck at the chord.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewaySnapRange")
    public static void deckBeyondAffinityRangeDoesNotSnap(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.WATER);
        // An existing deck at z 9..10, well away from the z=5 chord.
        for (int x = 4; x <= 6; x++) {
            // Rows z=9..10 are four rows from the z=5 chord. The deck that does snap in
            // jitteredChordSnapsToExistingDeckNoSprawl is two rows off, at z=3.
            helper.setBlock(new BlockPos(x, 1, 9), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 1, 10), Blocks.COBBLESTONE);
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED on a fresh chord lane; got " + last[0]);
                // The fresh deck is at the chord (z=5..6)…
                for (int x = 4; x <= 6; x++) {
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 6));
                    // …the far existing deck keeps its own cells…
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 9));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 10));
                    // …and the row between them was never built on.
                    helper.assertBlockPresent(Blocks.WATER, new BlockPos(x, 1, 8));
                }
            })
            .thenSucceed();
    }

    /**
     * Affinity SNAP in lava: an existing railed deck lies off the chord over the lava. The
     * crossing must reuse it, leave the chord as lava and the existing deck and rails intact,
     * and deliver the mob dry and unburnt.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewaySnapLava")
    public static void lavaSnapReusesRailedDeckUnburnt(final GameTestHelper helper) {
        buildTrenchScene(helper, Blocks.LAVA);
        // An existing deck at z 2..3 with rails at y=2 on z=1 and z=4.
        for (int x = 4; x <= 6; x++) {
            helper.setBlock(new BlockPos(x, 1, 3), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.COBBLESTONE);
            // Rails at y=2 on z=4 and z=1 flank deck rows 2..3. The z=4 rail stands over lava,
            // next to the chord rows.
            helper.setBlock(new BlockPos(x, 2, 4), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 2, 1), Blocks.COBBLESTONE);
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED via the snapped lava deck; got " + last[0]);
                for (int x = 4; x <= 6; x++) {
                    // The chord rows staying lava shows that no fresh deck was laid alongside the
                    // reused one.
                    helper.assertBlockPresent(Blocks.LAVA, new BlockPos(x, 1, 5));
                    helper.assertBlockPresent(Blocks.LAVA, new BlockPos(x, 1, 6));
                    // Nothing was dug out of the existing deck or its rails.
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 3));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 2));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, 4));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, 1));
                }
                helper.assertTrue(zombie.isAlive() && !zombie.isOnFire(),
                        "mob must cross the snapped lava deck dry and unburnt");
            })
            .thenSucceed();
    }

    /**
     * Reroute via the lane end: the chord from the mob to the destination runs at an angle
     * over a lava trench that already carries a railed deck. The crossing must reuse that
     * deck instead of building along the angled chord, and deliver the mob to the far side.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 400, batch = "causewayReroute")
    public static void angledChordOverRailedLaneReroutesViaLaneEnd(final GameTestHelper helper) {
        // A lava trench across x 3..7.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                final boolean trench = x >= 3 && x <= 7;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), trench ? Blocks.LAVA : Blocks.STONE);
            }
        }
        // An existing deck at z 2..3 across the trench, rails at y=2 on z=1 and z=4.
        for (int x = 3; x <= 7; x++) {
            helper.setBlock(new BlockPos(x, 1, 3), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 1, 2), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 2, 4), Blocks.COBBLESTONE);
            helper.setBlock(new BlockPos(x, 2, 1), Blocks.COBBLESTONE);
        }
        // From start (1,8) to destination (9,2) is 8 cells in x against 6 in z. A straight chord
        // therefore crosses the trench at an angle instead of along a deck row.
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 8));
        sunProof(zombie);
        // The destination row, z=2, is one of the existing deck rows.
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 2));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] last = { CausewayPrimitive.Result.GATE_FAILED };
        helper.startSequence()
            .thenExecuteFor(320, () -> {
                if (last[0] == CausewayPrimitive.Result.CROSSED) return;
                last[0] = CausewayPrimitive.tryCauseway(zombie, destAbs, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(last[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED via the lane-end reroute; got " + last[0]);
                // The cells along the angled chord stay lava: nothing was built there.
                helper.assertBlockPresent(Blocks.LAVA, new BlockPos(4, 1, 8));
                helper.assertBlockPresent(Blocks.LAVA, new BlockPos(4, 1, 7));
                helper.assertBlockPresent(Blocks.LAVA, new BlockPos(5, 1, 6));
                helper.assertBlockPresent(Blocks.LAVA, new BlockPos(6, 1, 5));
                helper.assertBlockPresent(Blocks.LAVA, new BlockPos(7, 1, 5));
                // The existing deck is walked, never dug or re-railed.
                for (int x = 3; x <= 7; x++) {
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 3));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 2));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, 4));
                    helper.assertBlockPresent(Blocks.COBBLESTONE, new BlockPos(x, 2, 1));
                }
                helper.assertTrue(zombie.isAlive() && !zombie.isOnFire(),
                        "mob must cross the rerouted lane dry and unburnt");
                // Delivery here means reaching the X of the trench's last column, x=7.
                helper.assertTrue(zombie.getX() >= helper.absolutePos(new BlockPos(7, 0, 0)).getX(),
                        "mob must be delivered to the far side of the lane");
            })
            .thenSucceed();
    }

    /**
     * Same reroute over a staircase deck: phase 1 builds a diagonal deck across a lava pond;
     * phase 2 sends a fresh mob across at an angle, which must reuse that deck without placing
     * any new deck cells and arrive dry and unburnt on the far side.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 900, batch = "causewayRerouteStair")
    public static void angledChordOverStaircaseLaneReroutes(final GameTestHelper helper) {
        // A square lava pond (x,z 2..8) surrounded by stone.
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                final boolean pond = x >= 2 && x <= 8 && z >= 2 && z <= 8;
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), pond ? Blocks.LAVA : Blocks.STONE);
            }
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 1));
        sunProof(zombie);
        final BlockPos destA = helper.absolutePos(new BlockPos(9, 2, 9));
        // destB differs from destA, so phase 2 follows a new chord from (1,7) that crosses the
        // pond at an angle to the phase-1 diagonal.
        final BlockPos destB = helper.absolutePos(new BlockPos(9, 2, 4));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        final CausewayPrimitive.Result[] resultA = { CausewayPrimitive.Result.GATE_FAILED };
        final CausewayPrimitive.Result[] resultB = { CausewayPrimitive.Result.GATE_FAILED };
        // This stays -1 until phase 2 starts, then holds the pond's deck count right after phase
        // 1.
        final int[] baseline = { -1 };
        final Zombie[] mobB = { null };
        // The phases take 420 + 1 + 60 + 300 + 1 ticks, about 782, inside the 900-tick timeout.
        helper.startSequence()
            // Phase 1: one full diagonal crossing builds the staircase deck.
            .thenExecuteFor(420, () -> {
                if (resultA[0] == CausewayPrimitive.Result.CROSSED) return;
                resultA[0] = CausewayPrimitive.tryCauseway(zombie, destA, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(resultA[0] == CausewayPrimitive.Result.CROSSED,
                        "phase 1 precondition: the diagonal lava lane must build; got " + resultA[0]);
            })
            .thenExecuteAfter(60, () -> {
                zombie.discard();
                // Deck cells in the pond before the second crossing.
                baseline[0] = countPondDeckCobble(helper);
                // Phase 2: a fresh mob crosses at an angle to a different destination.
                final Zombie fresh = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 7));
                // No fire resistance here: fresh has to reach the far side on the existing deck and
                // stay off the lava.
                sunProof(fresh);
                mobB[0] = fresh;
            })
            .thenExecuteFor(300, () -> {
                // mobB is set by the preceding step, so the null check only matters if that step
                // has not run.
                if (mobB[0] == null || resultB[0] == CausewayPrimitive.Result.CROSSED) return;
                resultB[0] = CausewayPrimitive.tryCauseway(mobB[0], destB, cap, ALLOW_ALL);
            })
            .thenExecute(() -> {
                helper.assertTrue(resultB[0] == CausewayPrimitive.Result.CROSSED,
                        "expected CROSSED via the staircase reroute; got " + resultB[0]);
                // The angled crossing must not add deck cells to the pond.
                helper.assertTrue(countPondDeckCobble(helper) == baseline[0],
                        "the angled re-approach must not mint new deck cells (baseline "
                                + baseline[0] + ", now " + countPondDeckCobble(helper) + ")");
                helper.assertTrue(mobB[0].isAlive() && !mobB[0].isOnFire(),
                        "mob must cross the staircase reroute dry and unburnt");
                helper.assertTrue(mobB[0].getX() >= helper.absolutePos(new BlockPos(7, 0, 0)).getX(),
                        "mob must be delivered to the far side");
            })
            .thenSucceed();
    }

    /** Counts cobblestone deck cells at y=1 over the pond (x,z 2..8). */
    private static int countPondDeckCobble(final GameTestHelper helper) {
        int n = 0;
        // x,z 2..8 is the whole pond, 49 cells. Stone outside it is never counted.
        for (int x = 2; x <= 8; x++) for (int z = 2; z <= 8; z++) {
            if (helper.getBlockState(new BlockPos(x, 1, z)).is(Blocks.COBBLESTONE)) n++;
        }
        return n;
    }

    /**
     * With an explicit maximum span of 3, a 5-wide water run is declined
     * {@code UNREACHABLE} and nothing is built.
     */
    @GameTest(template = "empty_11x10x11", timeoutTicks = 60, batch = "causewayDecline4")
    public static void spanOverExplicitBoundDeclinesUnreachable(final GameTestHelper helper) {
        CausewayPrimitive.clearTrackersForTesting();
        for (int x = 0; x <= 10; x++) {
            for (int z = 0; z <= 10; z++) {
                final boolean trench = x >= 3 && x <= 7;  // run width 5
                helper.setBlock(new BlockPos(x, 0, z), Blocks.STONE);
                helper.setBlock(new BlockPos(x, 1, z), trench ? Blocks.WATER : Blocks.STONE);
            }
        }
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, new BlockPos(1, 2, 5));
        sunProof(zombie);
        final BlockPos destAbs = helper.absolutePos(new BlockPos(9, 2, 5));
        final int cap = helper.absolutePos(new BlockPos(1, 6, 1)).getY();
        helper.startSequence()
            .thenExecute(() -> {
                // The fifth argument is the maximum span, 3. The run is 5 cells (x 3..7), so the
                // call must decline before anything is placed.
                final CausewayPrimitive.Result r = CausewayPrimitive.tryCauseway(
                        zombie, destAbs, cap, ALLOW_ALL, 3);
                helper.assertTrue(r == CausewayPrimitive.Result.UNREACHABLE,
                        "expected UNREACHABLE (run 5 > maxSpan 3); got " + r);
                // This checks the whole run, not just the cells past the span of 3.
                for (int x = 3; x <= 7; x++) {
                    helper.assertBlockNotPresent(Blocks.COBBLESTONE, new BlockPos(x, 1, 5));
                }
            })
            .thenSucceed();
    }
}
