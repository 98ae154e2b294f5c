// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.util.*;
import org.bukkit.inventory.meta.ItemMeta;

/** Display name and lore, copied in and out of an ItemStack. */
public class StubItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    /** A copy of the given meta (empty when null). */
    public StubItemMeta(ItemMeta from) {
        if (from != null) {
            displayName = from.hasDisplayName() ? from.getDisplayName() : null;
            lore = from.hasLore() ? from.getLore() : null;
        }
    }

    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
}
