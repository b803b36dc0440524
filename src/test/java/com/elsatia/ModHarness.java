package com.elsatia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModLoader;

/**
 * The game's part in the tests: loads Freedom once per test JVM as the game loads it, starts
 * stand-in servers, spawns zombies, builds scenes and captures the mod's log lines.
 */
public final class ModHarness {
    private static boolean loaded;

    private ModHarness() {
    }

    /** Loads the mod once: mod bus, Freedom's constructor, block registration. */
    public static synchronized void loadMod() {
        if (!loaded) {
            ModLoader.load(Freedom.class);
            loaded = true;
        }
    }

    /** A fresh server with the mod loaded. */
    public static MinecraftServer startServer() {
        loadMod();
        return new MinecraftServer();
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** A zombie standing at the bottom centre of the cell. */
    public static Zombie zombieAt(ServerLevel level, BlockPos feet) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        level.addFreshEntity(zombie);
        return zombie;
    }

    /** Fills the box between two corners, both included. */
    public static void fill(ServerLevel level, BlockPos from, BlockPos to, Block block) {
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
                }
            }
        }
    }

    /** Runs the action and returns the log lines it printed. */
    public static List<String> logOf(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        List<String> lines = new ArrayList<>(List.of(buffer.toString(StandardCharsets.UTF_8).split("\\R")));
        lines.removeIf(String::isEmpty);
        lines.forEach(original::println);
        return lines;
    }
}
