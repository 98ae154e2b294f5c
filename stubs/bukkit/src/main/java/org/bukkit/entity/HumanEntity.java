// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.entity;

import org.bukkit.inventory.*;

/** A human: can open inventories. */
public interface HumanEntity extends LivingEntity {
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
}
