/*
 * Stand-in for FML's ModContainer: one loaded mod, with the id and version the host read from
 * META-INF/neoforge.mods.toml, its mod event bus (null for the optional mods' stand-ins), the
 * configs it registered and its extension points (such as the config screen factory).
 */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final String modId;
    private final Info info;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, String version, IEventBus eventBus) {
        this.modId = modId;
        this.info = new Info(version);
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public Info getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T> void registerExtensionPoint(Class<T> type, T extension) {
        extensions.put(type, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> type) {
        return Optional.ofNullable(type.cast(extensions.get(type)));
    }

    /** What the mod file says about the mod. */
    public record Info(String version) {
        public String getVersion() {
            return version;
        }
    }
}
