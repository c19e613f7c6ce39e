/* Stand-in for Pufferfish's Skills' client screen data: the categories the player has. */
package net.puffish.skillsmod.client.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class ClientSkillScreenData {
    private final Map<ResourceLocation, ClientCategoryData> categories = new LinkedHashMap<>();

    public void putCategory(ClientCategoryData data) {
        categories.put(data.getConfig().id(), data);
    }

    public ClientCategoryData getCategory(ResourceLocation id) {
        return categories.get(id);
    }

    public Stream<ClientCategoryData> streamCategories() {
        return categories.values().stream();
    }
}
