package com.elsatia.primitive;

/**
 * Marker class for the protection contract the primitives enforce: before
 * mutating a block, a primitive asks the context's protection query and skips
 * positions reported as protected. Not instantiable.
 */
public final class ProtectionContract {

   private ProtectionContract() {
      // Throws even on reflective access, so no instance can exist.
      throw new AssertionError("ProtectionContract is a documentation anchor only");
   }
}
