/* Stand-in for Create's ValueSettingsFormatter: turns chosen value settings into the text shown. */
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class ValueSettingsFormatter {
    private final Function<ValueSettingsBehaviour.ValueSettings, ? extends Component> format;

    public ValueSettingsFormatter(Function<ValueSettingsBehaviour.ValueSettings, ? extends Component> format) {
        this.format = format;
    }

    public Component format(ValueSettingsBehaviour.ValueSettings settings) {
        return format.apply(settings);
    }
}
