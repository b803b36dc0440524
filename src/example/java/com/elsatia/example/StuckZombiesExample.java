package com.elsatia.example;

import com.elsatia.Freedom;
import com.elsatia.api.EscapeContext;
import com.elsatia.api.RescueRegistry;
import com.elsatia.api.StuckDetector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModLoader;

/**
 * Starts Freedom as the game does, then plays a calling mod: four stuck zombies (buried in stone,
 * in a one-wide pit, in lava, in water) are checked each tick with StuckDetector and handed to
 * RescueRegistry.tryAll once stuck. Prints where each zombie ended and which blocks changed. The
 * stand-in has no physics, so a zombie handed a climb scaffold or an upward push stays where it
 * stood; in the game it would climb or swim out.
 */
public final class StuckZombiesExample {

    public static void main(String[] args) {
        ModLoader.load(Freedom.class);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();

        Map<String, Zombie> zombies = new LinkedHashMap<>();
        // Buried: stone all round and over the head.
        box(level, -1, 63, -1, 1, 67, 1, Blocks.STONE);
        level.setBlockAndUpdate(new BlockPos(0, 64, 0), Blocks.AIR.defaultBlockState());
        zombies.put("buried in stone", spawn(level, new BlockPos(0, 64, 0)));
        // One-wide pit, two deep, open to the sky.
        box(level, 9, 63, -1, 11, 65, 1, Blocks.STONE);
        box(level, 10, 64, 0, 10, 66, 0, Blocks.AIR);
        zombies.put("in a one-wide pit", spawn(level, new BlockPos(10, 64, 0)));
        // One-wide lava column inside stone, open above.
        box(level, 19, 63, -1, 21, 66, 1, Blocks.STONE);
        box(level, 20, 64, 0, 20, 64, 0, Blocks.LAVA);
        box(level, 20, 65, 0, 20, 66, 0, Blocks.AIR);
        zombies.put("in lava", spawn(level, new BlockPos(20, 64, 0)));
        // Standing in a water pool.
        box(level, 29, 63, -1, 31, 63, 1, Blocks.STONE);
        box(level, 29, 64, -1, 31, 64, 1, Blocks.WATER);
        zombies.put("in water", spawn(level, new BlockPos(30, 64, 0)));

        Map<BlockPos, BlockState> before = snapshot(level);
        Map<String, BlockPos> start = new HashMap<>();
        zombies.forEach((name, z) -> start.put(name, z.blockPosition()));

        for (int tick = 0; tick < 200; tick++) {
            server.tickServer();
            for (Zombie zombie : zombies.values()) {
                if (StuckDetector.isStuck(zombie)) {
                    RescueRegistry.tryAll(zombie, EscapeContext.freeform(StuckDetector.DEFAULT_WINDOW_TICKS));
                }
            }
        }
        server.stopServer();

        System.out.println("== where each zombie ended ==");
        zombies.forEach((name, z) -> System.out.printf("%-18s from %s to %s, upward velocity %.2f%n",
                name, start.get(name), z.blockPosition(), z.getDeltaMovement().y));
        System.out.println("== blocks changed ==");
        Map<BlockPos, BlockState> after = snapshot(level);
        for (BlockPos pos : before.keySet()) {
            if (before.get(pos) != after.get(pos)) {
                System.out.println(pos + ": " + before.get(pos).getBlock().getDescriptionId()
                        + " -> " + after.get(pos).getBlock().getDescriptionId());
            }
        }
    }

    private static Zombie spawn(ServerLevel level, BlockPos feet) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.moveTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
        level.addFreshEntity(zombie);
        return zombie;
    }

    private static void box(ServerLevel level, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = x1; x <= x2; x++)
            for (int y = y1; y <= y2; y++)
                for (int z = z1; z <= z2; z++)
                    level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
    }

    private static Map<BlockPos, BlockState> snapshot(ServerLevel level) {
        Map<BlockPos, BlockState> cells = new LinkedHashMap<>();
        for (int x = -1; x <= 31; x++)
            for (int y = 63; y <= 70; y++)
                for (int z = -1; z <= 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    cells.put(pos, level.getBlockState(pos));
                }
        return cells;
    }
}
