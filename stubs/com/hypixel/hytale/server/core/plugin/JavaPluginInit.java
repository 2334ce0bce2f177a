// Stand-in for the game server: what the loader read from a plug-in's manifest.json.
package com.hypixel.hytale.server.core.plugin;

public final class JavaPluginInit {
    private final String name;
    private final String version;

    public JavaPluginInit(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() { return name; }

    public String getVersion() { return version; }
}
