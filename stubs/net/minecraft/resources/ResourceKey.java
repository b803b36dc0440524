// Stand-in of the game's net.minecraft.resources.ResourceKey: a named key.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private ResourceKey() {
    }

    public static <T> ResourceKey<T> create(String location) {
        return new ResourceKey<>();
    }
}
