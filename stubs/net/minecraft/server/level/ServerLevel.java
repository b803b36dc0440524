// Stand-in of the game's net.minecraft.server.level.ServerLevel: a level owned by a server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** One level tick: the clock advances and due block ticks run. */
    public void tick() {
        // Only advances time; the game's ServerLevel.tick takes a BooleanSupplier and also ticks
        // entities, weather and chunks.
        advanceTime();
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities()) {
            if (e.getUUID().equals(uuid)) return e;
        }
        return null;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }
}
