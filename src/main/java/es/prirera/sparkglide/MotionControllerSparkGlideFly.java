/*
 * Extends the parent fly controller with three one-shot manoeuvres (a straight climb, a straight
 * descent and a hover) that outside code arms through the request methods. computeMove reads and
 * clears all three flags each tick and tries them in that order. Otherwise it hands the tick to
 * the parent, checking steering and velocity for non-finite values before and after.
 * postReadPosition treats a large jump between reads as a teleport, clearing motion and pending
 * requests and reporting the new position to SparkNavigationEvents.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.MotionKind;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerFly;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class MotionControllerSparkGlideFly
extends MotionControllerFly
{
private final Vector3d previous = new Vector3d();

private boolean hasPrevious;

/**
 * Set by requestHold and cleared at the start of the next computeMove, so a hold lasts one tick
 * unless requested again; the subclass reads this and the next two flags to decide whether to
 * defer here.
 */
protected boolean holdRequested;

protected boolean pillarRequested;

protected boolean shaftDescentRequested;

/**
 * Time spent pitching up for a climb, capped at 0.22 and reset on any tick without a climb
 * request; climbing starts once it reaches 0.12.
 */
private double pillarTurnSeconds;

 private double hoverPhase;

 /**
  * Vertical displacement the hover has applied so far, so each tick moves only by the change in
  * the sine value.
  */
 private double hoverOffset;

private boolean warnedNonFinite;

public MotionControllerSparkGlideFly(@Nonnull BuilderSupport builderSupport, @Nonnull BuilderSparkMotionFly builder)
    {
        super(builderSupport, builder);
    }

public String getType()
{
return "Fly";
}

public void spawned()
{
super.spawned();
 hasPrevious = false;
holdRequested = false;
pillarRequested = false;
shaftDescentRequested = false;
 pillarTurnSeconds = 0.0;
 hoverPhase = 0.0;
 hoverOffset = 0.0;
lastVelocity.zero();
lastSpeed = 0.0D;
}

    public void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> componentAccessor)
    {
        super.postReadPosition(ref, componentAccessor);
        // A jump of more than 4 blocks between reads is treated as a teleport
        if (hasPrevious && previous.distanceSquared(this.position) > 16.0)
        {
            resetAfterTeleport();
            SparkNavigationEvents.observe(ref, this.position);
        }
 previous.set(this.position);
 hasPrevious = true;
}

/**
 * Also drops navigation state and forces a path recompute so a route planned from the old location
 * is not reused; hoverPhase is kept while hoverOffset restarts at zero.
 */
void resetAfterTeleport()
{
lastVelocity.zero();
lastSpeed = 0.0;
holdRequested = false;
pillarRequested = false;
shaftDescentRequested = false;
pillarTurnSeconds = 0.0;
hoverOffset = 0.0;
resetNavState();
resetObstructedFlags();
 setForceRecomputePath(true);
}

void requestHold()
{
holdRequested = true;
}

void requestPillarAscent()
{
pillarRequested = true;
}

void requestShaftDescent()
{
shaftDescentRequested = true;
}

 void refreshEnvironment(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> componentAccessor)
 {
moveProbe.probePosition(ref, this.collisionBoundingBox, this.position, this.collisionResult, componentAccessor);
}

/**
 * Steering is refused while dead, force-pushed or with a zero horizontal speed multiplier, and in
 * water unless SparkFlightSupport.surfaceFlight allows it.
 */
public boolean canSteer(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> componentAccessor)
    {
        return super.isAlive(ref, componentAccessor) && !isForcePushed() && this.effectHorizontalSpeedMultiplier != 0.0 && (!inWater()
            || SparkFlightSupport.surfaceFlight(ref));
    }

    protected double computeMove(@Nonnull Ref<EntityStore> ref, @Nonnull Role role, @Nonnull Steering steering, double dt, @Nonnull final Vector3d translation, @Nonnull ComponentAccessor<EntityStore> componentAccessor)
    {
// Copying then clearing each flag limits a request to this tick; a blocked climb or descent is not
// retried unless requested again.
boolean requestedHold = holdRequested;
holdRequested = false;
boolean pillar = pillarRequested;
pillarRequested = false;
boolean descend = shaftDescentRequested;
shaftDescentRequested = false;
this.moveProbe.probePosition(ref, this.collisionBoundingBox, this.position, this.collisionResult, componentAccessor);
if (pillar && !inWater() && canSteer(ref, componentAccessor))
{
// Pitch up first, then start climbing once the turn has had time to settle
pillarTurnSeconds = Math.min(0.22, pillarTurnSeconds + Math.max(0.0, Math.min(dt, 0.1)));
steering.setPitch(-1.5079645f);
steering.setRelativeTurnSpeed(1.0);
saveMotionKind();
setMotionKind(MotionKind.FLYING);
lastVelocity.zero();
lastSpeed = 0.0;
translation.zero();
// With dt 0.05 the timer reads 0.05, 0.10, 0.15, so climbing starts on the third tick; clamping dt
// to 0.1 keeps at least two ticks of turning.
if (pillarTurnSeconds >= 0.12)
{
double step = Math.max(0.0, Math.min(0.24, dt * 4.2));
if (step > 0.0001)
{
ProbeMoveData upward = new ProbeMoveData();
upward.setPosition(this.position).setDirection(new Vector3d(0.0, step + 0.08, 0.0));
double free = probeMove(ref, upward, componentAccessor);
Vector3d next = new Vector3d(this.position).add(0.0, step, 0.0);
// The probe reaches 0.08 past the step and step plus 0.04 must be free: for step 0.21 (dt 0.05)
// the probe is 0.29 long and 0.25 must be clear, otherwise the tick ends with zero translation.
if (Double.isFinite(free) && free >= step + 0.04 && isValidPosition(next, componentAccessor))
{
translation.set(0.0, step, 0.0);
}
}
}
return dt;
}
pillarTurnSeconds = 0.0;
if (descend && !inWater() && canSteer(ref, componentAccessor))
{
double step = Math.max(0.0, Math.min(0.2, dt * 3.8));
if (step > 0.0001)
{
ProbeMoveData down = new ProbeMoveData();
down.setPosition(this.position).setDirection(new Vector3d(0.0, -step - 0.08, 0.0));
double free = probeMove(ref, down, componentAccessor);
Vector3d next = new Vector3d(this.position).add(0.0, -step, 0.0);
if (Double.isFinite(free) && free >= step + 0.04 && isValidPosition(next, componentAccessor))
{
// Motion kind and pitch change only when the descent is clear; a blocked descent falls through to
// the hover or normal flight.
saveMotionKind();
setMotionKind(MotionKind.FLYING);
lastVelocity.zero();
lastSpeed = 0.0;
steering.setPitch(1.3823007f);
steering.setRelativeTurnSpeed(1.0);
translation.set(0.0, -step, 0.0);
return dt;
}
}
}
// The hover needs no steering translation, the entity airborne and out of water, and no outside
// velocities acting on it.
if (requestedHold && steering.getTranslation().lengthSquared() < 1.0E-8 && !onGround() && !inWater() && canSteer(ref, componentAccessor)
&& externalVelocity.lengthSquared() == 0.0 && appliedVelocities.isEmpty())
{
saveMotionKind();
setMotionKind(MotionKind.FLYING);
lastVelocity.zero();
lastSpeed = 0.0;
// Gentle vertical bobbing while hovering in place
hoverPhase += Math.max(0.0, Math.min(dt, 0.1)) * 1.2566370614359172;
double next = Math.sin(hoverPhase) * 0.2;
double dy = next - hoverOffset;
Vector3d candidate = new Vector3d(this.position).add(0.0, dy, 0.0);
if (isValidPosition(candidate, componentAccessor))
{
translation.set(0.0, dy, 0.0);
hoverOffset = next;
}
else
{
translation.zero();
}
// Roll decays toward zero at 0.8 per second, 0.04 per tick at dt 0.05, and snaps to zero once
// within one step.
float step = (float)(Math.max(0.0, dt) * 0.8);
lastRoll = Math.abs(lastRoll) <= step ? 0.0f : lastRoll - Math.copySign(step, lastRoll);
steering.setRoll(lastRoll);
return dt;
}
hoverOffset = 0.0;
Vector3d request = steering.getTranslation();
if (!Double.isFinite(request.x) || !Double.isFinite(request.y) || !Double.isFinite(request.z))
{
resetUnsafeSteering(steering, translation);
return dt;
}
if (!Double.isFinite(lastVelocity.x) || !Double.isFinite(lastVelocity.y) || !Double.isFinite(lastVelocity.z) || !Double.isFinite(lastSpeed))
{
lastVelocity.zero();
lastSpeed = 0.0;
}
if (!Float.isFinite(lastRoll))
{
lastRoll = 0.0f;
}
double result = super.computeMove(ref, role, steering, dt, translation, componentAccessor);
// The parent's output is checked again and the whole tick is discarded if anything came out
// non-finite.
if (!Double.isFinite(translation.x) || !Double.isFinite(translation.y) || !Double.isFinite(translation.z)
|| !Double.isFinite(lastVelocity.x) || !Double.isFinite(lastVelocity.y) || !Double.isFinite(lastVelocity.z)
|| !Double.isFinite(lastSpeed))
{
resetUnsafeSteering(steering, translation);
}
if (!Float.isFinite(lastRoll))
{
lastRoll = 0.0f;
steering.setRoll(0.0f);
}
return result;
}

private void resetUnsafeSteering(Steering steering, Vector3d translation)
{
translation.zero();
lastVelocity.zero();
lastSpeed = 0.0;
lastRoll = 0.0f;
steering.clear();
steering.setRoll(0.0f);
if (!warnedNonFinite)
{
warnedNonFinite = true;
Logger.getLogger("SparkGlide").warning("0.9.3 Fly: movimiento no finito descartado antes de la fisica");
}
}
}
