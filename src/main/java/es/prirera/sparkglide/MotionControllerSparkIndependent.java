/*
 * Moves an NPC with gravity off and its own velocity vector. computeMove turns the steering
 * request into a target velocity and limits how fast velocity may change. It then clips the step
 * against obstacles with probeMove before executeMove writes the new position. One-shot requests
 * for a climb, a descent or a hover take priority over steering for a single tick.
 * refreshEnvironment sets the water and ground flags that choose the speed cap and walking
 * behaviour. postReadPosition treats a large jump as a teleport, resetting motion and the
 * per-entity state of the Spark helpers.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.MotionKind;
import com.hypixel.hytale.server.npc.movement.MovementMode;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerBase;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.util.PositionProbeAir;
import com.hypixel.hytale.server.npc.util.PositionProbeWater;

import java.util.Set;

import org.joml.Vector3d;

public final class MotionControllerSparkIndependent extends MotionControllerBase {
private static final Set<MovementMode> MODES = BuilderSparkIndependent.MODES;
private final PositionProbeWater waterProbe = new PositionProbeWater();
private final PositionProbeAir    airProbe   = new PositionProbeAir();
/**
 * Set only by refreshEnvironment; ground is forced false in water, so the two are never both true.
 */
private boolean wet;
private boolean ground;

private final double acceleration;
private final double deceleration;
private final double climb;
private final double sink;
private final double swim;
private final double hoverMin;
private final double hoverMax;
private final Vector3d velocity = new Vector3d();
private final ProbeMoveData sweep = new ProbeMoveData();
private double phase;
private double offset;
/**
 * NaN until the first heading, which is then adopted without turning.
 */
private double lastFacingYaw = Double.NaN;
private boolean hold;
private boolean ascend;
private boolean descend;
private double lastY;

public MotionControllerSparkIndependent(BuilderSupport support, BuilderSparkIndependent builder) {
super(support, builder);
// With gravity zero, all vertical motion comes from steering or the one-shot requests.
setGravity(0);
acceleration = builder.acceleration();
deceleration = builder.deceleration();
climb = builder.climb();
sink = builder.sink();
swim = builder.swim();
hoverMin = builder.hoverMin();
hoverMax = builder.hoverMax();
}

@Override
public String getType() { return "Fly"; }

public Set<MovementMode> getSupportedMovementModes() { return SparkXFlags.WALK ? Set.of(MovementMode.FLY, MovementMode.DIVE, MovementMode.WALK) : MODES; }
public Set<MovementMode> getDefaultSpawnMovementModes() { return Set.of(MovementMode.FLY); }
public boolean isFastMotionKind(double speed) { return speed > 10; }
public boolean is2D() { return false; }
public boolean inAir() { return !wet && !ground; }
public boolean onGround() { return ground; }
public boolean inWater() { return wet; }
public double getCurrentSpeed() { return velocity.length(); }
public double getCurrentTurnRadius() { return 0.6d; }
/**
 * Also caps the full three-dimensional speed in computeMove, not only the horizontal part.
 */
public double getMaximumSpeed() { return this.maxHorizontalSpeed; }
public double getCurrentMaxBodyRotationSpeed() { return 180; }
@Override public float getMaxClimbAngle() { return 1.57f; }
@Override public float getMaxSinkAngle() { return 1.57f; }

public boolean canRestAtPlace() { return true; }
public double getDesiredAltitudeWeight() { return 0; }

public double getHeightOverGround() { return 0.9d; }

@Override public double getWanderVerticalMovementRatio() { return 1; }

    @Override
    public MotionController.VerticalRange getDesiredVerticalRange(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs)
    {
        MotionController.VerticalRange range = new MotionController.VerticalRange();
        range.min = -256;
        range.max = 512;
        return range;
    }

    public boolean estimateVelocity(Steering steering, Vector3d result)
{
result.set(velocity);
return true;
}


	// Samples along the displacement and refines the first blocked sample by bisection; returns the free distance
	public double probeMove(Ref<EntityStore> ref, ProbeMoveData d, ComponentAccessor<EntityStore> ecs)
	{
		Vector3d start = new Vector3d(d.probePosition);
		Vector3d dir = new Vector3d(d.probeDirection);
		double len = dir.length();
		if (!Double.isFinite(len) || len < 1.0E-8) return 0.0d;
		// One sample every 0.08 blocks, between 1 and 512: a length of 0.5 gives ceil(6.25) = 7
		// samples; the start point itself is not tested.
		int samples = Math.max(1, Math.min(512, (int) Math.ceil(len / 0.08d)));
		Vector3d test = new Vector3d();
		double last = 0.0d;
		for (int i = 1; i <= samples; i++)
		{
			double part = len * ((double) i / samples);
			test.set(start).fma(part / len, dir);
			if (!isValidPosition(test, ecs))
			{
				// Bisects between the last free sample and the first blocked one; six halvings
				// narrow the gap to a sixty-fourth of the spacing, and the free side lo is
				// returned.
				double lo = last, hi = part;
				for (int j = 0; j < 6; j++)
				{
					double mid = (lo + hi) * 0.5d;
					test.set(start).fma(mid / len, dir);
					if (isValidPosition(test, ecs)) lo = mid; else hi = mid;
				}
				return lo;
			}
			last = part;
		}
		return len;
	}

public void constrainRotations(Role role, TransformComponent transform) { }

public void spawned() {
    velocity.zero();
    offset = 0;
    hold = ascend = descend = wet = ground = false;
    lastFacingYaw = Double.NaN;
}

@Override
public void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
    Vector3d prior = new Vector3d(this.position);
    super.postReadPosition(ref, ecs);
    // A jump of more than 3 blocks between reads is treated as a teleport
    if (prior.distanceSquared(this.position) > 9.0d) {
        velocity.zero(); hold = ascend = descend = false; offset = 0d;
        resetNavState(); resetObstructedFlags(); SparkNavigationEvents.observe(ref, this.position);
        // Drops the per-entity state held by these helpers so nothing planned from the old
        // location survives.
        SparkXRoutes.forget(ref); SparkXPace.forget(ref); SparkTrailNavigation.forget(ref);
    }
}

void requestHold() { hold = true; }
void requestPillarAscent() { ascend = true; }
void requestShaftDescent() { descend = true; }

void refreshEnvironment(Ref<EntityStore> ref, ComponentAccessor<EntityStore> ecs) {
     wet = waterProbe.probePosition(ref, this.collisionBoundingBox, this.position, this.collisionResult, 0.25d, ecs) && waterProbe.isInWater();
    if (!wet) { airProbe.probePosition(ref, this.collisionBoundingBox, this.position, this.collisionResult, ecs); ground = airProbe.isOnSolid(); }
    else ground = false;
}

protected double computeMove(Ref<EntityStore> ref, Role role, Steering steering, double dt, Vector3d move, ComponentAccessor<EntityStore> ecs) {
double step = Math.max(0d, Math.min(0.1d, dt)); move.zero(); if (step == 0d) return dt; refreshEnvironment(ref, ecs);
    if (ascend || descend)
    {
        // Step 0.05 gives 0.19 blocks, capped at 0.22; ascend wins if both flags are set.
        Vector3d n = new Vector3d(this.position).add(0d, ascend ? Math.min(0.22d, step * 3.8d) : -Math.min(0.22d, step * 3.8d), 0d);
        if (isValidPosition(n, ecs) && sweepClear(ref, n, ecs)) { move.set(n).sub(this.position); velocity.zero(); setMotionKind(MotionKind.FLYING); }
    // All flags are cleared even when the step was blocked, including a hold requested on the same
    // tick.
    ascend = descend = hold = false; return dt;
}
if (hold)
{
hold = false; velocity.zero(); phase += step * 1.256637d; double next = Math.sin(phase) * 0.2d; Vector3d n = new Vector3d(this.position).add(0d, next - offset, 0d);
// The motion kind is set even when the bob step is blocked; offset only advances on success.
if (isValidPosition(n, ecs) && sweepClear(ref, n, ecs)) { move.set(n).sub(this.position); offset = next; } setMotionKind(MotionKind.FLYING); return dt;
    }
offset = 0d; Vector3d dir = new Vector3d(steering.getTranslation());
if (!Double.isFinite(dir.x) || !Double.isFinite(dir.y) || !Double.isFinite(dir.z)) { velocity.zero(); return dt; }
double magnitude = dir.length();
if (magnitude > 1.0E-3d)
{
double max = wet ? Math.min(swim, getMaximumSpeed()) : getMaximumSpeed();
// Walking on ground drops any vertical part up to 0.15, downward included, so only clear climbs
// lift off.
if (SparkXFlags.WALK && ground && !wet) { if (dir.y <= 0.15d) dir.y = 0.0d; if (dir.lengthSquared() > 1.0E-4d) dir.normalize(); }
// Example: magnitude 0.5 and maximum 8 give a target speed of 4; straight up, that is y = 4, then
// clamped to climb.
dir.div(Math.max(1.0E-3d, dir.length())).mul(Math.min(1.0d, magnitude) * max); dir.y = Math.max(-sink, Math.min(climb, dir.y));
Vector3d correction = new Vector3d(dir).sub(velocity);
// Deceleration applies when the target is slower than the current velocity; acceleration 20 with
// step 0.05 lets velocity change by at most 1.0 this tick.
double cap = step * (dir.lengthSquared() < velocity.lengthSquared() ? deceleration : acceleration);
if (correction.length() > cap) correction.normalize().mul(cap);
velocity.add(correction);
}
else velocity.mul(Math.max(0d, 1d - step * 12d));
        double horizontal = Math.hypot(velocity.x, velocity.z);
        // Facing follows only horizontal speed above 0.1, so near-vertical moves keep the old yaw.
        if (horizontal > 0.1d)
{
            double yaw = Math.atan2(-velocity.x, -velocity.z);
            if (Double.isFinite(yaw))
            {
                // atan2 of sine and cosine wraps the difference into -π..π so the turn takes the
                // short way; each tick turns at most 3·step radians.
                double delta = Double.isFinite(lastFacingYaw) ? Math.atan2(Math.sin(yaw - lastFacingYaw), Math.cos(yaw - lastFacingYaw)) : 0.0d;
                lastFacingYaw = Double.isFinite(lastFacingYaw) ? lastFacingYaw + Math.max(-step * 3.0d, Math.min(step * 3.0d, delta)) : yaw;
                steering.setYaw((float) lastFacingYaw); steering.setRelativeTurnSpeed(0.55d);
            }
        }
        Vector3d candidate = new Vector3d(velocity).mul(step); double length = candidate.length();
        if (length > 1.0E-4d)
        {
            sweep.setPosition(this.position).setDirection(candidate); double valid = probeMove(ref, sweep, ecs);
            if (!Double.isFinite(valid) || valid < 0d) { velocity.zero(); return dt; }
            // A blocked sweep backs off 0.02: length 0.4 with 0.3 free moves 0.28, scaling the
            // step by 0.7.
            double permitted = valid >= length - 1.0E-4d ? length : Math.max(0d, valid - 0.02d);
            candidate.mul(Math.min(1.0d, permitted / length));
            if (!isValidPosition(new Vector3d(this.position).add(candidate), ecs)) { velocity.zero(); return dt; }
}
// Steps of 1e-4 or less skip the probes and are applied as they are.
move.set(candidate); setMotionKind(MotionKind.FLYING); return dt;
}

/**
 * Lets the free path fall up to 0.04 short of the target; distances below 1e-7 pass without
 * probing.
 */
private boolean sweepClear(Ref<EntityStore> ref, Vector3d next, ComponentAccessor<EntityStore> ecs)
{
Vector3d delta = new Vector3d(next).sub(this.position); double len = delta.length(); if (len < 1.0E-7d) return true;
sweep.setPosition(this.position).setDirection(delta); double free = probeMove(ref, sweep, ecs); return Double.isFinite(free) && free >= len - 0.04d;
}

    /**
     * Non-finite or invalid destinations return 0 and leave the position untouched; otherwise
     * moveSpeed is distance over dt.
     */
    protected double executeMove(Ref<EntityStore> ref, Role role, double dt, Vector3d move, ComponentAccessor<EntityStore> ecs) {
        if (!Double.isFinite(move.x) || !Double.isFinite(move.y) || !Double.isFinite(move.z))
            return 0;
        Vector3d destination = new Vector3d(position).add(move);
        if (!isValidPosition(destination, ecs)) return 0;
        position.set(destination);
        moveSpeed = dt > 0 ? move.length() / dt : 0;
        return dt;
    }
}
