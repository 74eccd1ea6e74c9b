// Stand-in for the Paper server API, which no registry here serves: an event that a listener may cancel.
package org.bukkit.event;

public abstract class Cancellable {

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
