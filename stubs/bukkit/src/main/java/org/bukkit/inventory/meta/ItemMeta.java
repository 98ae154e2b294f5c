// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.inventory.meta;

import java.util.List;

/** Display name and lore of an item. */
public interface ItemMeta {
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasDisplayName();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasLore();
}
