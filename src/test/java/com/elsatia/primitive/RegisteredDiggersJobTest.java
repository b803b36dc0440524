/*
 * Tests three registered primitives, suffocation-dig, ceiling-breaker and passage-navigator,
 * either directly by name or through RescueRegistry.tryAll. Each test builds a small stone scene
 * around a zombie near F = (0,64,0). It then checks which blocks were removed and where the mob
 * ended up or was sent, and for each action it matches the log line.
 */
package com.elsatia.primitive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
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

import org.junit.jupiter.api.Test;

class RegisteredDiggersJobTest {
    private static final BlockPos F = new BlockPos(0, 64, 0);

    private final MinecraftServer server = ModHarness.startServer();
    private final ServerLevel level = server.overworld();

    private static EscapePrimitive registered(String name) {
        return RescueRegistry.all().stream().filter(p -> p.name().equals(name)).findFirst().orElseThrow();
    }

    private Block at(BlockPos pos) {
        return level.getBlockState(pos).getBlock();
    }

    @Test
    void suffocationDigDigsTheHeadCellOrTheCellAboveAndLiftsOneBlock() {
        // Stone fills the head cell at 65 and the cell above it at 66.
        ModHarness.fill(level, F.above(), F.above(2), Blocks.STONE);
        Zombie zombie = ModHarness.zombieAt(level, F);
        EscapeContext ctx = EscapeContext.freeform(0);

        List<String> log = ModHarness.logOf(() -> assertTrue(RescueRegistry.tryAll(zombie, ctx)));
        assertTrue(log.stream().anyMatch(l -> l.contains("[SuffocationDig ACTION]")
                && l.endsWith("dug (0,65,0) lifted to Y=65")), log.toString());
        // Only the head cell is dug; the mob rises one block into it, and the stone at 66 stays.
        assertEquals(F.above(), zombie.blockPosition());
        assertSame(Blocks.AIR, at(F.above()));
        assertSame(Blocks.STONE, at(F.above(2)));

        // With the head cell open, the solid block at feet+2 is dug.
        Zombie under = ModHarness.zombieAt(level, new BlockPos(5, 64, 0));
        // With air at the head cell, the only blocker is at feet+2.
        level.setBlockAndUpdate(new BlockPos(5, 66, 0), Blocks.STONE.defaultBlockState());
        assertTrue(RescueRegistry.tryAll(under, ctx));
        assertSame(Blocks.AIR, at(new BlockPos(5, 66, 0)));
        assertEquals(new BlockPos(5, 65, 0), under.blockPosition());

        // A too-hard or a protected blocker is refused and stays.
        Zombie buried = ModHarness.zombieAt(level, new BlockPos(10, 64, 0));
        level.setBlockAndUpdate(new BlockPos(10, 65, 0), Blocks.OBSIDIAN.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(10, 66, 0), Blocks.STONE.defaultBlockState());
        EscapePrimitive dig = registered("suffocation-dig");
        // The && means tryEscape runs only if canApply lets the obsidian through, so the assertion
        // holds whether the refusal comes from the gate or from the escape.
        assertFalse(dig.canApply(buried, ctx) && dig.tryEscape(buried, ctx));
        level.setBlockAndUpdate(new BlockPos(10, 65, 0), Blocks.STONE.defaultBlockState());
        // Protection covering the head cell refuses the dig even though the block is plain stone.
        assertFalse(dig.tryEscape(buried, EscapeContext.freeform(0, (l, p) -> p.equals(new BlockPos(10, 65, 0)))));
        assertSame(Blocks.STONE, at(new BlockPos(10, 65, 0)));
        assertEquals(new BlockPos(10, 64, 0), buried.blockPosition());
    }

    @Test
    void ceilingBreakerBreaksAThinCeilingButNotAThickOne() {
        // A one-block ceiling at feet+2 leaves the head cell open.
        level.setBlockAndUpdate(F.above(2), Blocks.STONE.defaultBlockState());
        Zombie zombie = ModHarness.zombieAt(level, F);
        EscapeContext ctx = EscapeContext.freeform(0);
        EscapePrimitive breaker = registered("ceiling-breaker");

        List<String> log = ModHarness.logOf(() -> assertTrue(breaker.canApply(zombie, ctx) && breaker.tryEscape(zombie, ctx)));
        assertSame(Blocks.AIR, at(F.above(2)));
        assertTrue(log.stream().anyMatch(l -> l.contains("[CeilingBreaker ACTION]") && l.endsWith("broke (0,66,0)")),
                log.toString());

        // A ceiling two blocks thick, at heights 66 and 67, is refused at the gate.
        ModHarness.fill(level, F.above(2), F.above(3), Blocks.STONE);
        assertFalse(breaker.canApply(zombie, ctx));
    }

    @Test
    void passageNavigatorSendsTheMobToItsPatrolTarget() {
        // A stone floor under the whole 11x11 area gives the navigator ground to path across.
        ModHarness.fill(level, new BlockPos(-5, 63, -5), new BlockPos(5, 63, 5), Blocks.STONE);
        Zombie zombie = ModHarness.zombieAt(level, F);
        BlockPos target = F.offset(3, 0, 0);

        // A patrol context with a target three blocks east sets the mob's navigation target to
        // that block.
        assertTrue(RescueRegistry.tryAll(zombie, EscapeContext.forPatrol(0, EscapeContext.ALLOW_ALL, "Defender", target)));
        assertEquals(target, zombie.getNavigation().getTargetPos());

        Zombie near = ModHarness.zombieAt(level, new BlockPos(-3, 64, -3));
        // A target one block from the mob is too close, so no primitive acts and tryAll logs a
        // no-op.
        List<String> log = ModHarness.logOf(() -> assertFalse(RescueRegistry.tryAll(near,
                EscapeContext.forPatrol(0, EscapeContext.ALLOW_ALL, null, new BlockPos(-2, 64, -3)))));
        assertTrue(log.stream().anyMatch(l -> l.contains("[Freedom NO-OP]") && l.contains("passage-navigator=tooClose=1")),
                log.toString());
    }
}
