// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.permissions;

/** A permission declared by a plug-in. */
public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
}
