// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import stubhost.StubItemMeta;

/** A stack of items of one type, with its meta. */
public class ItemStack {
    private Material type;
    private ItemMeta meta;

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }

    /** A copy of the meta; null only for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StubItemMeta(null) : new StubItemMeta(meta);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : new StubItemMeta(itemMeta);
        return true;
    }

    public boolean hasItemMeta() { return meta != null && (meta.hasDisplayName() || meta.hasLore()); }
}
