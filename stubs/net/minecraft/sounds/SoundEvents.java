/* Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays, registered in the sound event registry. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers each listed sound under the default namespace, with a variable range, when the class
 * loads; it holds only these few sounds, unlike Minecraft's class, which registers every vanilla
 * sound.
 */
public final class SoundEvents {
    private SoundEvents() {}

    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASEDRUM = holder("block.note_block.basedrum");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BELL = holder("block.note_block.bell");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = holder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_FLUTE = holder("block.note_block.flute");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HARP = holder("block.note_block.harp");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = holder("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_XYLOPHONE = holder("block.note_block.xylophone");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = event("block.amethyst_block.chime");
    public static final SoundEvent BELL_BLOCK = event("block.bell.use");
    public static final SoundEvent COPPER_BULB_TURN_ON = event("block.copper_bulb.turn_on");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = event("ui.cartography_table.take_result");

    private static SoundEvent event(String path) {
        return holder(path).value();
    }

    private static Holder.Reference<SoundEvent> holder(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.SOUND_EVENT.add(id, SoundEvent.createVariableRangeEvent(id));
    }
}
