/*
 * Tests the SparkIndependent controller under a slow setup of 4 horizontal, 1 climb and 2 swim per
 * second. One test lets it follow an owner and bounds the distance covered in a second. Another
 * drives the controller by hand through steer to check that it does not fall, caps climbing and
 * swimming, stops just short of a wall and walks level on the ground. The last compares its
 * movement modes and spawn rules with those of the built-in fly builder.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.MovementMode;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerBase;
import com.hypixel.hytale.server.npc.movement.controllers.builders.BuilderMotionControllerFly;
import com.hypixel.hytale.server.spawning.SpawningContext;

import java.util.EnumSet;
import java.util.Set;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class MotionControllerSparkIndependentTest {
    private static final String SLOW = "{\"Type\":\"SparkIndependent\",\"MaxHorizontalSpeed\":4,\"MaxClimbSpeed\":1,\"MaxSwimSpeed\":2}";

    @Test
    void followsTheOwnerAtItsConfiguredSpeed() throws Exception {
        World world = SparkTestHost.world();
        PlayerRef owner = SparkTestHost.player(world, 14, 0);
        // The owner at x 14 lies well beyond what the pet can cover in one second.
        Ref<EntityStore> pet = SparkTestHost.spawn(world, SparkTestHost.role("IndependentPet", "{\"Type\":\"SparkGlideFollow\"}", SLOW), new Vector3d(0, 6, 0));
        SparkTestHost.markOwner(world, pet, owner.getReference());
        SparkTestHost.run(world, 1.0);
        Vector3d end = SparkTestHost.position(world, pet);
        // At 4 per second for 1 s the pet cannot pass x 4; the 0.05 allows for rounding at the
        // cap.
        assertTrue(end.x > 2 && end.x <= 4.05, "pet at " + end);
    }

    @Test
    void noGravityClimbAndSwimLimitsSweptStopAndLevelWalk() throws Exception {
        World world = SparkTestHost.world();
        world.fill(-12, 5, -3, -4, 9, 3, World.Block.WATER);
        world.fill(10, 5, -3, 10, 12, 3, World.Block.SOLID);
        // Without a follow instruction nothing steers the pet, so its position shows only what the
        // controller itself does.
        Ref<EntityStore> pet = SparkTestHost.spawn(world, SparkTestHost.role("Independent", null, SLOW), new Vector3d(0, 8, 0));
        SparkTestHost.run(world, 0.5);
        // Exact equality over 0.5 s shows the controller applies no gravity.
        assertEquals(new Vector3d(0, 8, 0), SparkTestHost.position(world, pet));

        // Ten 0.05 s steps make 0.5 s, so a climb cap of 1 per second allows 0.5 upward.
        assertEquals(0.5, steer(world, pet, 0, 1, 0, 10).y, 0.08, "climb held to 1 per second");
        // This spot lies in the water filled above, so the swim cap applies.
        SparkTestHost.position(world, pet).set(-10, 6, 0);
        Vector3d swim = steer(world, pet, 1, 0, 0, 10);
        // The swim cap of 2 over 0.5 s allows at most 1.0; the lower bound checks the pet does
        // move.
        assertTrue(swim.x > 0.6 && swim.x <= 1.0 + 1e-9, "swim " + swim);
        SparkTestHost.position(world, pet).set(7, 8, 0);
        steer(world, pet, 1, 0, 0, 40);
        // The wall face is at x 10 and the pet reaches 0.3 ahead of its position, so gap is the
        // space left before the wall.
        double gap = 10 - (SparkTestHost.position(world, pet).x + 0.3);
        assertTrue(gap >= 0.02 && gap < 0.1, "gap " + gap);
        SparkTestHost.position(world, pet).set(20, SparkTestHost.GROUND, 0);
        // On the ground the 0.1 upward part is dropped and the pet moves only horizontally.
        assertEquals(0.0, steer(world, pet, 1, 0.1, 0, 10).y, 1e-9, "walks level on the ground");
    }

    /** Steps the controller n times with the translation; returns the displacement. */
    private static Vector3d steer(World world, Ref<EntityStore> pet, double x, double y, double z, int n) {
        // Each step calls postReadPosition before steer, in the order a tick uses, with dt 0.05;
        // clear stops the previous step's translation from carrying over.
        MotionController c = SparkTestHost.controller(world, pet);
        Vector3d start = new Vector3d(SparkTestHost.position(world, pet));
        Steering s = new Steering();
        for (int i = 0; i < n; i++) {
            s.clear();
            s.setTranslation(x, y, z);
            c.postReadPosition(pet, world.getStore());
            c.steer(pet, world.getStore().getComponent(pet, NPCEntity.getComponentType()).getRole(), s, 0.05, world.getStore());
        }
        return new Vector3d(SparkTestHost.position(world, pet)).sub(start);
    }

    @Test
    void spawnsLikeAFlyer() throws Exception {
        World world = SparkTestHost.world();
        world.fill(3, 5, 0, 3, 5, 0, World.Block.WATER);
        // Empty configs give both builders their defaults, so the comparison is between default
        // independent and default fly.
        BuilderMotionControllerBase independent = (BuilderMotionControllerBase) NPCPlugin.get().getCoreComponentType("SparkIndependent").get().readConfig(new JsonObject());
        BuilderMotionControllerFly fly = new BuilderMotionControllerFly().readConfig(new JsonObject());
        SpawningContext air = new SpawningContext(world, new Vector3d(0, 7, 0));
        // The sets start with entries the builder must replace, so the asserts show
        // getMovementModes overwrites them: defaults loses DIVE and ends as FLY alone, and safe
        // ends equal to supported, every mode.
        Set<MovementMode> supported = EnumSet.of(MovementMode.WALK), defaults = EnumSet.of(MovementMode.DIVE), safe = EnumSet.noneOf(MovementMode.class);
        independent.getMovementModes(air, supported, defaults, safe);
        assertEquals(EnumSet.allOf(MovementMode.class), supported);
        assertEquals(Set.of(MovementMode.FLY), defaults);
        assertEquals(supported, safe);
        assertFalse(independent.requiresSpawnDropHeightCheck(air));
        assertEquals(fly.getSpawnPlacement(air), independent.getSpawnPlacement(air));
        // Open air, a point inside the solid floor and the one water block at (3, 5, 0) must each
        // be judged alike by both builders.
        for (Vector3d spot : new Vector3d[] {new Vector3d(0, 7, 0), new Vector3d(0, 3, 0), new Vector3d(3.5, 5, 0.5)}) {
            SpawningContext ctx = new SpawningContext(world, spot);
            assertEquals(fly.canSpawn(ctx), independent.canSpawn(ctx), spot.toString());
        }
    }
}
