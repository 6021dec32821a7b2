// Stand-in for the Paper/Minecraft host (not the real server): something that happened, handed to the listeners of its type.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether an action goes ahead: forced off, left to the server, or forced on. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
