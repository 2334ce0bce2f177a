/*
 * Steers a following NPC toward the position its sensor reports, normally the owner, and keeps its
 * flight altitude, hold and approach state across ticks in fields. Each computeSteering call runs
 * in a fixed order: it tracks how long the owner has stood still, asks SparkFlightSupport for a
 * flight context and environment, smooths the target height, and resets state after navigation
 * events or large jumps. It then tries a feeding pause, pillar ascent, owner watching and shaft
 * descent in turn, and otherwise applies stop/resume hysteresis and terrain guidance. The motion
 * controller is read again after each helper that takes the role, and deactivate clears most of
 * the per-follow state.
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

public final class SparkGlideFollow extends BodyMotionBase {
    /**
     * True only when the entity has an NPCEntity component whose role name equals the literal
     * exactly; the result is passed as the last argument of SparkXPace.speed.
     */
    private static boolean isRed(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) { var npc = ecs.getComponent(ref, NPCEntity.getComponentType()); return npc != null && "Spark_Pet_Red_Speed".equals(npc.getRoleName()); }
    /**
     * Approach stops once the distance falls to this value or below, and it is also reported as
     * the desired target distance.
     */
    private final double stop;
    private final double resume;
    /**
     * Distance at which full relative speed is reached: the speed is distance / slow, clamped to
     * 0.18..1.
     */
    private final double slow;
    /**
     * Position from the last tick, valid only once hasPrevious is set, and used to detect jumps of
     * more than 4 blocks.
     */
    private final Vector3d previous = new Vector3d();
    private final Vector3d probe = new Vector3d();
    private final Vector3d desired = new Vector3d();
    private final Vector3d held = new Vector3d();
    /**
     * Last value returned by SparkNavigationEvents.observe; any change resets guidance, approach
     * and altitude.
     */
    private long seenTeleport;
    private boolean hasPrevious;
    private boolean approaching;
    private double holdTime;
    private int side = 1;
    private final SparkTerrainGuidance guidance = new SparkTerrainGuidance();
    private final Vector3d lastOwner = new Vector3d();
    private boolean haveOwner;
    private double stationaryTime;
    /**
     * NaN means no altitude has been set yet, and the next tick seeds it from flight.height.
     */
    private double altitudeY = Double.NaN;
    @Nullable private Ref<EntityStore> targetRef;

    public SparkGlideFollow(BuilderSparkGlideFollow builder) {
        super(builder);
        this.stop = builder.stop();
        this.resume = builder.resume();
        this.slow = builder.slow();
    }

    @Override public double getDesiredTargetDistance() { return this.stop; }
    @Override public Ref<EntityStore> getDesiredTargetEntity() { return this.targetRef; }

    /**
     * Clears the target, the approach and hold state and the guidance, and tells
     * SparkFlightSupport and SparkWatchOwner to forget this ref. The previous position, owner
     * tracking and altitude are kept.
     */
    @Override public void deactivate(Ref<EntityStore> ref, ExecutionSupport support, ComponentAccessor<EntityStore> ecs) {
        this.targetRef = null;
        this.seenTeleport = 0L;
        this.approaching = false;
        this.holdTime = 0.0;
        this.held.zero();
        this.guidance.reset();
        SparkFlightSupport.forget(ref);
        SparkWatchOwner.forget(ref);
    }

    private boolean clear(MotionController motion, Vector3d origin, Vector3d direction, ComponentAccessor<EntityStore> ecs) {
        // Probes four points at 1, 2, 3 and 4 times the direction vector from origin, so the reach
        // scales with the direction's length, and returns false at the first invalid point.
        for (int i = 1; i <= 4; ++i) { this.probe.set(origin).fma(4.0 * i / 4.0, direction); if (!motion.isValidPosition(this.probe, ecs)) return false; }
        return true;
    }

    @Override
    public boolean computeSteering(Ref<EntityStore> ref, ExecutionSupport support, @Nullable InfoProvider sensor, double dt, Steering out, ComponentAccessor<EntityStore> ecs) {
        if (sensor == null || !sensor.hasPosition()) return false;
        IPositionProvider provider = sensor.getPositionProvider();
        if (provider == null || !provider.hasPosition()) return false;
        this.targetRef = provider.getTarget();
        var transform = ecs.getComponent(ref, TransformComponent.getComponentType());
        var motion = support.getRole().getActiveMotionController();
        if (transform == null || motion == null) return false;
        var here = transform.getPosition();
        var ownerPosition = new Vector3d(provider.getX(), provider.getY(), provider.getZ());
        // Time the owner has stayed (almost) in place, capped at 30 seconds
        if (this.haveOwner && ownerPosition.distanceSquared(this.lastOwner) < 0.01)
            this.stationaryTime = Math.min(30.0, this.stationaryTime + dt);
        else this.stationaryTime = 0.0;
        // Stored after the comparison, so the next tick measures owner movement against this tick.
        this.lastOwner.set(ownerPosition);
        this.haveOwner = true;
        var flight = SparkFlightSupport.context(ref, this.targetRef, here, ownerPosition, this.stationaryTime, ecs);
        double horizontal = Math.hypot(ownerPosition.x - here.x, ownerPosition.z - here.z);
        // Example: an owner 3 blocks away horizontally (more than 2.7) needs following even at the
        // same height.
        boolean followNeeded = horizontal > 2.7 || Math.abs(ownerPosition.y - here.y) > 1.5 || flight.airborneOwner || flight.mounted;
        var verticalIntent = followNeeded || flight.ownerInWater;
        if (!SparkFlightSupport.ensureEnvironment(ref, support.getRole(), ecs, flight, verticalIntent)) { out.clear(); return false; }
        // Read again so that the checks below see the controller that is active after
        // ensureEnvironment.
        motion = support.getRole().getActiveMotionController();
        SparkFlightSupport.behindTarget(flight, this.targetRef, ownerPosition, here, motion, ecs);
        // A climb clearance snaps the altitude straight to the wanted height instead of easing
        // toward it.
        if (flight.climbClearance)
            this.altitudeY = flight.height;
        if (!Double.isFinite(this.altitudeY))
            this.altitudeY = flight.height;
        // Move the flight altitude gradually towards the wanted height
        double climbSpeed = !flight.climbClearance && !flight.airborneOwner && !flight.mounted ? 2.4 : 6.0;
        double altitudeStep = Math.max(0.0, dt) * climbSpeed;
        // The step toward flight.height is clamped to ±dt·climbSpeed. Example: dt 0.05 with speed
        // 2.4 moves at most 0.12 blocks per tick, even if the gap is 3 blocks.
        this.altitudeY += Math.max(-altitudeStep, Math.min(altitudeStep, flight.height - this.altitudeY));
        // With the owner in water the target is the owner's height. Otherwise the dive controller
        // supplies its exit height, and the other controllers use the smoothed altitude.
        flight.target.y = motion instanceof MotionControllerSparkDive d ? (flight.ownerInWater ? ownerPosition.y : d.exitTargetY(ref, ecs))
                : (flight.ownerInWater ? ownerPosition.y : this.altitudeY);
        // Surface flight keeps the current x and z, so only the height changes.
        if (SparkFlightSupport.surfaceFlight(ref))
            flight.target.set(here.x, SparkFlightSupport.surfaceFlightTarget(ref), here.z);
        SparkFlightSupport.finishLanding(ref, support.getRole(), ecs, flight, this.stationaryTime);
        motion = support.getRole().getActiveMotionController();
        // Steering continues only for the three Spark controllers, because the hold and ascent
        // requests below exist only on them.
        if (!(motion instanceof MotionControllerSparkGlideFly) && !(motion instanceof MotionControllerSparkDive) && !(motion instanceof MotionControllerSparkIndependent)) return false;
        var navigationEvent = SparkNavigationEvents.observe(ref, here);
        if (navigationEvent != this.seenTeleport) {
            this.seenTeleport = navigationEvent;
            this.guidance.reset();
            this.approaching = false;
            this.altitudeY = Double.NaN;
        }
        // A jump of more than 4 blocks since the last tick is treated as a teleport
        if (this.hasPrevious && here.distanceSquared(this.previous) > 16.0) {
            this.guidance.reset();
            this.approaching = false;
            this.holdTime = 0.0;
            this.held.zero();
            if (motion instanceof MotionControllerSparkGlideFly m) m.resetAfterTeleport();
        }
        this.previous.set(here);
        this.hasPrevious = true;
        // While paused, the NPC faces the owner only when the owner is more than 0.2 blocks away
        // horizontally (0.04 squared), and translation is zero.
        if (SparkFlightSupport.feedingPause(this.targetRef, here, ownerPosition, flight, ecs)) {
            out.clear();
            double feedX = ownerPosition.x - here.x, feedZ = ownerPosition.z - here.z;
            if (feedX * feedX + feedZ * feedZ > 0.04) { out.setYaw((float) Math.atan2(-feedX, -feedZ)); out.setRelativeTurnSpeed(0.45); }
            out.setTranslation(0.0, 0.0, 0.0);
            if (motion instanceof MotionControllerSparkGlideFly m) m.requestHold();
            if (motion instanceof MotionControllerSparkIndependent m2) m2.requestHold();
            return true;
        }
        SparkStuckRecovery.check(ref, here, ownerPosition, dt, motion, ecs);
        boolean routeActive = false;
        // Waypoint routing is skipped while climbing clearance, when the owner is in water, or
        // under the dive controller.
        if (!flight.climbClearance && !flight.ownerInWater && !(motion instanceof MotionControllerSparkDive)) {
            var originalFlight = new Vector3d(flight.target);
            var waypoint = SparkNavigationCoordinator.choose(ref, this.targetRef, here, ownerPosition, flight.target, motion, ecs, dt);
            // A route counts as active when the coordinator moved the target by more than 0.2
            // blocks.
            routeActive = waypoint.distanceSquared(originalFlight) > 0.04;
            flight.target.set(waypoint);
        }
        // Pillar ascent is tried when the target lies more than 0.4 above. The probe is capped at
        // 4.5 blocks up and needs more than 0.7 blocks free and a valid spot up to 0.65 higher;
        // the controller then rises with zero translation.
        if (flight.climbClearance && (motion instanceof MotionControllerSparkGlideFly || motion instanceof MotionControllerSparkIndependent) && flight.target.y > here.y + 0.40) {
            var up = new Vector3d(here.x, here.y + Math.min(4.5, flight.target.y - here.y), here.z);
            var upProbe = new ProbeMoveData();
            upProbe.setPosition(here).setDirection(new Vector3d(up).sub(here));
            double maxY = motion.probeMove(ref, upProbe, ecs);
            if (Double.isFinite(maxY) && maxY > 0.70 && motion.isValidPosition(new Vector3d(here).add(0, Math.min(0.65, maxY - 0.10), 0), ecs)) {
                out.clear();
                if (motion instanceof MotionControllerSparkGlideFly m) m.requestPillarAscent();
                if (motion instanceof MotionControllerSparkIndependent m2) m2.requestPillarAscent();
                out.setTranslation(0, 0, 0);
                return true;
            }
        }
        // Any of the clearance, water, airborne-owner or mounted flags is passed on, alongside
        // whether a route is active.
        if (SparkWatchOwner.watch(ref, this.targetRef, here, ownerPosition, dt, flight.climbClearance || flight.ownerInWater || flight.airborneOwner || flight.mounted, routeActive, motion, ecs)) {
            out.clear();
            double watchX = ownerPosition.x - here.x, watchZ = ownerPosition.z - here.z;
            if (watchX * watchX + watchZ * watchZ > 0.04) { out.setYaw((float) Math.atan2(-watchX, -watchZ)); out.setRelativeTurnSpeed(0.45); }
            out.setTranslation(0.0, 0.0, 0.0);
            if (motion instanceof MotionControllerSparkGlideFly m) m.requestHold();
            if (motion instanceof MotionControllerSparkIndependent m2) m2.requestHold();
            return true;
        }
        // Shaft descent applies when the target is more than 1.15 blocks below and within 0.48
        // horizontally. Each probe goes down at most 0.9 blocks and needs more than 0.55 blocks of
        // clearance.
        if (!flight.climbClearance && (motion instanceof MotionControllerSparkGlideFly || motion instanceof MotionControllerSparkIndependent) && flight.target.y < here.y - 1.15 && Math.hypot(flight.target.x - here.x, flight.target.z - here.z) < 0.48) {
            var down = new ProbeMoveData();
            double step = Math.min(0.90, here.y - flight.target.y);
            down.setPosition(here).setDirection(new Vector3d(0, -step, 0));
            double clearBelow = motion.probeMove(ref, down, ecs);
            if (Double.isFinite(clearBelow) && clearBelow > 0.55 && motion.isValidPosition(new Vector3d(here).add(0, -Math.min(0.38, clearBelow - 0.08), 0), ecs)) {
                out.clear();
                if (motion instanceof MotionControllerSparkGlideFly m) m.requestShaftDescent();
                if (motion instanceof MotionControllerSparkIndependent m2) m2.requestShaftDescent();
                out.setTranslation(0, 0, 0);
                return true;
            }
        }
        this.desired.set(flight.target).sub(here);
        double distance = this.desired.length();
        // A target that is not finite or more than 24 blocks away ends steering with false instead
        // of holding.
        if (!Double.isFinite(distance) || distance > 24.0) return false;
        // Hysteresis between stop and resume distances, unless following a waypoint or rising
        // out of the water
        if (routeActive || SparkFlightSupport.surfaceFlight(ref)) this.approaching = distance > 0.1;
        else if (this.approaching && distance <= this.stop) this.approaching = false;
        else if (!this.approaching && distance >= this.resume) this.approaching = true;
        out.clear();
        // Not approaching, or already on the target, means holding in place.
        if (!this.approaching || distance < 1.0E-6) {
            out.setTranslation(0.0, 0.0, 0.0);
            if (motion instanceof MotionControllerSparkGlideFly m) m.requestHold();
            if (motion instanceof MotionControllerSparkIndependent m2) m2.requestHold();
            return true;
        }
        // When guidance cannot steer, the NPC holds rather than moving blindly.
        if (!this.guidance.steer(ref, here, flight.target, motion, ecs, dt, this.desired)) {
            out.setTranslation(0.0, 0.0, 0.0);
            if (motion instanceof MotionControllerSparkGlideFly m) m.requestHold();
            if (motion instanceof MotionControllerSparkIndependent m2) m2.requestHold();
            return true;
        }
        // Example: slow 4 at distance 2 gives 0.5, while at distance 0.4 the value is raised to
        // 0.18.
        double desiredSpeed = Math.max(0.18, Math.min(1.0, distance / this.slow));
        out.setTranslation(new Vector3d(this.desired));
        // SparkXPace gets the final say on relative speed, based on route, mount and role.
        out.setTranslationRelativeSpeed(SparkXPace.speed(ref, this.targetRef, ownerPosition, desiredSpeed, distance, routeActive, motion, flight.mounted, isRed(ref, ecs)));
        return true;
    }
}
