/*
 * Drives the SparkMaintainDistanceFly body motion, set to a band of 2 to 4 blocks, by spawning
 * three pets, each beside its own owner, and ticking the world. It then reads the band back from
 * the motion's builder to check how MinDistance and MaxDistance are corrected. The owners stand at
 * x -15.5, 0.5 and 15.5, 15 blocks apart, and all three pets share one role name and one band.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SparkMaintainDistanceFlyTest {
    /**
     * MinDistance 2 and MaxDistance 4. The first test checks where the pets end against 4.25, a
     * quarter block past MaxDistance.
     */
    private static final String BAND = "{\"Type\":\"SparkMaintainDistanceFly\",\"MinDistance\":2,\"MaxDistance\":4}";

    /** A pet of its own still owner at (x, 5, 0.5), placed at the given offset from the owner. */
    private static Ref<EntityStore> pet(World w, double x, double dx, double dy, double dz) {
        PlayerRef owner = SparkTestHost.player(w, x, 0.5);
        // The offsets are added to the owner's x, to standing height 5 and to z 0.5, so dy = 1
        // puts the pet one block above the owner's feet.
        return SparkTestHost.pet(w, owner, "Test_Band", BAND, new Vector3d(x + dx, 5 + dy, 0.5 + dz));
    }

    @Test
    void closesInBacksOffAndPushesOverlappingPetOut() throws Exception {
        World w = SparkTestHost.world();
        // An owner facing -z is followed from 2.05 behind it, 0.95 above its feet.
        Ref<EntityStore> far = pet(w, 0.5, 0, 1, 10), near = pet(w, -15.5, 0, 1, 3.05), over = pet(w, 15.5, 0.4, 0.5, 0);
        // The far pet starts 7.95 behind the follow spot at z 2.55, and the near pet starts 1.0
        // behind it, at z 3.55. The overlapping pet starts only 0.4 to the side of its owner,
        // inside it.
        SparkTestHost.run(w, 2.5);
        assertTrue(SparkTestHost.position(w, far).distance(0.5, 5.95, 2.55) < 4.25, "far pet at " + SparkTestHost.position(w, far));
        double backed = SparkTestHost.position(w, near).distance(-15.5, 5.95, 2.55);
        // The near pet must end more than 2.0 from the spot yet within 4.25 of it, so it is
        // expected to move off the spot rather than settle on it.
        assertTrue(backed > 2.0 && backed < 4.25, "near pet " + backed + " from its spot");
        Vector3d out = SparkTestHost.position(w, over);
        // Only the horizontal distance from the owner counts here, and 1.15 is the least clearance
        // accepted.
        assertTrue(Math.hypot(out.x - 15.5, out.z - 0.5) >= 1.15, "still overlapping at " + out);
    }

    @Test
    void builderKeepsMaxDistanceBeyondMinDistance() throws Exception {
        SparkTestHost.load();
        // readConfig on the registered core component type returns the builder, which is cast so
        // its parsed values can be read.
        var b = (BuilderSparkMaintainDistanceFly) NPCPlugin.get().getCoreComponentType("SparkMaintainDistanceFly").get()
                .readConfig(JsonParser.parseString("{\"MinDistance\":0,\"MaxDistance\":-1}"));
        // A MinDistance of 0 is raised to 0.3.
        assertEquals(0.3, b.minDistance(), 1e-9);
        // A negative MaxDistance ends 0.3 beyond the corrected minimum: 0.3 + 0.3 = 0.6.
        assertEquals(0.6, b.maxDistance(), 1e-9);
        b.readConfig(JsonParser.parseString("{\"MinDistance\":3,\"MaxDistance\":1}"));
        // This reads again into the same builder: MaxDistance 1 lies below MinDistance 3, so 3 +
        // 0.3 = 3.3 is expected.
        assertEquals(3.3, b.maxDistance(), 1e-9);
    }
}
