// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

/** Slots holding items. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void clear();
    InventoryHolder getHolder();
    List<HumanEntity> getViewers();
}
