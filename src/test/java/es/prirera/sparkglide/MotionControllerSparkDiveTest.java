/*
 * Dive-controller tests on a pet just under a pool surface with its owner on the bank. With the
 * dive controller alone, one tick lifts the pet above the water to y 5.35 without adding a
 * Teleport component, and a second exit straight after, with the pet put back under, is refused.
 * With a fly controller also on the role, the dive instead hands over to a surface flight aimed at
 * y 5.35 that can still steer while in water.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class MotionControllerSparkDiveTest {
    private static final String FOLLOW = "{\"Type\":\"SparkGlideFollow\"}";
    private static final String DIVE = "{\"Type\":\"SparkMotionDive\"}";

    /** A pool with its surface at y 5, the owner on the bank and a pet just under the surface. */
    private static Ref<EntityStore> petInPool(World world, String... controllers) {
        // Water from y 2 to 4 puts the surface at y 5, so the pet spawned at y 4.75 starts inside
        // the top water block.
        world.fill(2, 2, -2, 6, 4, 2, World.Block.WATER);
        PlayerRef owner = SparkTestHost.player(world, -4, 0);
        Ref<EntityStore> pet = SparkTestHost.spawn(world, SparkTestHost.role("DivePet", FOLLOW, controllers), new Vector3d(4, 4.75, 0));
        SparkTestHost.markOwner(world, pet, owner.getReference());
        return pet;
    }

    @Test
    void diveOnlyPetIsLiftedAboveTheSurfaceOnceIn2Seconds() throws Exception {
        World world = SparkTestHost.world();
        Ref<EntityStore> pet = petInPool(world, DIVE);
        MotionControllerSparkDive dive = (MotionControllerSparkDive) SparkTestHost.controller(world, pet);
        world.tick(World.TICK_SECONDS);
        Vector3d lifted = SparkTestHost.position(world, pet);
        assertEquals(5.35, lifted.y, 1e-9, "lifted to " + lifted);
        assertEquals(4.0, lifted.x, 0.3);

        // Puts the pet back under the surface; postReadPosition lets the controller see the new
        // position before the second exit is requested.
        lifted.set(4, 4.75, 0);
        dive.postReadPosition(pet, world.getStore());
        assertFalse(dive.requestSurfaceExit(pet, world.getStore()));
        // No Teleport component, so the lift moved the position directly.
        assertNull(world.getStore().getComponent(pet, Teleport.getComponentType()));
    }

    @Test
    void diveHandsOverToASurfaceFlight() throws Exception {
        World world = SparkTestHost.world();
        Ref<EntityStore> pet = petInPool(world, DIVE, "{\"Type\":\"SparkMotionFly\"}");
        world.tick(World.TICK_SECONDS);
        MotionControllerSparkGlideFly fly = (MotionControllerSparkGlideFly) SparkTestHost.controller(world, pet);
        assertTrue(SparkFlightSupport.surfaceFlight(pet));
        assertEquals(5.35, SparkFlightSupport.surfaceFlightTarget(pet), 1e-9);
        assertTrue(fly.inWater() && fly.canSteer(pet, world.getStore()), "steers in water during the surface flight");
        assertNull(world.getStore().getComponent(pet, Teleport.getComponentType()));
    }
}
