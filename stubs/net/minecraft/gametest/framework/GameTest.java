// Stand-in of the game's net.minecraft.gametest.framework.GameTest: marks an in-game test. The
// game's GameTest server, which runs them, is not part of the stand-in.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";

    int timeoutTicks() default 100;

    String batch() default "defaultBatch";
}
