/*
 * Stand-in for Minecraft's DataComponents: the vanilla component types the mod uses, registered
 * under minecraft ids. The dyed colour is saved and synced; custom data is synced as NBT.
 */
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color", DataComponentType.<DyedItemColor>builder()
            .persistent(RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.fieldOf("rgb").forGetter(DyedItemColor::rgb),
                    Codec.BOOL.optionalFieldOf("show_in_tooltip", true).forGetter(DyedItemColor::showInTooltip)
            ).apply(i, DyedItemColor::new)))
            .networkSynchronized(StreamCodec.composite(
                    ByteBufCodecs.INT, DyedItemColor::rgb,
                    ByteBufCodecs.BOOL, DyedItemColor::showInTooltip,
                    DyedItemColor::new)));

    /**
     * No save codec is set for custom data in this stub, so codec() gives null and it counts as
     * transient, whereas Minecraft saves custom data with the item.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder()
            .networkSynchronized(StreamCodec.of((buf, data) -> buf.writeNbt(data.copyTag()), buf -> CustomData.of(buf.readNbt()))));

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }
}
