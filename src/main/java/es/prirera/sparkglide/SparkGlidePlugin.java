/*
 * Registers the plugin's NPC core component builders under the names roles refer to, then the
 * SparkOwnerIdentity component with its codec and two entity store systems, all during setup.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.npc.NPCPlugin;

public final class SparkGlidePlugin extends JavaPlugin {
    public SparkGlidePlugin(JavaPluginInit init) { super(init); }

    @Override
    protected void setup() {
        // The base setup runs first, before any registration.
        super.setup();
        NPCPlugin.get().registerCoreComponentType("SparkMotionFly", BuilderSparkMotionFly::new);
        NPCPlugin.get().registerCoreComponentType("SparkMotionX", BuilderSparkMotionX::new);
        NPCPlugin.get().registerCoreComponentType("SparkIndependent", BuilderSparkIndependent::new);
        NPCPlugin.get().registerCoreComponentType("SparkGlideFollow", BuilderSparkGlideFollow::new);
        NPCPlugin.get().registerCoreComponentType("SparkMaintainDistanceFly", BuilderSparkMaintainDistanceFly::new);
        NPCPlugin.get().registerCoreComponentType("SparkMotionDive", BuilderSparkMotionDive::new);
        // The registered component type is handed back to SparkOwnerIdentity for its later
        // lookups.
        SparkOwnerIdentity.setComponentType(getEntityStoreRegistry().registerComponent(SparkOwnerIdentity.class, "SparkOwnerIdentity", SparkOwnerIdentity.CODEC));
        getEntityStoreRegistry().registerSystem(new SparkOwnerRecoverySystem());
        getEntityStoreRegistry().registerSystem(new SparkPassiveProtection());
        this.getLogger().atInfo().log("SparkGlide 0.9.16: Fly/Dive, barrido 3D y rescate anti-atasco registrados.");
    }
}
