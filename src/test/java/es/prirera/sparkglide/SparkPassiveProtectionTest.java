/*
 * Checks that a pet is kept out of hostile targeting. Under a blackboard attitude view for
 * HOSTILE, a boar must regard the pet as FRIENDLY while the pet still regards the boar as HOSTILE.
 * A pet stored as the boar's closest hostile must be cleared, while the wolf's closest hostile,
 * the boar, is left alone.
 */
package es.prirera.sparkglide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.hypixel.hytale.builtin.npccombatactionevaluator.memory.TargetMemory;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.blackboard.Blackboard;
import com.hypixel.hytale.server.npc.blackboard.view.attitude.AttitudeView;

import org.junit.jupiter.api.Test;

class SparkPassiveProtectionTest {
    @Test
    void petsAreFriendlyAndNeverTheClosestHostile() throws Exception {
        World world = SparkTestHost.world();
        Store<EntityStore> store = world.getStore();
        AttitudeView hostileView = new AttitudeView(Attitude.HOSTILE);
        // The view is added to the store's blackboard resource, and getAttitude is later asked of
        // this same instance.
        store.getResource(Blackboard.getResourceType()).addView(hostileView);
        // The pet has no Owner mark, so it is expected to be protected without being owned.
        Ref<EntityStore> pet = SparkOwnerRecoverySystemTest.still(world, "Spark_Pet_Red_Speed", 2, 0);
        Ref<EntityStore> boar = SparkOwnerRecoverySystemTest.still(world, "Boar", -2, 0);
        Ref<EntityStore> wolf = SparkOwnerRecoverySystemTest.still(world, "Wolf", 0, 2);
        TargetMemory boarMemory = new TargetMemory();
        boarMemory.setClosestHostile(pet);
        store.addComponent(boar, TargetMemory.getComponentType(), boarMemory);
        TargetMemory wolfMemory = new TargetMemory();
        wolfMemory.setClosestHostile(boar);
        store.addComponent(wolf, TargetMemory.getComponentType(), wolfMemory);

        // A single 0.05 s tick is given for the boar's memory to be cleared.
        SparkTestHost.run(world, 0.05);

        assertEquals(Attitude.FRIENDLY, hostileView.getAttitude(boar, 0, pet, store));
        // Attitude here is one-way: the pet's view of the boar stays HOSTILE.
        assertEquals(Attitude.HOSTILE, hostileView.getAttitude(pet, 0, boar, store));
        assertNull(boarMemory.getClosestHostile());
        // The wolf's memory holds a non-pet target and must keep it.
        assertSame(boar, wolfMemory.getClosestHostile());
    }
}
