/*
 * Stand-in for NeoForge's ConfigurationScreen, the default config screen of a mod: a first page
 * with one button per config file of the mod, then a page per file listing its values by section
 * (scrolled with the wheel): a button toggles a boolean, a text box edits a number. Leaving a page
 * (Done or Escape) keeps the typed values that are valid and in range and, when something changed,
 * saves the file, which posts ModConfigEvent.Reloading.
 */
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Unlike NeoForge's screen, this stub lists sections as headers on one scrolled page instead of as
 * buttons that open their own pages, and it offers no undo or reset buttons and no comment
 * tooltips.
 */
public class ConfigurationScreen extends Screen {

    private static final int ROW = 24;

    private record Label(String text, int y, int color) {
    }

    private final ModContainer container;
    private final Screen parent;
    private final ModConfig config;
    private final Map<EditBox, ModConfigSpec.ConfigValue<?>> boxes = new LinkedHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private boolean changed;
    private int scroll;
    private int maxScroll;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        this(container, parent, null);
    }

    private ConfigurationScreen(ModContainer container, Screen parent, ModConfig config) {
        super(Component.literal(container.getModId() + " configuration"
                + (config == null ? "" : ": " + config.getFullPath().getFileName())));
        this.container = container;
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void init() {
        boxes.clear();
        labels.clear();
        int x = width / 2;
        if (config == null) {
            int y = 40;
            for (ModConfig c : container.getConfigs()) {
                addRenderableWidget(Button.builder(Component.literal(c.getType() + ": " + c.getFullPath().getFileName()),
                        b -> minecraft.setScreen(new ConfigurationScreen(container, this, c))).bounds(x - 100, y, 200, 20).build());
                y += ROW;
            }
        } else {
            int y = 32 - scroll;
            String section = null;
            for (ModConfigSpec.ConfigValue<?> v : config.getSpec().getValues()) {
                List<String> path = v.getPath();
                String s = String.join(".", path.subList(0, path.size() - 1));
                if (!s.equals(section)) {
                    section = s;
                    if (shown(y)) labels.add(new Label("[" + s + "]", y + 6, 0xFFFF55));
                    y += ROW;
                }
                if (shown(y)) row(v, x, y);
                y += ROW;
            }
            maxScroll = Math.max(0, y + scroll - (height - 32));
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(x - 100, height - 26, 200, 20).build());
    }

    private boolean shown(int y) {
        return y >= 28 && y + 20 <= height - 30;
    }

    private void row(ModConfigSpec.ConfigValue<?> v, int x, int y) {
        String key = v.getTranslation();
        String name = key != null && I18n.exists(key) ? I18n.get(key) : v.getPath().get(v.getPath().size() - 1);
        labels.add(new Label(name, y + 6, 0xFFFFFF));
        if (v instanceof ModConfigSpec.BooleanValue b) {
            addRenderableWidget(Button.builder(Component.literal(String.valueOf(b.get())), button -> {
                keepTyped();
                b.set(!b.get());
                changed = true;
                init(minecraft, width, height);
            }).bounds(x + 10, y, 140, 20).build());
        } else {
            EditBox box = new EditBox(font, x + 10, y, 140, 20, Component.literal(name));
            box.setValue(String.valueOf(v.get()));
            boxes.put(addRenderableWidget(box), v);
        }
    }

    /** Sets each value whose box holds valid text that differs from it. */
    private void keepTyped() {
        boxes.forEach((box, v) -> changed |= keep(v, box.getValue()));
    }

    private static <T> boolean keep(ModConfigSpec.ConfigValue<T> v, String text) {
        T parsed = v.parse(text);
        if (parsed == null || parsed.equals(v.get())) return false;
        v.set(parsed);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (config == null) return false;
        keepTyped();
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(scrollY) * ROW));
        init(minecraft, width, height);
        return true;
    }

    @Override
    public void onClose() {
        if (config != null) {
            keepTyped();
            if (changed) config.save();
        }
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        for (Label l : labels) graphics.drawString(font, l.text(), width / 2 - 150, l.y(), l.color());
    }
}
