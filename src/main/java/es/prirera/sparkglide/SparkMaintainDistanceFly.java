/*
 * Steers a flying pet so it stays within a distance band around a sensed target, usually its
 * owner. Each computeSteering call reads the target position and tracks how long the owner has
 * stood still. It builds a flight context, eases the altitude towards the flight height, and then
 * tries a fixed order of behaviours: feeding pause, escape from crowding, navigation goal choice,
 * watching the owner, pillar ascent, shaft descent and finally band following. Per-instance fields
 * carry the hysteresis flags, altitude and last teleport generation between ticks; deactivate or a
 * new teleport generation clears them.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.corecomponents.BodyMotionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;
import com.hypixel.hytale.server.npc.sensorinfo.IPositionProvider;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import javax.annotation.Nullable;

import org.joml.Vector3d;

public final class SparkMaintainDistanceFly extends BodyMotionBase {
  /**
   * True only when the entity has an NPC component whose role name matches this exact string; the
   * result is passed as the last argument to SparkXPace.speed.
   */
  private static boolean isRed(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs){
    NPCEntity npc=ecs.getComponent(ref,NPCEntity.getComponentType());
    return npc!=null&&"Spark_Pet_Red_Speed".equals(npc.getRoleName());
  }
  private final double minimum;
  private final double maximum;
  private final SparkTerrainGuidance guidance=new SparkTerrainGuidance();
  private final Vector3d delta=new Vector3d();
  private final Vector3d probe=new Vector3d();
  /**
   * Refreshed from the sensor on every tick that has a position, returned by
   * getDesiredTargetEntity, and cleared on deactivate.
   */
  @Nullable private Ref<EntityStore> target;
  /**
   * Hysteresis flags: at most one band phase starts per tick, and each stays set until its own
   * stop threshold is crossed.
   */
  private boolean closing;
  private boolean retreating;
  /**
   * Last teleport generation seen; starts at 0, the value SparkNavigationEvents.observe returns on
   * an NPC's first observation.
   */
  private long seenTeleport;
  private final Vector3d previousOwner=new Vector3d();
  private boolean hasOwner;
  /**
   * Grows while the owner moves less than 0.1 between ticks, capped at 30 seconds; any larger move
   * resets it to 0.
   */
  private double ownerIdleSeconds;
  /**
   * NaN means unset, so the next tick snaps the altitude straight to flight.height instead of
   * easing towards it.
   */
  private double altitudeY=Double.NaN;

  public SparkMaintainDistanceFly(BuilderSparkMaintainDistanceFly builder){
    super(builder);
    this.minimum=builder.minDistance();
    this.maximum=builder.maxDistance();
  }

  /**
   * Midpoint of the band; for example, minimum 2 and maximum 6 give 4.
   */
  @Override public double getDesiredTargetDistance(){return(minimum+maximum)*.5;}
  @Nullable@Override public Ref<EntityStore> getDesiredTargetEntity(){return target;}

  @Override
  public void deactivate(Ref<EntityStore> ref,ExecutionSupport support,ComponentAccessor<EntityStore> ecs){
    target=null;
    closing=false;
    retreating=false;
    SparkFlightSupport.forget(ref);
    SparkWatchOwner.forget(ref);
    guidance.reset();
    seenTeleport=0L;
    altitudeY=Double.NaN;
  }

  @Override
  public boolean computeSteering(Ref<EntityStore> ref,ExecutionSupport support,@Nullable InfoProvider sensor,double dt,Steering out,ComponentAccessor<EntityStore> ecs){
    if(sensor==null||!sensor.hasPosition())return false;
    IPositionProvider position=sensor.getPositionProvider();
    if(position==null||!position.hasPosition())return false;
    target=position.getTarget();
    TransformComponent transform=ecs.getComponent(ref,TransformComponent.getComponentType());
    MotionController motion=support.getRole().getActiveMotionController();
    if(transform==null||motion==null)return false;

    Vector3d here=transform.getPosition();
    Vector3d rawTarget=new Vector3d(position.getX(),position.getY(),position.getZ());
    // Example: with dt 0.05 and the owner unchanged, idle time grows by 0.05 per tick; a negative
    // dt adds nothing.
    if(hasOwner&&previousOwner.distanceSquared(rawTarget)<.01)ownerIdleSeconds=Math.min(30d,ownerIdleSeconds+Math.max(0d,dt)); else ownerIdleSeconds=0d;
    previousOwner.set(rawTarget);hasOwner=true;

    SparkFlightSupport.Context flight=SparkFlightSupport.context(ref,target,here,rawTarget,ownerIdleSeconds,ecs);
    double horizontalOwnerDistance=Math.hypot(rawTarget.x-here.x,rawTarget.z-here.z);
    // Flight is needed when the owner is more than 2.7 away horizontally, more than 1.5 away
    // vertically, airborne or mounted.
    boolean needsFlight=horizontalOwnerDistance>2.7||Math.abs(rawTarget.y-here.y)>1.5||flight.airborneOwner||flight.mounted;
    // ensureEnvironment may swap the active controller, so the controller is read again on the
    // next line.
    if(!SparkFlightSupport.ensureEnvironment(ref,support.getRole(),ecs,flight,needsFlight||flight.ownerInWater))return false;
    motion=support.getRole().getActiveMotionController();

    // Follow point behind the owner; altitude moves towards the flight height at a limited rate.
    SparkFlightSupport.behindTarget(flight,target,rawTarget,here,motion,ecs);
    // Altitude eases towards flight.height at 6 per second when climbing, the owner is airborne or
    // mounted, and otherwise at 2.4 per second; climb clearance snaps it at once. Example: dt 0.05
    // at 2.4 allows 0.12, so an altitude of 10 aiming for 12 becomes 10.12.
    if(flight.climbClearance)altitudeY=flight.height;
    if(!Double.isFinite(altitudeY))altitudeY=flight.height;
    double altitudeGap=Math.max(0d,dt)*((flight.climbClearance||flight.airborneOwner||flight.mounted)?6.0d:2.4d);
    altitudeY+=Math.max(-altitudeGap,Math.min(altitudeGap,flight.height-altitudeY));
    // A dive controller picks its own exit height unless the owner is in water; in water the goal
    // takes the owner's own y.
    if(motion instanceof MotionControllerSparkDive dive&&!flight.ownerInWater)flight.target.y=dive.exitTargetY(ref,ecs);
    else flight.target.y=flight.ownerInWater?rawTarget.y:altitudeY;
    // Surface flight overrides the goal with a purely vertical one at the current x and z.
    if(SparkFlightSupport.surfaceFlight(ref))flight.target.set(here.x,SparkFlightSupport.surfaceFlightTarget(ref),here.z);
    SparkFlightSupport.finishLanding(ref,support.getRole(),ecs,flight,ownerIdleSeconds);
    // finishLanding may switch controllers again; only the three spark controllers are steered
    // here, and any other controller makes the call return false.
    motion=support.getRole().getActiveMotionController();
    if(!(motion instanceof MotionControllerSparkGlideFly)&&!(motion instanceof MotionControllerSparkDive)&&!(motion instanceof MotionControllerSparkIndependent))return false;

    SparkStuckRecovery.check(ref,here,rawTarget,dt,motion,ecs);
    // A new teleport generation invalidates the per-follow state.
    long generation=SparkNavigationEvents.observe(ref,here);
    // A jump to a new generation discards guidance, band flags and altitude, so stale state from
    // before the teleport is not reused.
    if(generation!=seenTeleport){seenTeleport=generation;guidance.reset();closing=false;retreating=false;altitudeY=Double.NaN;}
    // While the feeding pause holds, the pet turns to face the owner only if the owner is more
    // than 0.2 away horizontally, and otherwise holds still.
    if(SparkFlightSupport.feedingPause(target,here,rawTarget,flight,ecs)){
      out.clear();
      double feedX=rawTarget.x-here.x;double feedZ=rawTarget.z-here.z;
      if(feedX*feedX+feedZ*feedZ>.04){out.setYaw((float)Math.atan2(-feedX,-feedZ));out.setRelativeTurnSpeed(.45);}
      out.setTranslation(0d,0d,0d);
      if(motion instanceof MotionControllerSparkGlideFly f)f.requestHold();
      if(motion instanceof MotionControllerSparkIndependent i)i.requestHold();
      return true;
    }

    double horizontalDistance=Math.hypot(here.x-rawTarget.x,here.z-rawTarget.z);
    // When the pet is crowding the owner (within 1.15 horizontally and 1.55 vertically), it backs
    // off 1.2 horizontally; if it is almost exactly above, within 0.2, it uses +x as the
    // direction. steer receives delta, and delta is then used as the translation; if steering
    // fails, the pet holds.
    if(!flight.climbClearance&&horizontalDistance<1.15d&&Math.abs(here.y-rawTarget.y)<1.55d){
      delta.set(here.x-rawTarget.x,0d,here.z-rawTarget.z);
      if(delta.lengthSquared()<.04d)delta.set(1d,0d,0d);
      delta.normalize();
      Vector3d escape=new Vector3d(here).fma(1.2d,delta);
      out.clear();
      if(guidance.steer(ref,here,escape,motion,ecs,dt,delta)){
        out.setTranslation(new Vector3d(delta));
        out.setTranslationRelativeSpeed(.30d);
      }else{
        out.setTranslation(0d,0d,0d);
        if(motion instanceof MotionControllerSparkGlideFly f)f.requestHold();
        if(motion instanceof MotionControllerSparkIndependent i)i.requestHold();
      }
      return true;
    }

    boolean navigationTrail=false;
    // Goal arbitration is skipped while climbing, when the owner is in water, or while diving;
    // navigationTrail is set when the chosen goal moved more than 0.2 from the role goal.
    if(!flight.climbClearance&&!flight.ownerInWater&&!(motion instanceof MotionControllerSparkDive)){
      Vector3d roleGoal=new Vector3d(flight.target);
      Vector3d effectiveGoal=SparkNavigationCoordinator.choose(ref,target,here,rawTarget,flight.target,motion,ecs,dt);
      navigationTrail=effectiveGoal.distanceSquared(roleGoal)>.04;
      flight.target.set(effectiveGoal);
    }
    // Watching mirrors the feeding pause: face the owner and hold.
    if(SparkWatchOwner.watch(ref,target,here,rawTarget,dt,flight.climbClearance||flight.ownerInWater||flight.airborneOwner||flight.mounted,navigationTrail,motion,ecs)){out.clear();
      double watchX=rawTarget.x-here.x;double watchZ=rawTarget.z-here.z;
      if(watchX*watchX+watchZ*watchZ>.04){out.setYaw((float)Math.atan2(-watchX,-watchZ));out.setRelativeTurnSpeed(.45);}
      out.setTranslation(0d,0d,0d);
      if(motion instanceof MotionControllerSparkGlideFly f)f.requestHold();
      if(motion instanceof MotionControllerSparkIndependent i)i.requestHold();
      return true;
    }

    // Pillar ascent: when climbing and the goal is more than 0.4 above, probe up to 4.5 upward. It
    // then needs more than 0.70 of free space and a valid spot min(0.65, free - 0.10) above; for
    // example, 2 of free space checks 0.65 above.
    if(flight.climbClearance&&(motion instanceof MotionControllerSparkGlideFly||motion instanceof MotionControllerSparkIndependent)&&flight.target.y>here.y+.4d){
      Vector3d upward=new Vector3d(here.x,here.y+Math.min(4.5d,flight.target.y-here.y),here.z);
      ProbeMoveData upProbe=new ProbeMoveData();
      Vector3d upwardDirection=new Vector3d(upward).sub(here);
      upProbe.setPosition(here).setDirection(upwardDirection);
      double safeUp=motion.probeMove(ref,upProbe,ecs);
      if(Double.isFinite(safeUp)&&safeUp>.70d&&motion.isValidPosition(new Vector3d(here).add(0d,Math.min(.65d,safeUp-.10d),0d),ecs)){
        out.clear();
        if(motion instanceof MotionControllerSparkGlideFly f)f.requestPillarAscent();
        if(motion instanceof MotionControllerSparkIndependent f)f.requestPillarAscent();
        out.setTranslation(0d,0d,0d);
        return true;
      }
    }

    // Shaft descent: when the goal is more than 1.15 below and within 0.48 horizontally, probe
    // down min(0.9, gap). It needs more than 0.55 free and a valid spot min(0.38, free - 0.08)
    // below.
    if(!flight.climbClearance&&(motion instanceof MotionControllerSparkGlideFly || motion instanceof MotionControllerSparkIndependent)&&flight.target.y<here.y-1.15d&&Math.hypot(flight.target.x-here.x,flight.target.z-here.z)<.48d){
      ProbeMoveData downProbe=new ProbeMoveData();
      double requested=Math.min(.90d,here.y-flight.target.y);Vector3d down=new Vector3d(0d,-requested,0d);
      downProbe.setPosition(here).setDirection(down);
      double freeDown=motion.probeMove(ref,downProbe,ecs);
      if(Double.isFinite(freeDown)&&freeDown>.55d&&motion.isValidPosition(new Vector3d(here).add(0d,-Math.min(.38d,freeDown-.08d),0d),ecs)){
        out.clear();
        if(motion instanceof MotionControllerSparkGlideFly f)f.requestShaftDescent();
        if(motion instanceof MotionControllerSparkIndependent f)f.requestShaftDescent();
        out.setTranslation(0d,0d,0d);
        return true;
      }
    }

    delta.set(flight.target).sub(here);
    double distance=delta.length();
    // Goals beyond 22 or non-finite distances give up steering for this tick.
    if(!Double.isFinite(distance)||distance>22d)return false;
    // On a trail or a surface flight the pet keeps closing until it is within 0.1 of the goal,
    // ignoring the band.
    if(navigationTrail||SparkFlightSupport.surfaceFlight(ref)){
      closing=distance>.1d;retreating=false;
    }else{
      // Band hysteresis: closing starts beyond maximum + 0.25 and stops at maximum - 0.30, and
      // retreating starts below minimum - 0.25 and stops at minimum + 0.30. With a band of 2 to 6,
      // closing starts past 6.25 and ends at 5.7.
      if(closing&&distance<=maximum-.30d)closing=false;
      if(retreating&&distance>=minimum+.30d)retreating=false;
      if(!closing&&!retreating){
        if(distance>maximum+.25d)closing=true;
        if(distance<minimum-.25d)retreating=true;
      }
    }

    out.clear();
    // The 0.001 floor keeps the normalisation from dividing by almost zero; the guidance candidate
    // lies at most 4 ahead.
    if((closing||retreating)&&distance>=.001d){
      delta.div(distance);
      if(retreating)delta.negate();
      Vector3d candidate=new Vector3d(here).fma(Math.min(4d,distance),delta);
      if(!guidance.steer(ref,here,candidate,motion,ecs,dt,delta)){
        out.setTranslation(0d,0d,0d);
        if(motion instanceof MotionControllerSparkGlideFly f)f.requestHold();
        if(motion instanceof MotionControllerSparkIndependent f)f.requestHold();
        return true;
      }
      out.setTranslation(new Vector3d(delta));
      // Retreating uses speed 0.32. Closing passes SparkXPace a base of (distance - minimum) / 3
      // clamped to 0.25 to 0.8; for example, distance 4 with minimum 2 gives 0.667.
      out.setTranslationRelativeSpeed(retreating?.32d:SparkXPace.speed(ref,target,rawTarget,Math.min(0.8d,Math.max(0.25d,(distance-minimum)/3d)),distance,navigationTrail,motion,flight.mounted,isRed(ref,ecs)));
    }else{
      out.setTranslation(0d,0d,0d);
      if(motion instanceof MotionControllerSparkGlideFly f)f.requestHold();
      if(motion instanceof MotionControllerSparkIndependent f)f.requestHold();
    }
    return true;
  }
}
