/*
 * Saves a pet's recorded owner through EntityStore.REGISTRY and loads the document into an entity
 * of a second world. It checks that the owner UUID survives and is stored as BSON binary of the
 * standard UUID subtype.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonBinarySubType;
import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

class SparkOwnerIdentityTest {
    @Test
    void ownerIdentitySurvivesSaveAndLoad() throws Exception {
        World world = SparkTestHost.world();
        PlayerRef player = SparkTestHost.player(world, 0.5, 0.5);
        Ref<EntityStore> pet = SparkOwnerRecoverySystemTest.owned(world, player, "Grass_Pet", 2, 0);
        // One 0.05 s tick lets the plug-in record the SparkOwnerIdentity from the Owner mark
        // before the save.
        SparkTestHost.run(world, 0.05);

        BsonDocument saved = EntityStore.REGISTRY.save(world.getStore(), pet);
        assertEquals(BsonBinarySubType.UUID_STANDARD.getValue(),
                saved.getDocument("SparkOwnerIdentity").getBinary("OwnerUUID").getType());
        World later = SparkTestHost.world();
        // This is a bare entity in a fresh world, with no mark and no role, so the owner UUID read
        // back has only the saved document to come from.
        Ref<EntityStore> loaded = later.getStore().addEntity();
        EntityStore.REGISTRY.load(later.getStore(), loaded, saved);
        assertEquals(player.getUuid(), SparkOwnerRecoverySystemTest.identity(later, loaded).getOwnerUuid());
    }
}
