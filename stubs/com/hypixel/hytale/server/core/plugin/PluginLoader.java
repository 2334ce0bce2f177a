// Stand-in for the game server: loads a plug-in the way the server does. It reads manifest.json
// from the plug-in's resources, builds the Main class with a JavaPluginInit and runs setup().
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class PluginLoader {
    private PluginLoader() {}

    public static JavaPlugin load(ClassLoader classLoader) throws IOException, ReflectiveOperationException {
        JsonObject manifest;
        try (InputStream in = classLoader.getResourceAsStream("manifest.json")) {
            if (in == null) throw new IOException("manifest.json not found");
            manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JavaPluginInit init = new JavaPluginInit(manifest.get("Name").getAsString(), manifest.get("Version").getAsString());
        Class<? extends JavaPlugin> main = Class.forName(manifest.get("Main").getAsString(), true, classLoader)
                .asSubclass(JavaPlugin.class);
        JavaPlugin plugin = main.getConstructor(JavaPluginInit.class).newInstance(init);
        plugin.setup();
        return plugin;
    }
}
