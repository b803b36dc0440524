// Stand-in of the game's net.minecraft.tags.TagKey: a named tag.
package net.minecraft.tags;

public record TagKey<T>(String location) {
}
