/*
 * Tests the fly and X controllers through two helpers that share state: spawn makes a fresh world
 * and a pet with one controller and keeps both in fields, and step runs one postReadPosition and
 * steer with dt 0.05 and returns how far the pet moved. They cover following an owner, hovering
 * with a bob, climbing under a ceiling after a turn delay, descending a shaft, and keeping or
 * dropping momentum across position jumps. They also check that non-finite steering is dropped
 * with a single warning, that flying does not steer in water, and how the X controller
 * accelerates, brakes and stops short of a wall.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SparkFlyControllersTest {
    /**
     * Set by spawn; at and step read them, so spawn must run first in each test that uses them.
     */
    private World world;
    private Ref<EntityStore> pet;

    private <T> T spawn(String controller, double x, double y) throws Exception {
        world = SparkTestHost.world();
        pet = SparkTestHost.spawn(world, SparkTestHost.role("Flyer", null, controller), new Vector3d(x, y, 0));
        // The caller chooses T; the cast is unchecked, so a wrong type fails only where the result
        // is used.
        @SuppressWarnings("unchecked") T c = (T) SparkTestHost.controller(world, pet);
        return c;
    }

    private Vector3d at() { return new Vector3d(SparkTestHost.position(world, pet)); }

    /** One step of the controller with the given translation; returns the distance moved. */
    private double step(double x, double y, double z, double relativeSpeed) {
        Vector3d before = at();
        Steering s = new Steering();
        s.setTranslation(x, y, z);
        s.setTranslationRelativeSpeed(relativeSpeed);
        SparkTestHost.controller(world, pet).postReadPosition(pet, world.getStore());
        SparkTestHost.controller(world, pet).steer(pet, world.getStore().getComponent(pet, NPCEntity.getComponentType()).getRole(), s, 0.05, world.getStore());
        return at().distance(before);
    }

    @Test
    void flyFollowsItsSteeringTowardTheOwner() throws Exception {
        World w = SparkTestHost.world();
        PlayerRef owner = SparkTestHost.player(w, 12, 0);
        Ref<EntityStore> p = SparkTestHost.pet(w, owner, "FlyPet", "{\"Type\":\"SparkGlideFollow\"}", new Vector3d(0, 6, 0));
        assertTrue(SparkTestHost.controller(w, p) instanceof MotionControllerSparkGlideFly);
        SparkTestHost.run(w, 1.5);
        Vector3d end = SparkTestHost.position(w, p);
        assertTrue(end.x > 5 && Math.abs(end.z) < 2.5, "pet at " + end);
    }

    @Test
    void flyHoldBobsAndPillarClimbsUnderCeilingAndShaftDescends() throws Exception {
        MotionControllerSparkGlideFly fly = spawn("{\"Type\":\"SparkMotionFly\"}", 0.5, 8);
        // Minimum and maximum height seen, both starting at the spawn height 8.
        double[] range = {8, 8};
        world.run(1.0, () -> {
            fly.requestHold();
            range[0] = Math.min(range[0], at().y);
            range[1] = Math.max(range[1], at().y);
        });
        // Holding keeps within 0.21 of y 8 but spans more than 0.15, so the pet bobs without
        // drifting.
        assertTrue(range[0] >= 7.79 && range[1] <= 8.21 && range[1] - range[0] > 0.15, range[0] + ".." + range[1]);
        assertEquals(0.5, at().x, 1e-9);

        // A stone slab at y 12 right over the pet.
        world.fill(-2, 12, -2, 2, 12, 2, World.Block.SOLID);
        double y0 = at().y;
        fly.requestPillarAscent();
        world.tick(0.05f);
        fly.requestPillarAscent();
        world.tick(0.05f);
        // Two ticks of ascent requests leave the height unchanged.
        assertEquals(y0, at().y, 1e-9, "climbs only after the turn delay");
        world.run(1.2, fly::requestPillarAscent);
        Vector3d top = at();
        // The pet climbs past 10.8 but its top, 0.8 above its position, stays at or below the slab
        // at 12.
        assertTrue(top.y > 10.8 && top.y + 0.8 <= 12.0, "under the ceiling at " + top);
        assertEquals(0.5, top.x, 1e-9);

        world.run(0.6, fly::requestShaftDescent);
        assertTrue(at().y < top.y - 2, "descended to " + at());
        assertEquals(0.5, at().x, 1e-9);
    }

    @Test
    void flyTeleportJumpClearsMomentumAndBadSteeringIsDropped() throws Exception {
        MotionControllerSparkGlideFly fly = spawn("{\"Type\":\"SparkMotionFly\",\"MinAirSpeed\":0.2}", 0, 8);
        // MinAirSpeed 0.2 is capped at 0.05: relative speed 0 moves 0.05 * 8 * 0.05.
        assertEquals(0.02, step(1, 0, 0, 0.0), 1e-6);
        // A full-speed step builds the momentum the jumps below test.
        step(1, 0, 0, 1.0);
        assertTrue(fly.getCurrentSpeed() > 7);
        TransformComponent transform = world.getStore().getComponent(pet, TransformComponent.getComponentType());
        // A 3.5 move between reads keeps the speed; a 4.5 move below drops it to zero, so the
        // cut-off lies between the two.
        transform.getPosition().add(3.5, 0, 0);
        fly.postReadPosition(pet, world.getStore());
        assertTrue(fly.getCurrentSpeed() > 7, "a 3.5 jump keeps momentum");
        fly.requestHold();
        transform.getPosition().add(4.5, 0, 0);
        fly.postReadPosition(pet, world.getStore());
        assertEquals(0.0, fly.getCurrentSpeed());
        // The jump also clears the pending hold request.
        assertFalse(fly.holdRequested);

        // Baseline warning count, since other tests add to the shared log.
        long warnings = SparkTestHost.LOG.stream().filter(m -> m.contains("no finito")).count();
        Vector3d before = at();
        assertEquals(0.0, step(Double.NaN, 0, 1, 1.0));
        assertEquals(0.0, step(1, Double.POSITIVE_INFINITY, 0, 1.0));
        assertEquals(before, at());
        // Two bad steps add only one warning, and neither moves the pet.
        assertEquals(warnings + 1, SparkTestHost.LOG.stream().filter(m -> m.contains("no finito")).count());

        // Filling the whole area with water puts the pet in water, where flight gives no steering.
        world.fill(-20, 5, -3, 20, 12, 3, World.Block.WATER);
        assertEquals(0.0, step(1, 0, 0, 1.0), "no steering in water");
    }

    @Test
    void xAcceleratesAt20DeceleratesAt24AndStopsShortOfAWall() throws Exception {
        MotionControllerSparkX x = spawn("{\"Type\":\"SparkMotionX\"}", 0, 8);
        // Acceleration 20 adds 1 per second of speed each 0.05 s tick, so tick i moves 0.05 * i;
        // tick 8 reaches 8 per second, 0.4 a tick.
        for (int i = 1; i <= 8; i++) assertEquals(0.05 * i, step(1, 0, 0, 1.0), 1e-6, "tick " + i);
        // The ninth tick still moves 0.4, so 8 per second is the top speed.
        assertEquals(0.4, step(1, 0, 0, 1.0), 1e-6);
        // A translation of 0.25 asks for a quarter of top speed, 2 per second; braking at 24 takes
        // 1.2 per second off each tick, 0.06 less distance, and after 5 ticks the step is 0.1,
        // which is 2 per second.
        for (int i = 1; i <= 5; i++) assertEquals(0.4 - 0.06 * i, step(0.25, 0, 0, 1.0), 1e-6, "slowing " + i);

        world.fill(8, 5, -3, 8, 12, 3, World.Block.SOLID);
        for (int i = 0; i < 40; i++) step(1, 0, 0, 1.0);
        double gap = 8 - (at().x + 0.3);
        // The pet's front is 0.3 ahead of its position, so the gap to the wall face at x 8 must be
        // at least 0.045 and under 0.1.
        assertTrue(gap >= 0.045 - 1e-9 && gap < 0.1, "gap " + gap);

        Vector3d stopped = at();
        x.requestHold();
        step(0, 0, 0, 1.0);
        x.requestHold();
        step(0, 0, 0, 1.0);
        // Holding keeps x and moves only y.
        assertTrue(at().x == stopped.x && at().y != stopped.y, "hold bobs in place");
        assertEquals(0.05, step(-1, 0, 0, 1.0), 1e-6, "flight resumes from rest");
        for (int i = 0; i < 6; i++) step(-1, 0, 0, 1.0);
        // Unlike the fly controller, which keeps its momentum over a 3.5 jump, the X controller
        // starts again from rest.
        world.getStore().getComponent(pet, TransformComponent.getComponentType()).getPosition().add(-3.5, 0, 0);
        assertEquals(0.05, step(-1, 0, 0, 1.0), 1e-6, "a 3.5 jump restarts from rest");
    }
}
