/* Stand-in for Minecraft's StateDefinition: the properties a block declares for its states. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private StateDefinition() {}

    /** Collects the properties a block adds in createBlockStateDefinition. */
    public static class Builder<O, S> {
        final List<Property<?>> properties = new ArrayList<>();

        public Builder<O, S> add(Property<?>... props) {
            properties.addAll(List.of(props));
            return this;
        }

        public List<Property<?>> getProperties() {
            return properties;
        }
    }
}
