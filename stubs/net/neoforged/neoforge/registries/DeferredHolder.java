// Stand-in of NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a registry entry that
// resolves once its register has run.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final String id;
    private T value;

    protected DeferredHolder(String id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }

    public String getId() {
        return id;
    }
}
