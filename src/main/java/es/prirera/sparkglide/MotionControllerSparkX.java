/*
 * Replaces the parent's normal flight with a simpler velocity model while keeping the parent's
 * climb, descent, hover and water handling. computeMove defers whenever a request flag is set or
 * the entity is in water. Otherwise it accelerates velocityX toward the steering request, clips
 * the step with probeMove and publishes the result through lastVelocity and lastSpeed.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.movement.MotionKind;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public final class MotionControllerSparkX
extends MotionControllerSparkGlideFly
{
/**
 * Kept separate from the parent's lastVelocity, which receives a copy only after a successful
 * move.
 */
private final Vector3d velocityX = new Vector3d();
private final ProbeMoveData probeX = new ProbeMoveData();

public MotionControllerSparkX(@Nonnull BuilderSupport builderSupport, @Nonnull BuilderSparkMotionX builder)
{
super(builderSupport, builder);
}

@Override
public void spawned()
{
    super.spawned();
    this.velocityX.zero();
}

@Override
public void postReadPosition(Ref<EntityStore> ref, ComponentAccessor<EntityStore> componentAccessor)
{
Vector3d before = new Vector3d(this.position);
super.postReadPosition(ref, componentAccessor);
// A 3-block threshold, below the parent's own check, so jumps between 3 and 4 blocks stop only
// this velocity.
if (this.position.distanceSquared(before) > 9.0)
{
this.velocityX.zero();
}
}

@Override
protected double computeMove(@Nonnull Ref<EntityStore> ref, @Nonnull Role role, @Nonnull Steering steering, double dt, @Nonnull Vector3d translation, @Nonnull ComponentAccessor<EntityStore> componentAccessor)
{
// Special manoeuvres and water movement are handled by the base controller
if (this.holdRequested || this.pillarRequested || this.shaftDescentRequested || this.inWater())
{
// Zeroing here makes normal flight start from rest after a manoeuvre or after leaving water.
this.velocityX.zero();
return super.computeMove(ref, role, steering, dt, translation, componentAccessor);
}
this.refreshEnvironment(ref, componentAccessor);
double step = Math.max(0.0, Math.min(0.1, dt));
if (step <= 1.0E-5 || !this.canSteer(ref, componentAccessor))
{
translation.zero();
this.velocityX.zero();
return dt;
}
Vector3d direction = new Vector3d(steering.getTranslation());
if (!Double.isFinite(direction.x) || !Double.isFinite(direction.y) || !Double.isFinite(direction.z))
{
translation.zero();
this.velocityX.zero();
return dt;
}
double mag = direction.length();
// Without input nothing moves this tick; the stored velocity only decays, by ×0.4 at step 0.05.
if (mag < 1.0E-5)
{
translation.zero();
this.velocityX.mul(Math.max(0.0, 1.0 - step * 12.0));
return dt;
}
direction.div(mag);
double max = Math.max(1.0, this.getMaximumSpeed());
double desiredSpeed = Math.max(0.0, Math.min(1.0, mag)) * max;
Vector3d desired = new Vector3d(direction).mul(desiredSpeed);
Vector3d correction = desired.sub(this.velocityX);
// Speed changes at 20 per second when speeding up and 24 when slowing, which is 1.0 or 1.2 per
// tick at step 0.05.
double limit = step * (desiredSpeed < this.velocityX.length() ? 24.0 : 20.0);
if (correction.length() > limit && limit > 0.0)
{
correction.normalize().mul(limit);
}
this.velocityX.add(correction);
Vector3d movement = new Vector3d(this.velocityX).mul(step);
double distance = movement.length();
if (distance > 1.0E-5)
{
this.probeX.setPosition(this.position).setDirection(new Vector3d(movement).mul((distance + 0.045) / distance));
double valid = this.probeMove(ref, this.probeX, componentAccessor);
if (!Double.isFinite(valid) || valid < 0.0)
{
this.velocityX.zero();
translation.zero();
return dt;
}
movement.mul(Math.max(0.0, Math.min(1.0, (valid - 0.045) / distance)));
if (!this.isValidPosition(new Vector3d(this.position).add(movement), componentAccessor))
{
this.velocityX.zero();
translation.zero();
return dt;
}
}
if (movement.lengthSquared() < 1.0E-7)
{
// A step clipped to almost nothing bleeds off speed instead of pressing into the wall.
this.velocityX.mul(0.35);
translation.zero();
return dt;
}
this.saveMotionKind();
this.setMotionKind(MotionKind.FLYING);
translation.set(movement);
this.lastVelocity.set(this.velocityX);
this.lastSpeed = this.velocityX.length();
return dt;
}
}
