/*
 * Detects teleports as jumps of more than 4 between successive observations of an NPC, giving that
 * NPC a fresh number from one shared counter. Callers compare the returned generation with the
 * last one they saw and reset their own state on a change. Each observation is also forwarded to
 * SparkRecoveryX, and each detected jump to SparkStuckRecovery.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joml.Vector3d;

/** Tracks teleport generations per NPC ref. */
final class SparkNavigationEvents{
  private static final long TTL=180_000_000_000L;
  private static final AtomicLong NEXT=new AtomicLong();
  private static final ConcurrentHashMap<Ref<EntityStore>,Position> POSITIONS=new ConcurrentHashMap<>();
  private SparkNavigationEvents(){}

  static long observe(Ref<EntityStore> npc,Vector3d current){
    SparkRecoveryX.observe(npc,current);
    long now=System.nanoTime();Position p=POSITIONS.get(npc);
    // The first observation records the position and reports generation 0.
    if(p==null){POSITIONS.put(npc,new Position(current,now));return 0L;}
    // incrementAndGet starts at 1, so a detected jump never yields 0 and always differs from any
    // earlier value.
    if(p.last.distanceSquared(current)>16d){p.generation=NEXT.incrementAndGet();SparkStuckRecovery.afterTeleport(npc);}
    p.last.set(current);p.seenAt=now;
    // Above 128 entries, invalid refs and entries unseen for 180 seconds are dropped.
    if(POSITIONS.size()>128)POSITIONS.entrySet().removeIf(e->!e.getKey().isValid()||now-e.getValue().seenAt>TTL);
    return p.generation;
  }
  static long generation(Ref<EntityStore> npc){Position p=POSITIONS.get(npc);return p==null?0L:p.generation;}
  static void forget(Ref<EntityStore> npc){POSITIONS.remove(npc);}

  private static class Position{
    final Vector3d last=new Vector3d();
    long generation;long seenAt;
    Position(Vector3d l,long n){last.set(l);seenAt=n;}
  }
}
