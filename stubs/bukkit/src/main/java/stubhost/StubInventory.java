// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.util.*;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

/** Slots of items, with the title shown by the window that opens it. */
public class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    StubInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    @Override public ItemStack[] getContents() { return items.clone(); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public List<HumanEntity> getViewers() { return viewers; }
}
