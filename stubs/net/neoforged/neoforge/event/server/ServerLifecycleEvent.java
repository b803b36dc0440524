// Stand-in of NeoForge's net.neoforged.neoforge.event.server.ServerLifecycleEvent.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public abstract class ServerLifecycleEvent extends Event {
    /**
     * The server is dropped, while the game's keeps it.
     */
    protected ServerLifecycleEvent(MinecraftServer server) {
    }
}
