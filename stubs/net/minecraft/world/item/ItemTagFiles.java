/*
 * Part of the ItemStack stand-in: item tags as data packs give them, read from the class path
 * at data/<namespace>/tags/item/<path>.json ({"values": ["ns:item", "#ns:other_tag", ...]}),
 * once per tag. A tag without a file is empty. A stand-in mod's own tags (in the real mod, files
 * of its jar; the build copies no resources from stubs/) are given in code through define.
 */
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class ItemTagFiles {
    private static final Map<ResourceLocation, Set<ResourceLocation>> TAGS = new HashMap<>();

    private ItemTagFiles() {}

    /** A tag a stand-in mod ships, with its items. */
    public static synchronized void define(ResourceLocation tag, ResourceLocation... items) {
        TAGS.put(tag, Set.of(items));
    }

    static boolean contains(TagKey<Item> tag, ResourceLocation item) {
        return members(tag.location(), new HashSet<>()).contains(item);
    }

    private static synchronized Set<ResourceLocation> members(ResourceLocation tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> known = TAGS.get(tag);
        if (known != null) return known;
        Set<ResourceLocation> set = new HashSet<>();
        if (!visiting.add(tag)) return set;
        String path = "data/" + tag.getNamespace() + "/tags/item/" + tag.getPath() + ".json";
        try (InputStream in = ItemTagFiles.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("values")) {
                    String v = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                    if (v.startsWith("#")) set.addAll(members(ResourceLocation.parse(v.substring(1)), visiting));
                    else set.add(ResourceLocation.parse(v));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        TAGS.put(tag, set);
        return set;
    }
}
