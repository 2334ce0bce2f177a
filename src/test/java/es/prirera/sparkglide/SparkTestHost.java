package es.prirera.sparkglide;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.joml.Vector3d;

/** Does the game server's part for the tests: loads the plug-in once per JVM, lays out worlds, spawns and ticks. */
final class SparkTestHost {
    /** Every message logged under the plug-in's and the navigation's loggers since the load. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /** Ground cells fill y 0..4, so standing height is 5. */
    static final double GROUND = 5.0;
    /** Held so the loggers, with their handlers, are not collected. */
    private static final List<Logger> LOGGERS = new CopyOnWriteArrayList<>();
    private static boolean loaded;

    private SparkTestHost() {}

    static synchronized void load() throws Exception {
        if (loaded) return;
        for (String name : new String[] {"SparkGlide", "SparkMotionX.V20.Navigation"}) {
            Logger logger = Logger.getLogger(name);
            LOGGERS.add(logger);
            logger.addHandler(new Handler() {
                @Override public void publish(LogRecord record) { LOG.add(record.getMessage()); }
                @Override public void flush() {}
                @Override public void close() {}
            });
        }
        PluginLoader.load(SparkTestHost.class.getClassLoader());
        loaded = true;
    }

    /** A flat world: solid ground from x, z = -30 to 30. */
    static World world() throws Exception {
        load();
        World world = new World();
        world.fill(-30, 0, -30, 30, 4, 30, World.Block.SOLID);
        return world;
    }

    static PlayerRef player(World world, double x, double z) {
        return Universe.get().addPlayer(world, UUID.randomUUID(), new Vector3d(x, GROUND, z));
    }

    /** A role document: a name, a body motion (or null) and motion controllers, each a JSON object. */
    static String role(String name, String bodyMotion, String... controllers) {
        return "{\"Name\":\"" + name + "\",\"MotionControllers\":[" + String.join(",", controllers) + "]"
                + (bodyMotion == null ? "" : ",\"BodyMotion\":" + bodyMotion) + "}";
    }

    static Ref<EntityStore> spawn(World world, String role, Vector3d position) {
        return NPCPlugin.get().spawnNPC(world, JsonParser.parseString(role).getAsJsonObject(), position);
    }

    /** A follow pet with Fly and Dive controllers, marked with the player as its "Owner". */
    static Ref<EntityStore> pet(World world, PlayerRef owner, String roleName, String bodyMotion, Vector3d position) {
        Ref<EntityStore> pet = spawn(world, role(roleName, bodyMotion, "{\"Type\":\"SparkMotionFly\"}", "{\"Type\":\"SparkMotionDive\"}"), position);
        markOwner(world, pet, owner.getReference());
        return pet;
    }

    static void markOwner(World world, Ref<EntityStore> pet, Ref<EntityStore> owner) {
        Store<EntityStore> store = world.getStore();
        MarkedEntitySupport.get(pet, store).setMarkedEntity("Owner", owner, true, store);
    }

    static Vector3d position(World world, Ref<EntityStore> ref) {
        return world.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition();
    }

    static MotionController controller(World world, Ref<EntityStore> npc) {
        return world.getStore().getComponent(npc, NPCEntity.getComponentType()).getRole().getActiveMotionController();
    }

    static void run(World world, double seconds) {
        world.run(seconds, () -> {});
    }
}
