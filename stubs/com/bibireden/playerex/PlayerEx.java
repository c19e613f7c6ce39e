/* Stand-in for PlayerEx's registrations: its six attributes. The host calls register(modBus) with
 * the other mods' registrations. */
package com.bibireden.playerex;

import com.bibireden.playerex.api.attribute.PlayerEXAttributes;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Queues six playerex attributes, each with value 0 and key "attribute.name.playerex.<path>",
 * until register(modBus).
 */
public final class PlayerEx {
    public static final String MODID = "playerex";

    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, MODID);

    static {
        for (var id : new net.minecraft.resources.ResourceLocation[] {PlayerEXAttributes.CONSTITUTION_ID,
                PlayerEXAttributes.STRENGTH_ID, PlayerEXAttributes.DEXTERITY_ID, PlayerEXAttributes.INTELLIGENCE_ID,
                PlayerEXAttributes.LUCKINESS_ID, PlayerEXAttributes.FOCUS_ID}) {
            ATTRIBUTES.register(id.getPath(), () -> new Attribute("attribute.name." + MODID + "." + id.getPath(), 0));
        }
    }

    private PlayerEx() {}

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
    }
}
