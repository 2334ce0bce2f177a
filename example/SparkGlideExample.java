// Starts SparkGlide the way the game server does, on the stand-in server in stubs/: loads the
// plug-in through manifest.json, lays out flat ground with a wall and a pool, spawns a player and
// a pet from a role file (argument, default example/spark_pet_yellow.json), marks the player as the
// pet's "Owner" and walks the player round the wall for 20 s of real time.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import org.joml.Vector3d;

public final class SparkGlideExample {
    /** The player's walk, ground level y = 5; the wall stands at x = 8 from z = -3 to 6. */
    private static final double[][] PATH = {{2.5, 0.5}, {6, 0.5}, {6, -6}, {11, -6}, {11, 4}, {11, 10}, {4, 10}, {4, 0.5}};
    /**
     * Distance per second of world time; each tick the owner moves at most WALK_SPEED *
     * World.TICK_SECONDS toward the current waypoint.
     */
    private static final double WALK_SPEED = 4.0;

    /**
     * The plug-in is loaded before the role is read and spawned, so its types are registered by
     * the time spawnNPC meets them; a role that spawnNPC rejects with IllegalArgumentException
     * ends the process with status 1.
     */
    public static void main(String[] args) throws Exception {
        PluginLoader.load(SparkGlideExample.class.getClassLoader());
        JsonObject role = JsonParser.parseString(Files.readString(Path.of(args.length > 0 ? args[0] : "example/spark_pet_yellow.json")))
                .getAsJsonObject();
        World world = new World();
        // Solid floor from y 0 to 4, so the walkable surface is y 5, the height the player and
        // every PATH point use.
        world.fill(-20, 0, -20, 40, 4, 30, World.Block.SOLID);
        // A one-block wall at x 8, y 5 to 9, z -3 to 6; PATH crosses x 8 only at z -6 and z 10,
        // both beyond the wall's ends.
        world.fill(8, 5, -3, 8, 9, 6, World.Block.SOLID);
        // Water sunk into the floor at x 14 to 18, z 8 to 12, beside the path's corner at (11,
        // 10).
        world.fill(14, 2, 8, 18, 4, 12, World.Block.WATER);
        Store<EntityStore> store = world.getStore();
        // The player starts on PATH[0], which is why leg begins at 1, the first waypoint still to
        // reach.
        PlayerRef player = Universe.get().addPlayer(world, UUID.randomUUID(), new Vector3d(PATH[0][0], 5, PATH[0][1]));
        Ref<EntityStore> pet;
        try {
            pet = NPCPlugin.get().spawnNPC(world, role, new Vector3d(0.5, 6, 0.5));
        } catch (IllegalArgumentException e) {
            System.err.println("Cannot spawn the pet: " + e.getMessage());
            System.exit(1);
            // System.exit is an ordinary call to the compiler, so this return keeps pet definitely
            // assigned after the try.
            return;
        }
        // The pet's "Owner" mark points at the player's entity.
        MarkedEntitySupport.get(pet, store).setMarkedEntity("Owner", player.getReference(), true, store);

        // owner is moved in place by the tick callback below, and petPosition is read from it
        // every time a line is printed.
        Vector3d owner = store.getComponent(player.getReference(), TransformComponent.getComponentType()).getPosition();
        Vector3d petPosition = store.getComponent(pet, TransformComponent.getComponentType()).getPosition();
        MovementStates states = store.getComponent(player.getReference(), MovementStatesComponent.getComponentType()).getMovementStates();
        // One-element arrays let the lambda update its counters; leg is the index of the waypoint
        // being walked to.
        int[] leg = {1};
        long[] ticks = {0};
        world.run(20.0, () -> {
            if (leg[0] < PATH.length) {
                Vector3d goal = new Vector3d(PATH[leg[0]][0], owner.y, PATH[leg[0]][1]);
                Vector3d step = new Vector3d(goal).sub(owner);
                double left = step.length();
                // The factor is the per-tick reach divided by the distance left, capped at 1; with
                // 3.5 left and a reach of 0.2 the step is scaled by 0.2 / 3.5, and once less than
                // the reach is left the whole remainder is taken. The 1e-9 floor keeps the
                // division finite when the owner already stands on the goal.
                step.mul(Math.min(1.0, WALK_SPEED * World.TICK_SECONDS / Math.max(left, 1e-9)));
                owner.add(step);
                store.getComponent(player.getReference(), TransformComponent.getComponentType())
                        .setRotation(new TransformComponent.Rotation(0f, (float) Math.atan2(-step.x, -step.z), 0f));
                // The capped factor makes the last step land exactly on the goal, so the 1e-6
                // check then moves on to the next waypoint.
                if (owner.distance(goal) < 1e-6) leg[0]++;
            }
            // The player counts as horizontally idle only after the last waypoint and stays so for
            // the rest of the run.
            states.horizontalIdle = leg[0] >= PATH.length;
            // The post-increment prints on ticks 0, 20, 40 and so on; ticks[0] is already one
            // higher when divided, so tick 20 is labelled t= 1s.
            if (ticks[0]++ % 20 == 0) {
                NPCEntity npc = store.getComponent(pet, NPCEntity.getComponentType());
                System.out.printf(Locale.ROOT, "t=%2ds owner=(%.1f, %.1f, %.1f) pet=(%.1f, %.1f, %.1f) distance=%.2f controller=%s%n",
                        ticks[0] / 20, owner.x, owner.y, owner.z, petPosition.x, petPosition.y, petPosition.z,
                        owner.distance(petPosition), npc.getRole().getActiveMotionController().getType());
            }
        });
        System.out.printf(Locale.ROOT, "final distance: %.2f%n", owner.distance(petPosition));
    }
}
