// Stand-in of the server (host) for the Bukkit API, written for this project's tests and console host.
package stubhost;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.ItemMeta;

/** A player joined through a console line; messages and opened inventories are printed. */
public class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID id;
    private final StubInventory inventory = new StubInventory(null, 36, "Inventory");
    private final StubInventoryView crafting = new StubInventoryView(this, new StubInventory(null, 5, "Crafting"), inventory);
    private StubInventoryView openView;
    private Location location;
    private float fallDistance;
    private int noDamageTicks;
    boolean online = true;

    StubPlayer(StubServer server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        moveTo(location);
    }

    /** Puts the player there, generating the chunk it enters. */
    private void moveTo(Location to) {
        location = to.clone();
        location.getWorld().getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** Fires PlayerTeleportEvent; the player goes where the event finally points, closing a window it has open. */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        closeInventory();
        moveTo(event.getTo());
        return true;
    }

    void move(Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            moveTo(event.getTo());
        }
    }

    void respawn() {
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, location.getWorld().getSpawnLocation());
        server.getPluginManager().callEvent(event);
        moveTo(event.getRespawnLocation());
    }

    void click(int rawSlot, ClickType click) {
        StubInventoryView view = openView;
        if (view == null) {
            server.print(name + " has no inventory open");
            return;
        }
        // Unlike a real server, which carries out the click on the inventories unless a listener
        // cancels the event, this stub only fires the event and changes no slot.
        server.getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot, click));
        if (openView == view) {
            dump(view);
        }
    }

    private void dump(StubInventoryView view) {
        Inventory top = view.getTopInventory();
        server.print("[" + name + "] opened '" + view.getTitle() + "' (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            StringBuilder line = new StringBuilder("  slot " + slot + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                line.append(" '").append(meta.getDisplayName()).append('\'');
            }
            if (meta.hasLore()) {
                for (String lore : meta.getLore()) {
                    line.append(" | ").append(lore);
                }
            }
            server.print(line.toString());
        }
    }

    /** Closes the window open before (InventoryCloseEvent), opens this one and prints it. */
    @Override
    public InventoryView openInventory(Inventory top) {
        // Unlike Bukkit, no InventoryOpenEvent is fired, so a listener cannot cancel the opening
        // of a window.
        closeInventory();
        openView = new StubInventoryView(this, top, inventory);
        ((StubInventory) top).viewers.add(this);
        dump(openView);
        return openView;
    }

    @Override
    public void closeInventory() {
        StubInventoryView view = openView;
        if (view != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
            ((StubInventory) view.getTopInventory()).viewers.remove(this);
            if (openView == view) {
                openView = null;
            }
        }
    }

    @Override public InventoryView getOpenInventory() { return openView == null ? crafting : openView; }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.print("[" + name + "] " + message);
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public Server getServer() { return server; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public int getNoDamageTicks() { return noDamageTicks; }
    @Override public void setNoDamageTicks(int ticks) { noDamageTicks = ticks; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(isOp(), permission); }
    @Override public boolean isPermissionSet(String permission) { return server.isPermissionSet(isOp(), permission); }
    @Override public boolean isOp() { return server.isOp(name); }
    @Override public void setOp(boolean value) { server.setOp(name, value); }
    @Override public String toString() { return "StubPlayer{name=" + name + "}"; }
}
