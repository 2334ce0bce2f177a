/*
 * With recovery switched off by a system property, a pet 20 blocks from its owner must still get
 * its owner identity recorded, but must not be brought back after a second of ticks.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.junit.jupiter.api.Test;

/** Runs in its own JVM with -Dsparkx.recovery=false (see pom.xml). */
class SparkXFlagsTest {
    @Test
    void recoveryFlagOffLeavesAFarPetBehind() throws Exception {
        World world = SparkTestHost.world();
        PlayerRef player = SparkTestHost.player(world, 0.5, 0.5);
        Ref<EntityStore> pet = SparkOwnerRecoverySystemTest.owned(world, player, "Spark_Pet_Yellow", 20.5, 0.5);
        // 1.0 s is longer than the 0.6 s in which the recovery test expects such a pet to be
        // brought back with recovery on.
        SparkTestHost.run(world, 1.0);
        assertTrue(SparkOwnerRecoverySystemTest.identity(world, pet) != null, "the owner is still recorded");
        // The pet starts 20 blocks away, so anything over 15 shows it was not moved next to the
        // owner.
        assertTrue(SparkTestHost.position(world, pet).distance(SparkTestHost.position(world, player.getReference())) > 15.0);
    }
}
