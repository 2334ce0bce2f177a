/*
 * Tests owner recovery: which pets get a SparkOwnerIdentity recorded, and when a pet far from its
 * owner is moved back beside it. Pets come from still(), a role with a Fly controller and no body
 * motion, so a change of position here is expected to come from recovery and not from following.
 * The helpers still, owned and identity are also used by the identity, protection and flag tests.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.group.EntityGroup;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SparkOwnerRecoverySystemTest {
    /** A pet that stays where it is put: controllers only, no body motion. */
    static Ref<EntityStore> still(World world, String roleName, double x, double z) {
        // y 6 is one block above the standing height GROUND, which is 5.
        return SparkTestHost.spawn(world, SparkTestHost.role(roleName, null, "{\"Type\":\"SparkMotionFly\"}"), new Vector3d(x, 6, z));
    }

    /** A still pet marked with the player as its "Owner". */
    static Ref<EntityStore> owned(World world, PlayerRef owner, String roleName, double x, double z) {
        Ref<EntityStore> pet = still(world, roleName, x, z);
        // The Owner mark holds the player's entity reference, not its UUID.
        SparkTestHost.markOwner(world, pet, owner.getReference());
        return pet;
    }

    static SparkOwnerIdentity identity(World world, Ref<EntityStore> pet) {
        // Gives null when no identity was recorded for the pet.
        return world.getStore().getComponent(pet, SparkOwnerIdentity.getComponentType());
    }

    @Test
    void recordsOwnerFromMarkOrFlockLeaderPlayersOnly() throws Exception {
        // There are four cases. Spark_Pet_Yellow is marked with the player. Pet_Kira is unmarked
        // but listed in a flock led by the player. Spark_Pet_Blue is marked with another NPC as
        // owner. Wild_Bird is marked with the player. Since all four share the same still() role
        // body, the role name is the only thing setting Wild_Bird apart.
        World world = SparkTestHost.world();
        Store<EntityStore> store = world.getStore();
        PlayerRef player = SparkTestHost.player(world, 0.5, 0.5);
        Ref<EntityStore> marked = owned(world, player, "Spark_Pet_Yellow", 2, 0);
        Ref<EntityStore> flocked = still(world, "Pet_Kira", -2, 0);
        // The flock is an entity of its own that holds the EntityGroup, and the pet appears only
        // in its member list.
        Ref<EntityStore> flock = store.addEntity();
        EntityGroup group = new EntityGroup(player.getReference());
        group.add(flocked);
        store.addComponent(flock, EntityGroup.getComponentType(), group);
        Ref<EntityStore> npcMarked = still(world, "Spark_Pet_Blue", 0, 2);
        SparkTestHost.markOwner(world, npcMarked, marked);
        Ref<EntityStore> unlisted = owned(world, player, "Wild_Bird", 0, -2);

        // 0.1 s of ticks is allowed for the owners to be recorded.
        SparkTestHost.run(world, 0.1);

        assertEquals(player.getUuid(), identity(world, marked).getOwnerUuid());
        assertEquals(player.getUuid(), identity(world, flocked).getOwnerUuid());
        assertNull(identity(world, npcMarked));
        assertNull(identity(world, unlisted));
    }

    @Test
    void bringsBackAFarPetAtMostOncePerFiveSeconds() throws Exception {
        // The pet starts 20 blocks from the owner along x. It must land within 4 blocks of the
        // owner, on a spot where its collision box is free.
        World world = SparkTestHost.world();
        PlayerRef player = SparkTestHost.player(world, 0.5, 0.5);
        Ref<EntityStore> pet = owned(world, player, "Spark_Pet_Pink", 20.5, 0.5);
        Vector3d owner = SparkTestHost.position(world, player.getReference());

        SparkTestHost.run(world, 0.6);
        Vector3d landed = new Vector3d(SparkTestHost.position(world, pet));
        assertTrue(landed.distance(owner) < 4.0, "rescued to " + landed);
        assertTrue(world.isFree(SparkTestHost.controller(world, pet).getCollisionBoundingBox(), landed));

        // The pet is put back 20 blocks out right after the first rescue.
        SparkTestHost.position(world, pet).set(20.5, 6, 0.5);
        // At most 0.6 + 1.5 = 2.1 s of ticks have passed since the first rescue, which is under 5
        // s, so the pet must still be more than 15 blocks away.
        SparkTestHost.run(world, 1.5);
        assertTrue(SparkTestHost.position(world, pet).distance(owner) > 15.0, "rescued again within 5 s");
    }

    @Test
    void reconnectedOwnerIsMarkedAgainAndANearerPetBroughtBack() throws Exception {
        // An 8-block gap is not enough to bring the pet back while the owner is unchanged. Once
        // the same UUID rejoins as a new PlayerRef, both the mark and the pet's position are
        // expected to follow the new reference.
        World world = SparkTestHost.world();
        Store<EntityStore> store = world.getStore();
        PlayerRef first = SparkTestHost.player(world, 0.5, 0.5);
        Ref<EntityStore> pet = owned(world, first, "Spark_Pet_White", 8.5, 0.5);
        SparkTestHost.run(world, 0.5);
        assertTrue(SparkTestHost.position(world, pet).x > 8.0, "a pet 8 blocks away stays while the owner is unchanged");

        Universe.get().removePlayer(first);
        // Same UUID, but a new PlayerRef and entity reference, standing at the origin.
        PlayerRef again = Universe.get().addPlayer(world, first.getUuid(), new Vector3d(0.5, SparkTestHost.GROUND, 0.5));
        SparkTestHost.run(world, 0.5);

        // assertSame: the mark must hold the rejoined player's new reference, not the removed one.
        assertSame(again.getReference(), MarkedEntitySupport.get(pet, store).getMarkedEntityRef("Owner"));
        assertTrue(SparkTestHost.position(world, pet).distance(SparkTestHost.position(world, again.getReference())) < 4.0);
    }
}
