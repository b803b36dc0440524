/*
 * Tests the liquid escape steps around a zombie at O = (0,64,0). Water-swim-up and lava-pillar run
 * through RescueRegistry.tryAll or are looked up by name with registered.
 * SourcePlugPrimitive.tryPlug is called on single cells, and SealAdjacentLiquidPrimitive.tryStep
 * is called around a zombie. Each test instance gets its level from ModHarness.startServer(), and
 * has matches captured log lines by substring. The assertions cover the cells that changed, the
 * cells that had to stay as they were, and the action log line.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.ModHarness;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.EscapePrimitive;
import com.elsatia.api.RescueRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class LiquidStepsJobTest {
    private static final BlockPos O = new BlockPos(0, 64, 0);

    private final MinecraftServer server = ModHarness.startServer();
    private final ServerLevel level = server.overworld();

    /** A zombie at the bottom of a one-wide column of the liquid, three tall, inside stone. */
    private Zombie inColumn(Block liquid) {
        // The stone box spans heights 63 to 66 around O; the liquid then overwrites the centre
        // column from 64 to 66.
        ModHarness.fill(level, O.offset(-1, -1, -1), O.offset(1, 2, 1), Blocks.STONE);
        ModHarness.fill(level, O, O.above(2), liquid);
        return ModHarness.zombieAt(level, O);
    }

    private static EscapePrimitive registered(String name) {
        // orElseThrow fails the test if no registered primitive has the name.
        return RescueRegistry.all().stream().filter(p -> p.name().equals(name)).findFirst().orElseThrow();
    }

    private static BlockState water(int liquidLevel) {
        // Level 0 is a source block; higher levels are flowing or falling liquid.
        return Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, liquidLevel);
    }

    private static boolean has(List<String> log, String text) {
        return log.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void waterSwimUpRaisesAZombieWithWaterAtItsFeet() {
        Zombie zombie = inColumn(Blocks.WATER);
        EscapeContext ctx = EscapeContext.freeform(0);
        // The mob is sinking, so the swim-up has to replace the downward speed.
        zombie.setDeltaMovement(0, -0.3, 0);
        List<String> log = ModHarness.logOf(() -> assertTrue(RescueRegistry.tryAll(zombie, ctx)));
        // The sinking speed of -0.3 becomes an upward speed of 0.15.
        assertEquals(0.15, zombie.getDeltaMovement().y);
        assertTrue(has(log, "[WaterSwimUp ACTION] entity=entity.minecraft.zombie"), log.toString());
        zombie.setDeltaMovement(0, 0.4, 0);
        // When the mob already rises faster than 0.15, a second pass leaves its speed alone.
        RescueRegistry.tryAll(zombie, ctx);
        assertEquals(0.4, zombie.getDeltaMovement().y, "a faster rise is kept");

        // Swum out by the game's physics: on top of the column the feet are dry.
        zombie.moveTo(0.5, O.getY() + 3, 0.5);
        // At height 67 the feet are in air above the top water cell at 66.
        assertFalse(registered("water-swim-up").canApply(zombie, ctx));
    }

    @Test
    void lavaPillarTurnsEachFeetCellToCobblestoneAndLiftsTheZombie() {
        Zombie zombie = inColumn(Blocks.LAVA);
        // The top lava cell is cleared so that the second lift has headroom.
        level.setBlockAndUpdate(O.above(2), Blocks.AIR.defaultBlockState());
        EscapeContext ctx = EscapeContext.freeform(0);
        List<String> log = ModHarness.logOf(() -> {
            // Pass 1 turns O into cobblestone and lifts the mob to O+1; pass 2 does the same one
            // block higher, with a tick between the passes.
            for (int pass = 1; pass <= 2; pass++) {
                assertTrue(RescueRegistry.tryAll(zombie, ctx));
                assertSame(Blocks.COBBLESTONE, level.getBlockState(O.above(pass - 1)).getBlock());
                assertEquals(O.above(pass), zombie.blockPosition());
                ModHarness.tick(server, 1);
            }
        });
        // The first pass's log reports the lifted position (0,65,0) and the cobble at the old feet
        // cell.
        assertTrue(has(log, "[LavaPillar ACTION] entity=entity.minecraft.zombie uuid=" + zombie.getUUID()
                + " pos=(0,65,0) cobble at (0,64,0)"), log.toString());
        // After two passes the feet are at height 66, which is air, so the gate no longer applies.
        assertFalse(registered("lava-pillar").canApply(zombie, ctx), "out of the lava");
    }

    @Test
    void lavaPillarBuildsOnWhenTheCellsBesideItsPillarAreLava() {
        // A 3x3 lava layer at height 64 surrounds the feet, and the block under O is cobblestone.
        ModHarness.fill(level, O.offset(-1, -1, -1), O.offset(1, -1, 1), Blocks.STONE);
        ModHarness.fill(level, O.offset(-1, 0, -1), O.offset(1, 0, 1), Blocks.LAVA);
        level.setBlockAndUpdate(O.below(), Blocks.COBBLESTONE.defaultBlockState());
        Zombie zombie = ModHarness.zombieAt(level, O);
        assertTrue(registered("lava-pillar").tryEscape(zombie, EscapeContext.freeform(0)));
        assertEquals(O.above(), zombie.blockPosition());
    }

    @Test
    void lavaPillarPlacesNothingOnAProtectedFeetCellOrUnderStone() {
        Zombie zombie = inColumn(Blocks.LAVA);
        // Protection covering the feet cell makes the whole registry attempt fail.
        assertFalse(RescueRegistry.tryAll(zombie, EscapeContext.freeform(0, (lvl, pos) -> pos.equals(O))));
        // Asked directly: through tryAll, suffocation-dig would first dig the stone away.
        level.setBlockAndUpdate(O.above(2), Blocks.STONE.defaultBlockState());
        assertFalse(registered("lava-pillar").tryEscape(zombie, EscapeContext.freeform(0)));
        assertSame(Blocks.LAVA, level.getBlockState(O).getBlock());
        assertEquals(O, zombie.blockPosition());
    }

    @Test
    void sourcePlugSealsAWaterOrLavaSource() {
        level.setBlockAndUpdate(O, Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(O.east(), Blocks.LAVA.defaultBlockState());
        List<String> log = ModHarness.logOf(() -> {
            assertEquals(SourcePlugPrimitive.Result.PLUGGED, SourcePlugPrimitive.tryPlug(level, O));
            // The four-argument overload takes the seal state and a protection predicate that
            // refuses nothing.
            assertEquals(SourcePlugPrimitive.Result.PLUGGED, SourcePlugPrimitive.tryPlug(level, O.east(),
                    SourcePlugPrimitive.defaultSealState(), (lvl, pos) -> false));
        });
        assertSame(Blocks.COBBLESTONE, level.getBlockState(O).getBlock());
        assertSame(Blocks.COBBLESTONE, level.getBlockState(O.east()).getBlock());
        assertTrue(has(log, "[SourcePlug ACTION] type=WATER pos=(0,64,0)"), log.toString());
        assertTrue(has(log, "[SourcePlug ACTION] type=LAVA pos=(1,64,0)"), log.toString());
    }

    @Test
    void sourcePlugRefusesAllButAPlainSourceAndWritesNothing() {
        // Each case pairs a cell state with the refusal it must give.
        record Case(BlockState state, SourcePlugPrimitive.Result expected) {}
        // Stone is already solid, flowing water at level 1 and seagrass are not plain sources, and
        // a chest is refused because it carries a block entity.
        for (Case c : List.of(
                new Case(Blocks.STONE.defaultBlockState(), SourcePlugPrimitive.Result.ALREADY_SOLID),
                new Case(water(1), SourcePlugPrimitive.Result.NOT_LIQUID_SOURCE),
                new Case(Blocks.SEAGRASS.defaultBlockState(), SourcePlugPrimitive.Result.NOT_LIQUID_SOURCE),
                new Case(Blocks.CHEST.defaultBlockState(), SourcePlugPrimitive.Result.BLOCK_ENTITY_GUARD))) {
            level.setBlockAndUpdate(O, c.state());
            assertEquals(c.expected(), SourcePlugPrimitive.tryPlug(level, O), c.state().toString());
            // assertSame checks that the exact state object is still in place, so a refusal writes
            // nothing.
            assertSame(c.state(), level.getBlockState(O));
        }
        level.setBlockAndUpdate(O, Blocks.WATER.defaultBlockState());
        assertEquals(SourcePlugPrimitive.Result.PROTECTED, SourcePlugPrimitive.tryPlug(level, O,
                SourcePlugPrimitive.defaultSealState(), (lvl, pos) -> pos.equals(O)));
        assertSame(Blocks.WATER, level.getBlockState(O).getBlock());
        NullPointerException npe = assertThrows(NullPointerException.class,
                () -> SourcePlugPrimitive.tryPlug(level, null));
        // A null position is rejected with an exception whose message names sourcePos.
        assertTrue(npe.getMessage().contains("sourcePos"), npe.getMessage());
    }

    @Test
    void sealAdjacentSealsTheWaterSourcesAroundAZombie() {
        ModHarness.fill(level, O.offset(-1, -1, -1), O.offset(1, -1, 1), Blocks.STONE);
        // Two sources lie in the floor layer beside the feet and one at feet level, one block
        // south.
        List<BlockPos> sources = List.of(O.offset(-1, -1, 0), O.offset(1, -1, 0), O.offset(0, 0, 1));
        sources.forEach(p -> level.setBlockAndUpdate(p, Blocks.WATER.defaultBlockState()));
        Zombie zombie = ModHarness.zombieAt(level, O);
        List<String> log = ModHarness.logOf(() ->
                assertEquals(SealAdjacentLiquidPrimitive.Result.SEALED, SealAdjacentLiquidPrimitive.tryStep(zombie)));
        sources.forEach(p -> assertSame(Blocks.COBBLESTONE, level.getBlockState(p).getBlock(), p.toString()));
        // The log line carries the default cap of 8 and a count for each kind of cell.
        assertTrue(has(log, "[SealAdjacent ACTION] mob=#" + zombie.getId() + " center=(0,64,0) sealedSource=3 "
                + "sealedFlowing=0 protectedFluid=0 / cap=8 result=SEALED"), log.toString());
    }

    @Test
    void sealAdjacentScansLowestLayerFirstThenXThenZAndStopsAtTheCap() {
        Zombie zombie = ModHarness.zombieAt(level, O);
        BlockState seal = SourcePlugPrimitive.defaultSealState();
        // In scan order p, q, r, s: a z-first, x-first or top-first scan would pick another pair.
        BlockPos p = O.offset(-1, -1, 1), q = O.offset(0, -1, -1), r = O.offset(1, -1, 0), s = O.offset(-1, 0, -1);
        List.of(p, q, r, s).forEach(c -> level.setBlockAndUpdate(c, Blocks.WATER.defaultBlockState()));

        List<String> log = ModHarness.logOf(() -> assertEquals(SealAdjacentLiquidPrimitive.Result.CAP_REACHED,
                SealAdjacentLiquidPrimitive.tryStep(zombie, 0, seal)));
        assertTrue(log.isEmpty(), log.toString());
        List.of(p, q, r, s).forEach(c -> assertSame(Blocks.WATER, level.getBlockState(c).getBlock()));

        // A cap of 2 seals the first two cells in scan order, p and q, and still reports
        // CAP_REACHED because r and s remain.
        assertEquals(SealAdjacentLiquidPrimitive.Result.CAP_REACHED, SealAdjacentLiquidPrimitive.tryStep(zombie, 2, seal));
        List.of(p, q).forEach(c -> assertSame(Blocks.COBBLESTONE, level.getBlockState(c).getBlock()));
        List.of(r, s).forEach(c -> assertSame(Blocks.WATER, level.getBlockState(c).getBlock()));

        // Flowing cells are left unless sealFlowing is asked for; a dry scan finds nothing.
        level.setBlockAndUpdate(r, water(3));
        level.setBlockAndUpdate(s, Blocks.AIR.defaultBlockState());
        assertEquals(SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND, SealAdjacentLiquidPrimitive.tryStep(zombie));
        log = ModHarness.logOf(() -> assertEquals(SealAdjacentLiquidPrimitive.Result.SEALED,
                SealAdjacentLiquidPrimitive.tryStep(level, O, zombie, 8, seal, true)));
        assertSame(Blocks.COBBLESTONE, level.getBlockState(r).getBlock());
        assertTrue(has(log, "[SealAdjacent FLOWING-SEAL] pos=(1,63,0) type=WATER level=5"), log.toString());
        // Once r is sealed, nothing liquid is left around the zombie.
        assertEquals(SealAdjacentLiquidPrimitive.Result.NO_LIQUID_FOUND, SealAdjacentLiquidPrimitive.tryStep(zombie));
    }
}
