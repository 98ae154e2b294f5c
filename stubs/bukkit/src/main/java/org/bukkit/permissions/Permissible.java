// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.permissions;

/** Something that can hold permissions. */
public interface Permissible {
    boolean hasPermission(String name);
    boolean isPermissionSet(String name);
    boolean isOp();
    void setOp(boolean value);
}
