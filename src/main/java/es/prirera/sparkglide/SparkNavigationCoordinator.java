/*
 * Picks the effective navigation goal for a pet following its owner, trying passage, then route,
 * then trail navigation. Goals from route and trail navigation then go through the convoy
 * adjustment, while a passage goal is used unchanged. Every choice also updates per-NPC stall
 * diagnostics in a shared concurrent map and logs a throttled message when the pet seems stuck.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.joml.Vector3d;

final class SparkNavigationCoordinator {
  private static final Logger LOG=Logger.getLogger("SparkMotionX.V20.Navigation");
  private static final ConcurrentHashMap<Ref<EntityStore>,Diagnostic> STATUS=new ConcurrentHashMap<>();
  private SparkNavigationCoordinator(){}

  static Vector3d choose(Ref<EntityStore> npc,Ref<EntityStore> owner,Vector3d current,Vector3d ownerPosition,Vector3d roleGoal,MotionController motion,ComponentAccessor<EntityStore> ecs,double dt){
    // With no valid owner or controller, the role goal is returned unchanged and no diagnostics
    // are recorded.
    if(owner==null||!owner.isValid()||motion==null)return roleGoal;
    // Passage first, then a planned route, then the trail.
    Vector3d passage=SparkPassageNavigator.choose(npc,owner,current,ownerPosition,roleGoal,motion,ecs);
    String mode="normal"; Vector3d goal;
    if(passage!=null){goal=passage;mode="passage";}
    else{Vector3d route=SparkXRoutes.choose(npc,owner,current,ownerPosition,roleGoal,motion,ecs);if(route!=null){goal=route;mode="route";}
      else{goal=SparkTrailNavigation.choose(npc,owner,current,ownerPosition,roleGoal,motion,ecs);mode=goal.distanceSquared(roleGoal)>.04d?"trail":"normal";}
    }
    // Passage targets are used as-is; every other goal goes through the convoy adjustment.
    if(!"passage".equals(mode))goal=SparkXConvoy.adjust(npc,owner,current,goal,motion,ecs);
    logStall(npc,owner,current,ownerPosition,goal,mode,dt);
    return goal;
  }

  private static void logStall(Ref<EntityStore> npc,Ref<EntityStore> owner,Vector3d current,Vector3d ownerPosition,Vector3d goal,String mode,double dt){
    // Diagnostics are kept per NPC and reset whenever the followed owner ref changes.
    long now=System.nanoTime();Diagnostic d=STATUS.computeIfAbsent(npc,k->new Diagnostic());d.lastSeen=now;
    if(d.owner==null||!d.owner.equals(owner)){d.owner=owner;d.idle=0d;d.seen=false;}
    // The first sample counts as a move of 1, so it never adds stall time.
    double distance=current.distance(ownerPosition);double moved=d.seen?current.distance(d.last):1d;d.last.set(current);d.seen=true;
    // Stalled means more than 3.5 from the owner and less than 0.035 of movement since the last
    // call; each call adds dt capped at 0.2, so at least 9 calls pass before 1.6 is exceeded.
    if(distance>3.5d&&moved<.035d)d.idle+=Math.max(0d,Math.min(dt,.2d));else d.idle=0d;
    // Reports are limited to one every 5 seconds per NPC.
    if(d.idle>1.6d&&now-d.reportedAt>5_000_000_000L){
      d.reportedAt=now;
      LOG.info(String.format(Locale.ROOT,
        "V20 pet stalled: mode=%s ownerDeltaY=%.2f ownerDistance=%.2f goalDeltaY=%.2f goalHorizontal=%.2f",
        mode,ownerPosition.y-current.y,distance,goal.y-current.y,Math.hypot(goal.x-current.x,goal.z-current.z)));
    }
    // Above 128 entries, the map is pruned of invalid refs and of entries unseen for 120 seconds.
    if(STATUS.size()>128)STATUS.entrySet().removeIf(e->!e.getKey().isValid()||now-e.getValue().lastSeen>120_000_000_000L);
  }

  private static final class Diagnostic{Ref<EntityStore> owner;final Vector3d last=new Vector3d();boolean seen;double idle;long reportedAt;long lastSeen;}
}
