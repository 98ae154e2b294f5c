// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.entity;

/** An entity with health. */
public interface LivingEntity extends Entity {
    int getNoDamageTicks();
    void setNoDamageTicks(int ticks);
}
