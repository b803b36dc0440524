// Stand-in of NeoForge's net.neoforged.neoforge.registries.DeferredRegister: entries declared up
// front and created when the registry event reaches the mod bus it was registered on.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    protected final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Blocks createBlocks(String modid) {
        return new Blocks(modid);
    }

    @SuppressWarnings("unchecked")
    protected <I extends T, H extends DeferredHolder<T, I>> H add(H holder, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        entries.put(holder, supplier);
        return holder;
    }

    /**
     * A second call is not refused here, unlike the game, which throws when a register is added to
     * a second bus.
     */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addEntries(RegisterEvent event) {
        registered = true;
        entries.forEach((holder, supplier) -> {
            T value = supplier.get();
            onRegister(holder.getId(), value);
            ((DeferredHolder) holder).bind(value);
        });
    }

    protected void onRegister(String id, T value) {
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(namespace);
        }

        /**
         * A repeated name is not rejected here, as it is in the game.
         */
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> factory) {
            return add(new DeferredBlock<B>(namespace + ":" + name), factory);
        }

        @Override
        protected void onRegister(String id, Block value) {
            net.minecraft.world.level.block.Blocks.register(id, value);
        }
    }
}
