// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
