// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

/** An open window: a top inventory above the player's own. */
public class StubInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;

    StubInventoryView(HumanEntity player, Inventory top, Inventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return ((StubInventory) top).title; }
    @Override public void close() { player.closeInventory(); }
}
