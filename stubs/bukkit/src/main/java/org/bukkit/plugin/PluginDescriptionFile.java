// Stand-in of the Bukkit API, written for this project's tests and console host.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;
import org.bukkit.permissions.*;
import org.yaml.snakeyaml.Yaml;

/** The contents of a plug-in's plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name or main throws NullPointerException here and a missing version becomes
        // the text "null", where Bukkit throws InvalidDescriptionException.
        name = map.get("name").toString();
        version = String.valueOf(map.get("version"));
        main = map.get("main").toString();
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) map.get("commands")).entrySet()) {
                commands.put(entry.getKey(), entry.getValue() instanceof Map
                    ? (Map<String, Object>) entry.getValue() : new LinkedHashMap<>());
            }
        }
        PermissionDefault fallback = map.get("default-permission") == null ? PermissionDefault.OP
            : PermissionDefault.getByName(map.get("default-permission").toString());
        if (map.get("permissions") instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) map.get("permissions")).entrySet()) {
                Object value = entry.getValue() instanceof Map ? ((Map<String, Object>) entry.getValue()).get("default") : null;
                PermissionDefault byName = value == null ? null : PermissionDefault.getByName(value.toString());
                // An unknown per-permission default quietly falls back here, while Bukkit's
                // permission loading rejects it with an exception.
                permissions.add(new Permission(entry.getKey(), byName == null ? fallback : byName));
            }
        }
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    public List<Permission> getPermissions() { return Collections.unmodifiableList(permissions); }
}
