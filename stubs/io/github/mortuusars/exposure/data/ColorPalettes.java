/* Stand-in for the Exposure mod's palettes: the default one is a 6x6x6 RGB cube plus 40 greys
 * (256 colours). */
package io.github.mortuusars.exposure.data;

import io.github.mortuusars.exposure.util.color.Color;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ColorPalettes {
    public static final ResourceKey<Registry<ColorPalette>> REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("exposure", "color_palette"));
    public static final ResourceKey<ColorPalette> DEFAULT =
            ResourceKey.create(REGISTRY, ResourceLocation.fromNamespaceAndPath("exposure", "default"));

    private static final Holder<ColorPalette> DEFAULT_HOLDER = new Holder.Reference<>(DEFAULT, makeDefault());

    private ColorPalettes() {}

    /**
     * Ignores registries and always returns the holder built here, whereas the Exposure mod looks
     * the default palette up in the registries it is given.
     */
    public static Holder<ColorPalette> getDefault(RegistryAccess registries) {
        return DEFAULT_HOLDER;
    }

    private static ColorPalette makeDefault() {
        List<Color> colors = new ArrayList<>();
        for (int r = 0; r < 6; r++)
            for (int g = 0; g < 6; g++)
                for (int b = 0; b < 6; b++) colors.add(new Color(r * 51, g * 51, b * 51));
        for (int i = 1; i <= 40; i++) {
            int v = i * 255 / 41;
            colors.add(new Color(v, v, v));
        }
        return new ColorPalette(colors);
    }
}
