// Stand-in of the game's net.minecraft.world.entity.EntityType: a kind of entity with its size
// and eye height.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Zombie> ZOMBIE =
            new EntityType<>("zombie", Zombie::new, 0.6F, 1.95F, 1.74F);
    public static final EntityType<ItemEntity> ITEM =
            new EntityType<>("item", ItemEntity::new, 0.25F, 0.25F, 0.2125F);

    private final String id;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;

    private EntityType(String id, BiFunction<EntityType<T>, Level, T> factory, float width, float height, float eyeHeight) {
        this.id = id;
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    /**
     * Always builds through the factory. The game's create returns null when the type is not
     * enabled by the level's feature flags.
     */
    public T create(Level level) {
        return factory.apply(this, level);
    }

    public String getDescriptionId() {
        return "entity.minecraft." + id;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }
}
