// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.inventory;

/** Owner of an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
