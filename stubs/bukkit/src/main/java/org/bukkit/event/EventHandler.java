// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.event;

import java.lang.annotation.*;

/** Marks a listener method that handles one event type. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;
    boolean ignoreCancelled() default false;
}
