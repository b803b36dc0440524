// Stand-in of the game's net.minecraft.resources.ResourceKey: a named key.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final String location;

    private ResourceKey(String location) {
        this.location = location;
    }

    public static <T> ResourceKey<T> create(String location) {
        return new ResourceKey<>(location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + location + "]";
    }
}
