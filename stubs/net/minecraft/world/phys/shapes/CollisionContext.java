// Stand-in of the game's net.minecraft.world.phys.shapes.CollisionContext: who asks for a shape.
// The stand-in only asks without an entity.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
