/* Stand-in for Minecraft's DyeColor: the sixteen dyes, each with a name and an ARGB colour. */
package net.minecraft.world.item;

/**
 * No ids, map colours or text colours here; Minecraft's DyeColor has them.
 */
public enum DyeColor {
    WHITE("white", 0xF5F5F5),
    ORANGE("orange", 0xF28A1E),
    MAGENTA("magenta", 0xC44FBD),
    LIGHT_BLUE("light_blue", 0x40B4DC),
    YELLOW("yellow", 0xF8D030),
    LIME("lime", 0x7CC620),
    PINK("pink", 0xF08CAE),
    GRAY("gray", 0x4A4F52),
    LIGHT_GRAY("light_gray", 0x9A9A94),
    CYAN("cyan", 0x16989A),
    PURPLE("purple", 0x8232B4),
    BLUE("blue", 0x3A44A8),
    BROWN("brown", 0x825430),
    GREEN("green", 0x5A7A18),
    RED("red", 0xB42E26),
    BLACK("black", 0x1C1C20);

    private final String name;
    private final int rgb;

    DyeColor(String name, int rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    public String getName() {
        return name;
    }

    /** Opaque ARGB. */
    public int getTextureDiffuseColor() {
        return 0xFF000000 | rgb;
    }
}
