// Stand-in for the game server: a plug-in's log, written through java.util.logging under the
// plug-in's name.
package com.hypixel.hytale.server.core.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class PluginLogger {
    private final Logger logger;

    PluginLogger(String name) { this.logger = Logger.getLogger(name); }

    public Entry atInfo() { return message -> logger.log(Level.INFO, message); }

    public interface Entry {
        void log(String message);
    }
}
