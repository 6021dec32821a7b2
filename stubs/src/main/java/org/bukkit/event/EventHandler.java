// Stand-in for the Paper/Minecraft host (not the real server): marks a listener method that receives the event type of its one parameter.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** Skip the handler when an earlier one cancelled the event. */
    boolean ignoreCancelled() default false;
}
