/* Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does. */
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /**
     * There is no getAction here, unlike Minecraft's ClickEvent, which exposes the action as well.
     */
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent c && c.action == action && c.value.equals(value);
    }

    @Override
    public int hashCode() {
        return action.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return "ClickEvent{" + action + ", " + value + "}";
    }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD
    }
}
