/* Stand-in for Simple Voice Chat's event base: some events may be cancelled by a listener. */
package de.maxhenkel.voicechat.api.events;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancellable() {
        return false;
    }

    public void cancel() {
        if (isCancellable()) cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
