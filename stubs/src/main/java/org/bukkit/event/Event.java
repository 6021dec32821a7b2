// Stand-in for the Paper/Minecraft host (not the real server): something that happened, handed to the listeners of its type.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** Whether an action goes ahead: forced off, or left to the server. */
    public enum Result {
        /**
         * Bukkit's Result also has ALLOW.
         */
        DENY, DEFAULT
    }
}
