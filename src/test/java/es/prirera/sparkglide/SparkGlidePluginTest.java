/*
 * Checks what loading the plug-in through SparkTestHost.load registers. Each of six Spark type
 * names must map to its own builder class, and SparkOwnerIdentity must be a registered component
 * under that name with its own codec. The entity store must hold exactly two systems, owner
 * recovery and passive protection, and a startup line naming the plug-in and its version must be
 * logged.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SparkGlidePluginTest {
    @Test
    void setupRegistersTypesComponentAndSystems() throws Exception {
        SparkTestHost.load();
        Map<String, Class<?>> builders = Map.of("SparkMotionFly", BuilderSparkMotionFly.class, "SparkMotionX", BuilderSparkMotionX.class,
                "SparkIndependent", BuilderSparkIndependent.class, "SparkGlideFollow", BuilderSparkGlideFollow.class,
                "SparkMaintainDistanceFly", BuilderSparkMaintainDistanceFly.class, "SparkMotionDive", BuilderSparkMotionDive.class);
        // assertSame on the class needs the exact builder class, not a subclass.
        builders.forEach((name, type) -> assertSame(type, NPCPlugin.get().getCoreComponentType(name).get().getClass(), name));
        assertNotNull(SparkOwnerIdentity.getComponentType());
        assertSame(SparkOwnerIdentity.getComponentType(), EntityStore.REGISTRY.getComponentType("SparkOwnerIdentity"));
        assertSame(SparkOwnerIdentity.CODEC, SparkOwnerIdentity.getComponentType().getCodec());
        // Exactly two systems, so any further system registered would fail this test.
        assertEquals(2, EntityStore.REGISTRY.getSystems().size());
        assertTrue(EntityStore.REGISTRY.getSystems().stream().anyMatch(s -> s instanceof SparkOwnerRecoverySystem));
        assertTrue(EntityStore.REGISTRY.getSystems().stream().anyMatch(s -> s instanceof SparkPassiveProtection));
        assertTrue(SparkTestHost.LOG.stream().anyMatch(m -> m.startsWith("SparkGlide 0.9.16: ")));
    }
}
