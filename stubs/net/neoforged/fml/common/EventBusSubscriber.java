/*
 * Stand-in for FML's @EventBusSubscriber: the host registers the class's static @SubscribeEvent
 * methods on the chosen bus (NeoForge.EVENT_BUS for GAME, the mod bus for MOD); being a client, it
 * registers every such class whatever sides it lists.
 */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {

    String modid() default "";

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}
