package com.gartarix.resourceworldresetter;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * ResourceWorldResetter - A comprehensive plugin for resetting resource worlds on a schedule.
 * Thin {@link JavaPlugin} shell: bootstraps {@link RwrPluginCore} and delegates complex wiring to
 * {@link RwrBootstrap}; the core exposes the public API.
 */
public class ResourceWorldResetter extends JavaPlugin {
    private RwrPluginCore core;

    @Override
    public void onEnable() {
        core = RwrBootstrap.createAndEnable(this);
    }

    @Override
    public void onDisable() {
        // core stays null when createAndEnable threw during onEnable, so there is nothing to shut
        // down.
        if (core != null) {
            core.disable();
        }
    }
}
