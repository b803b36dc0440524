// Stand-in of FML's mod loading, the game's part of a mod's start: it checks the @Mod id against
// META-INF/neoforge.mods.toml, builds the mod's event bus, constructs the entry class with it, then
// posts the registry event on that bus so deferred registers fill.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private ModLoader() {
    }

    /** Loads one mod as the game does and returns its mod bus. */
    public static IEventBus load(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        String toml;
        try (InputStream in = modClass.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml")) {
            if (in == null) throw new IllegalStateException("META-INF/neoforge.mods.toml is missing");
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!toml.matches("(?s).*modId\\s*=\\s*\"" + mod.value() + "\".*")) {
            throw new IllegalStateException("mod id " + mod.value() + " is not declared in neoforge.mods.toml");
        }
        IEventBus modBus = BusBuilder.builder().build();
        try {
            modClass.getConstructor(IEventBus.class).newInstance(modBus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not construct " + modClass, e);
        }
        modBus.post(new RegisterEvent());
        return modBus;
    }
}
