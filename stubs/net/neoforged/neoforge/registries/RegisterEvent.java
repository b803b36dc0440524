// Stand-in of NeoForge's net.neoforged.neoforge.registries.RegisterEvent, posted on each mod bus
// when registries fill.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
