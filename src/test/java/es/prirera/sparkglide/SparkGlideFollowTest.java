/*
 * Scenario tests for the SparkGlideFollow instruction on pets spawned through SparkTestHost.pet,
 * with each owner moved by hand inside the world's tick callback. They cover following round a
 * wall, bobbing in place near a still owner, the builder's distance clamps, waiting while the
 * owner holds charcoal, and rising over an owner who builds a pillar. They also cover following
 * down shafts, switching between dive and fly as the owner enters and leaves water, two pets of
 * one owner keeping apart, and a caged pet being teleported or reported stalled. Some scenarios
 * run a BAND pet beside a FOLLOW pet to check both instructions.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SparkGlideFollowTest {
    private static final String FOLLOW = "{\"Type\":\"SparkGlideFollow\"}";
    /**
     * Keeps the pet between 1.5 and 3 from its target.
     */
    private static final String BAND = "{\"Type\":\"SparkMaintainDistanceFly\",\"MinDistance\":1.5,\"MaxDistance\":3}";

    private static Ref<EntityStore> pet(World w, PlayerRef owner, double x, double y, double z) {
        return SparkTestHost.pet(w, owner, "Test_Follow", FOLLOW, new Vector3d(x, y, z));
    }

    private static Vector3d at(World w, Ref<EntityStore> ref) { return new Vector3d(SparkTestHost.position(w, ref)); }

    private static MovementStates states(World w, PlayerRef p) {
        return w.getStore().getComponent(p.getReference(), MovementStatesComponent.getComponentType()).getMovementStates();
    }

    private static float yaw(World w, Ref<EntityStore> pet) {
        return w.getStore().getComponent(pet, TransformComponent.getComponentType()).getRotation().yaw();
    }

    /** A closed cell of stone round (x, 6, 0); the caged pet's spot. */
    private static Vector3d cage(World w, int x) {
        // Stone from y 5 to 8 round the cell with only (x, 6, 0) cleared, so the pet is shut in on
        // every side; y 6.1 sits just above the cell's floor.
        w.fill(x - 1, 5, -1, x + 1, 8, 1, World.Block.SOLID);
        w.fill(x, 6, 0, x, 6, 0, World.Block.AIR);
        return new Vector3d(x + 0.5, 6.1, 0.5);
    }

    @Test
    void followsOwnerRoundWallAndBobsInsideStopDistanceOfStillOwner() throws Exception {
        World w = SparkTestHost.world();
        // A wall at x 4, z -3 to 3, between the walker and the right side of the course.
        w.fill(4, 5, -3, 4, 9, 3, World.Block.SOLID);
        // The still owner stands far from the walker so the two pets do not meet.
        PlayerRef walker = SparkTestHost.player(w, 2.5, 0.5), still = SparkTestHost.player(w, -20.5, -20.5);
        Ref<EntityStore> follower = pet(w, walker, 0.5, 6, 0.5), hover = pet(w, still, -20, 6, -19);
        Vector3d o = SparkTestHost.position(w, walker.getReference()), start = at(w, hover);
        TransformComponent turn = w.getStore().getComponent(walker.getReference(), TransformComponent.getComponentType());
        // The walker goes round the wall's end at z -5 and back to z 0.5 on the far side.
        var path = new ArrayDeque<>(List.of(new Vector3d(2.5, 5, -5), new Vector3d(7, 5, -5), new Vector3d(7, 5, 0.5)));
        double[] bob = {start.y, start.y};
        w.run(5, () -> {
            if (!path.isEmpty()) {
                Vector3d step = new Vector3d(path.peek()).sub(o);
                // The walker moves at most 0.2 per tick, and the last step lands exactly on each
                // corner so poll can advance.
                if (step.length() > 0.2) step.normalize(0.2);
                o.add(step);
                // Turns the walker to face its step, as the example does.
                turn.setRotation(new TransformComponent.Rotation(0f, (float) Math.atan2(-step.x, -step.z), 0f));
                if (o.distance(path.peek()) < 1e-9) path.poll();
            }
            double y = SparkTestHost.position(w, hover).y;
            bob[0] = Math.min(bob[0], y);
            bob[1] = Math.max(bob[1], y);
        });
        Vector3d end = at(w, follower), held = at(w, hover);
        // The follower got past the wall, beyond x 5.3, and ended within 4.5 of the walker.
        assertTrue(end.x > 5.3 && end.distance(o) < 4.5, "pet ended at " + end);
        // The hovering pet keeps its x and z exactly but moves more than 0.1 up and down.
        assertEquals(start.x, held.x, 1e-9);
        assertEquals(start.z, held.z, 1e-9);
        assertTrue(bob[1] - bob[0] > 0.1, "no bobbing");
    }

    @Test
    void builderClampsStopResumeAndSlowDownDistances() throws Exception {
        SparkTestHost.load();
        var b = (BuilderSparkGlideFollow) NPCPlugin.get().getCoreComponentType("SparkGlideFollow").get()
                .readConfig(JsonParser.parseString("{\"StopDistance\":0,\"ResumeDistance\":-1,\"SlowDownDistance\":0}"));
        // Zero or negative values are raised to floors: stop 0.3, resume 0.5, slow-down 0.5, and
        // the built instruction wants to stand at the stop distance.
        assertEquals(0.3, b.stop(), 1e-9);
        assertEquals(0.5, b.resume(), 1e-9);
        assertEquals(0.5, b.slow(), 1e-9);
        assertEquals(0.3, b.build(new BuilderSupport()).getDesiredTargetDistance(), 1e-9);
        b.readConfig(JsonParser.parseString("{\"StopDistance\":2,\"ResumeDistance\":1}"));
        // A resume distance below the stop distance is raised to 0.2 above it, 2.2 for a stop of
        // 2; the slow-down distance then comes out at 4.25.
        assertEquals(2.2, b.resume(), 1e-9);
        assertEquals(4.25, b.slow(), 1e-9);
    }

    @Test
    void waitsFacingStillOwnerWhoHoldsCharcoal() throws Exception {
        World w = SparkTestHost.world();
        PlayerRef p = SparkTestHost.player(w, 0.5, 0.5);
        InventoryComponent hand = w.getStore().getComponent(p.getReference(), InventoryComponent.getComponentType());
        // While the owner holds charcoal the pet is expected to wait.
        hand.setItemInHand(new ItemStack("Ingredient_Charcoal", 1));
        Ref<EntityStore> pet = pet(w, p, -2.5, 6, -0.5);
        SparkTestHost.run(w, 1.5);
        Vector3d here = at(w, pet);
        assertEquals(-2.5, here.x, 1e-9);
        assertEquals(-0.5, here.z, 1e-9);
        // From the pet at (-2.5, -0.5) the owner at (0.5, 0.5) lies 3 along x and 1 along z, so
        // facing it means yaw atan2(-3, -1).
        assertEquals((float) Math.atan2(-3.0, -1.0), yaw(w, pet), 1e-4);
        // With a stick in hand the pet is expected to move, more than 1 within a second.
        hand.setItemInHand(new ItemStack("Ingredient_Stick", 1));
        SparkTestHost.run(w, 1.0);
        assertTrue(at(w, pet).distance(here) > 1.0, "pet kept waiting without charcoal");
    }

    @Test
    void risesStraightUpOverPillaringOwner() throws Exception {
        World w = SparkTestHost.world();
        PlayerRef builder = SparkTestHost.player(w, 0.5, 0.5);
        // The pet starts one block beside the owner and half a block above its feet.
        Ref<EntityStore> climber = pet(w, builder, 1.5, 5.5, 0.5);
        Vector3d o = SparkTestHost.position(w, builder.getReference());
        MovementStates s = states(w, builder);
        int[] tick = {0};
        double[] ground = {o.y};
        // Each 0.6 s the owner jumps 1.1 up, puts a block under its feet and lands on it.
        w.run(3, () -> {
            // A 12-tick cycle: k 0 to 5 are airborne on a sine arc peaking at 1.1 at k 5, and k 6
            // to 11 are on the ground; the offset 7 starts the run on the ground at k 7.
            int k = (tick[0]++ + 7) % 12;
            s.onGround = k >= 6;
            if (k < 6) o.y = ground[0] + 1.1 * Math.sin(Math.PI / 12 * (k + 1));
            if (k == 6) {
                // At k 6 the block goes into the cell under the owner and the owner stands one
                // higher; this happens on ticks 11, 23, 35, 47 and 59, so 5 blocks in 3 s raise
                // the owner from y 5 to 10.
                w.fill(0, (int) ground[0], 0, 0, (int) ground[0], 0, World.Block.SOLID);
                o.y = ++ground[0];
            }
        });
        Vector3d up = at(w, climber);
        // The pet ends more than 1.5 over the owner and keeps its x and z, so it climbed straight
        // up.
        assertTrue(o.y >= 9 && up.y > o.y + 1.5, "owner " + o.y + ", pet " + up.y);
        assertEquals(1.5, up.x, 1e-6);
        assertEquals(0.5, up.z, 1e-6);
    }

    @Test
    void followsOwnerDownShaftReachedFromTheSide() throws Exception {
        World w = SparkTestHost.world();
        // A follow pet beside a 2x2 shaft at x = 0 and a band pet beside a 3x3 one at x = 10, both
        // open from the ground down to y 0, each pet 1.5 behind an owner 3 from the centre.
        List<PlayerRef> owners = new ArrayList<>();
        List<Ref<EntityStore>> pets = new ArrayList<>();
        double[] centre = new double[2];
        // Pass 0 makes a 2x2 shaft at x 0 and 1; pass 1 makes a 3x3 shaft at x 10 to 12.
        for (int i = 0, size = 2; i < 2; i++, size++) {
            int x = i * 10;
            double c = size / 2.0;
            centre[i] = x + c;
            // Solid ground at y -1 under each area gives the shaft a floor.
            w.fill(x - 4, -1, -4, x + 6, -1, 6, World.Block.SOLID);
            // Clears the shaft from y 0 to 4 out of the floor.
            w.fill(x, 0, 0, x + size - 1, 4, size - 1, World.Block.AIR);
            owners.add(SparkTestHost.player(w, centre[i] - 3, c));
            // The pet starts 1.5 behind its owner on the line through the shaft centre, one block
            // above ground.
            pets.add(SparkTestHost.pet(w, owners.get(i), "Test_Shaft", i == 0 ? FOLLOW : BAND, new Vector3d(centre[i] - 4.5, 6, c)));
        }
        // Each owner walks onto its shaft's centre and drops to the floor.
        w.run(5, () -> {
            for (int i = 0; i < 2; i++) {
                Vector3d o = SparkTestHost.position(w, owners.get(i).getReference());
                // The owner counts as on the ground while walking and once on the floor, and as
                // falling in between.
                states(w, owners.get(i)).onGround = o.x < centre[i] || o.y <= 0;
                // It walks 0.2 per tick until on the centre, then drops 0.8 per tick to y 0.
                if (o.x < centre[i]) o.x = Math.min(centre[i], o.x + 0.2);
                else o.y = Math.max(0, o.y - 0.8);
            }
        });
        for (int i = 0; i < 2; i++) {
            Vector3d o = SparkTestHost.position(w, owners.get(i).getReference()), p = at(w, pets.get(i));
            // Each pet ends down the shaft, below y 2, and within 3 of its owner.
            assertTrue(p.y < 2 && p.distance(o) < 3, "owner " + o + ", pet " + p);
        }
    }

    @Test
    void switchesToDiveInWaterAndFliesOutWhenOwnerLeavesIt() throws Exception {
        World w = SparkTestHost.world();
        // A pool at x 6 to 12, z -6 to 6, with water from y 2 to 4.
        w.fill(6, 2, -6, 12, 4, 6, World.Block.WATER);
        // A follow pet and a band pet, each with its own owner swimming in the pool.
        List<PlayerRef> owners = new ArrayList<>();
        List<Ref<EntityStore>> pets = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            owners.add(SparkTestHost.player(w, 11, 6 * i - 3));
            // The owners swim at y 2 near the pool's far side, at z -3 and 3.
            swim(w, owners.get(i), true).y = 2;
            pets.add(SparkTestHost.pet(w, owners.get(i), "Test_Pool", i == 0 ? FOLLOW : BAND, new Vector3d(7.5, 6.5, 6 * i - 3)));
        }
        SparkTestHost.run(w, 2);
        // After 2 s in the water both pet kinds use the Dive controller.
        for (Ref<EntityStore> pet : pets) assertEquals("Dive", SparkTestHost.controller(w, pet).getType());
        // The owners climb onto the bank and walk on.
        for (PlayerRef p : owners) swim(w, p, false).set(13.5, 5, SparkTestHost.position(w, p.getReference()).z);
        // Each owner walks 0.1 per tick in +x for 3 s.
        w.run(3, () -> owners.forEach(p -> SparkTestHost.position(w, p.getReference()).x += 0.1));
        for (int i = 0; i < 2; i++) {
            Vector3d o = SparkTestHost.position(w, owners.get(i).getReference()), p = at(w, pets.get(i));
            assertEquals("Fly", SparkTestHost.controller(w, pets.get(i)).getType());
            // Both pets switched to Fly, ended above the water and within 5 of their owners.
            assertTrue(p.y > 5 && p.distance(o) < 5, "owner " + o + ", pet " + p);
        }
    }

    /** Sets the player swimming or on the ground; returns its position. */
    private static Vector3d swim(World w, PlayerRef p, boolean swimming) {
        MovementStates s = states(w, p);
        // In water the player counts as in fluid and swimming and off the ground; out of it, the
        // reverse.
        s.inFluid = s.swimming = swimming;
        s.onGround = !swimming;
        return SparkTestHost.position(w, p.getReference());
    }

    @Test
    void twoPetsOfOneOwnerTakeSeparateSlots() throws Exception {
        World w = SparkTestHost.world();
        PlayerRef p = SparkTestHost.player(w, 0.5, 0.5);
        // Two pets of the same owner start 2 apart.
        Ref<EntityStore> a = pet(w, p, -4, 6, 4), b = pet(w, p, -4, 6, 6);
        SparkTestHost.run(w, 2.5);
        Vector3d pa = at(w, a), pb = at(w, b);
        // After 2.5 s they are more than 2 apart horizontally, so they are not aiming at one spot.
        assertTrue(Math.hypot(pa.x - pb.x, pa.z - pb.z) > 2.0, pa + " and " + pb);
    }

    @Test
    void petBoxedInAwayFromOwnerIsTeleportedNextToIt() throws Exception {
        World w = SparkTestHost.world();
        PlayerRef p = SparkTestHost.player(w, 0.5, 0.5);
        // The cage at x 10 keeps the pet about 9.5 from the owner.
        Vector3d spot = cage(w, 10);
        Ref<EntityStore> pet = pet(w, p, spot.x, spot.y, spot.z);
        SparkTestHost.run(w, 1.2);
        // After 1.2 s the pet is still inside the cage.
        assertTrue(at(w, pet).distance(spot) < 0.3, "left the cage early");
        SparkTestHost.run(w, 1.8);
        // By 3 s in all the pet is within 4 of the owner, so it left the cage without a way out.
        assertTrue(at(w, pet).distance(SparkTestHost.position(w, p.getReference())) < 4.0, "still at " + at(w, pet));
    }

    @Test
    void petHeldInPlaceAwayFromOwnerIsReportedStalledOnce() throws Exception {
        World w = SparkTestHost.world();
        PlayerRef p = SparkTestHost.player(w, 0.5, 0.5);
        // The cage is at x 5, and this pet's log lines are counted only from this point.
        Vector3d spot = cage(w, 5);
        pet(w, p, spot.x, spot.y, spot.z);
        int from = SparkTestHost.LOG.size();
        SparkTestHost.run(w, 1.2);
        assertEquals(0, stalls(from));
        SparkTestHost.run(w, 2.3);
        // No stall report in the first 1.2 s, and exactly one by 3.5 s however long the pet stays
        // held.
        assertEquals(1, stalls(from));
    }

    private static long stalls(int from) {
        // Counts stall lines added since index from.
        return SparkTestHost.LOG.subList(from, SparkTestHost.LOG.size()).stream().filter(m -> m.startsWith("V20 pet stalled: mode=")).count();
    }
}
