/*
 * Computes where a pet NPC should fly relative to its owner, and switches its motion controller
 * between the "Fly" and "Dive" modes. context() samples the owner's position over time to estimate
 * speeds and detect jumping in place, reads the owner's movement states, and spreads pets that
 * share one owner around a ring. behindTarget() takes that Context and probes candidate spots with
 * the active controller's isValidPosition, keeping the first valid one. ensureEnvironment()
 * switches controllers using a debounced owner-wet flag and a minimum gap between switches, and
 * records surface flights that surfaceFlight() and surfaceFlightTarget() expose. All of this state
 * lives in static concurrent maps keyed by the pet's ref, each pruned once it grows past a size
 * threshold.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.role.Role;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

final class SparkFlightSupport {
   /**
    * 2.5 seconds in nanoseconds; LIVE samples older than this are skipped when finding peers and
    * dropped when LIVE is pruned.
    */
   private static final long TTL = 2_500_000_000L;
   private SparkFlightSupport() {}

   /**
    * Built by context(), then read by feedingPause and changed in place by behindTarget; target
    * starts at the owner's position and height is the y the pet aims for.
    */
   static final class Context {
      boolean airborneOwner;
      boolean mounted;
      boolean idleGround;
      boolean ownerInWater;
      double height;
      double ownerVerticalSpeed;
      double ownerHorizontalSpeed;
      boolean climbClearance;
      final Vector3d target = new Vector3d();
   }


   /**
    * True when the owner stands still on the ground close to the pet while
    * holding charcoal in hand.
    */
   static boolean feedingPause(Ref<EntityStore> owner, Vector3d petPosition,
                               Vector3d ownerPosition, Context movement,
                               ComponentAccessor<EntityStore> ecs) {
      // Any climb, flight, mount or water state on the owner, or horizontal movement faster than
      // 0.95 per second, rules out the pause.
      if (owner == null || !owner.isValid()
         || movement.climbClearance || movement.airborneOwner || movement.mounted
         || movement.ownerInWater || movement.ownerHorizontalSpeed > 0.95) return false;
      // The pet must be within 3.35 horizontally and 1.9 vertically of the owner.
      double horizontal = Math.hypot(petPosition.x - ownerPosition.x,
         petPosition.z - ownerPosition.z);
      if (horizontal > 3.35 || Math.abs(petPosition.y - ownerPosition.y) > 1.9) return false;
      ItemStack held = InventoryComponent.getItemInHand(ecs, owner);
      return held != null && !held.isEmpty() && "Ingredient_Charcoal".equals(held.getItemId());
   }

   /**
    * Latest position of each pet with its owner and a nanoTime stamp, used to find other pets
    * following the same owner.
    */
   private static final ConcurrentHashMap<Ref<EntityStore>, Sample> LIVE = new ConcurrentHashMap<>();

   /**
    * Only LIVE is cleared; entries in the other maps stay until their own pruning removes them.
    */
   static void forget(Ref<EntityStore> ref) {
      LIVE.remove(ref);
   }

   /**
    * here is the pet's position and source the owner's. When the owner ref is missing or invalid,
    * the result keeps only the defaults: target at the owner and height 0.95 above them.
    */
   static Context context(Ref<EntityStore> self, Ref<EntityStore> owner, Vector3d here,
                          Vector3d source, double idleSeconds, ComponentAccessor<EntityStore> ecs) {
      Context c = new Context();
      c.target.set(source);
      c.height = source.y + 0.95D;
      if (owner == null || !owner.isValid()) return c;

      MovementStatesComponent movement = ecs.getComponent(owner, MovementStatesComponent.getComponentType());
      MovementStates states = movement == null ? null : movement.getMovementStates();
      long sampleNow = System.nanoTime();
      // Keyed by the pet rather than the owner, so each pet keeps its own samples of its owner's
      // motion.
      OwnerMotion ownerMotion = OWNER_MOTION.computeIfAbsent(self, key -> new OwnerMotion());
      ownerMotion.lastSeen = sampleNow;
      // Re-arming only on the ground means one airborne stretch counts as at most one jump.
      if (states != null && states.onGround) ownerMotion.jumpArmed = true;
      if (ownerMotion.stamp > 0L) {
         double elapsed = (sampleNow - ownerMotion.stamp) / 1_000_000_000D;
         // Gaps under 75 ms are too short to measure. A gap of 2 s or more is stale and resets
         // jump tracking below. Example: the owner rises 0.3 in 0.1 s, giving vy = 3.0.
         if (elapsed >= 0.075D && elapsed < 2.0D) {
            double vy = (source.y - ownerMotion.y) / elapsed;
            double vxz = Math.hypot(source.x - ownerMotion.x, source.z - ownerMotion.z) / elapsed;
            // Non-finite speeds, or speeds of 16 per second or more, are dropped and the field
            // stays 0.
            if (Double.isFinite(vy) && Math.abs(vy) < 16.0D) c.ownerVerticalSpeed = vy;
            if (Double.isFinite(vxz) && vxz < 16.0D) c.ownerHorizontalSpeed = vxz;
            boolean grounded = states != null && states.onGround;
            double anchorDistance = Math.hypot(source.x - ownerMotion.jumpAnchorX,
               source.z - ownerMotion.jumpAnchorZ);
            boolean quiet = c.ownerHorizontalSpeed < 0.85D;
            // The pet is close to the owner's column, from a little below up to
            // about head height, as when the owner pillars upward.
            boolean nearBuildColumn = Math.hypot(here.x - source.x, here.z - source.z) < 1.3D
               && here.y >= source.y - 2.0D && here.y <= source.y + 0.95D;
            // A jump is an airborne, armed owner rising faster than 0.65 per second.
            boolean jump = states != null && !grounded && ownerMotion.jumpArmed
               && c.ownerVerticalSpeed > 0.65D;
            if (jump) {
               ownerMotion.jumpArmed = false;
               // A new jump sequence starts when the last jump is over 4 s old, the owner has
               // drifted more than 0.85 from the anchor, or is moving. The anchor then moves to
               // the owner, so a quiet jump counts as 1.
               if (sampleNow - ownerMotion.lastJump > JUMP_WINDOW_NS
                  || anchorDistance > 0.85D || !quiet) {
                  ownerMotion.jumps = 0;
                  ownerMotion.startY = source.y;
                  ownerMotion.jumpAnchorX = source.x;
                  ownerMotion.jumpAnchorZ = source.z;
               }
               ownerMotion.lastJump = sampleNow;
               if (quiet && Math.hypot(source.x - ownerMotion.jumpAnchorX,
                  source.z - ownerMotion.jumpAnchorZ) < 0.85D) ownerMotion.jumps++;
               else ownerMotion.jumps = 0;
               // Example: quiet jumps in place each within 4 s give jumps 1, 2, 3. Clearance comes
               // at the first jump if the pet hugs the owner's column, at the second if y rose
               // over 0.45 above startY, or at the third regardless.
               boolean repeatedStationary = ownerMotion.jumps >= 2;
               boolean gainingHeight = source.y - ownerMotion.startY > 0.45D;
               if (quiet && (nearBuildColumn && ownerMotion.jumps >= 1
                  || repeatedStationary && gainingHeight
                  || ownerMotion.jumps >= 3)) {
                  ownerMotion.clearanceUntil = sampleNow + CLEARANCE_NS;
               }
            }
            // A slow, steady rise in place keeps renewing the clearance.
            if (sampleNow < ownerMotion.clearanceUntil && c.ownerVerticalSpeed > 0.3D
               && c.ownerHorizontalSpeed < 0.85D) {
               ownerMotion.clearanceUntil = sampleNow + CLEARANCE_NS;
            }
            // Horizontal movement above 0.95 per second cancels clearance at once.
            if (c.ownerHorizontalSpeed > 0.95D) ownerMotion.clearanceUntil = 0L;
         } else if (elapsed >= 2.0D) {
            ownerMotion.jumpArmed = true;
            ownerMotion.jumps = 0;
            ownerMotion.clearanceUntil = 0L;
         }
      } else {
         // First sample for this pet: the sequence's starting height is the owner's current y.
         ownerMotion.startY = source.y;
      }
      if (ownerMotion.stamp == 0L) {
         ownerMotion.jumpAnchorX = source.x;
         ownerMotion.jumpAnchorZ = source.z;
      }
      // The reference sample is replaced at most every 75 ms, so speeds are measured over at least
      // that span even when this runs more often.
      if (ownerMotion.stamp == 0L || sampleNow - ownerMotion.stamp >= 75_000_000L) {
         ownerMotion.x = source.x;
         ownerMotion.y = source.y;
         ownerMotion.z = source.z;
         ownerMotion.stamp = sampleNow;
      }
      c.climbClearance = ownerMotion.clearanceUntil > sampleNow;
      // Past 128 entries, pets with invalid refs or not seen for 120 s are dropped.
      if (OWNER_MOTION.size() > 128) {
         OWNER_MOTION.entrySet().removeIf(entry -> !entry.getKey().isValid()
            || sampleNow - entry.getValue().lastSeen > 120_000_000_000L);
      }
      if (states != null) {
         c.airborneOwner = states.flying || states.gliding;
         c.mounted = states.mounting;
         c.ownerInWater = states.inFluid || states.swimming;
         c.idleGround = states.onGround && states.horizontalIdle
            && !c.airborneOwner && !c.mounted && !states.inFluid;
         // Height offset above the owner is 0 in water, 1.0 when flying, gliding or mounted, and
         // 0.95 otherwise; after 5 s idle on the ground it becomes 0.9.
         c.height = source.y + (c.ownerInWater ? 0.0D : c.airborneOwner ? 1.0D : c.mounted ? 1.0D : 0.95D);
         if (c.idleGround && idleSeconds >= 5.0D) c.height = source.y + 0.9D;
      }

      long now = System.nanoTime();
      // The stored position is a new vector, so later changes to here do not alter the sample.
      LIVE.put(self, new Sample(owner, new Vector3d(here), now));
      if (LIVE.size() > 96) LIVE.entrySet().removeIf(entry ->
         now - entry.getValue().stamp() > TTL || !entry.getKey().isValid());
      // Peers are fresh, valid pets of the same owner within 25 (625 = 25²) of the owner, which
      // includes self because it was just stored.
      ArrayList<Ref<EntityStore>> peers = new ArrayList<>();
      for (Map.Entry<Ref<EntityStore>, Sample> entry : LIVE.entrySet()) {
         Sample sample = entry.getValue();
         if (!entry.getKey().isValid() || now - sample.stamp() > TTL
            || !owner.equals(sample.owner())) continue;
         if (sample.position().distanceSquared(source) < 625.0D) peers.add(entry.getKey());
      }
      if (peers.size() > 1) {
         // Sorting by hash code gives each pet a slot on a 1.8 ring. Example: with 3 peers, slot 1
         // sits at angle 2π/3, offset (-0.9, 1.56).
         peers.sort(Comparator.comparingInt(Object::hashCode));
         int slot = peers.indexOf(self);
         if (slot >= 0) {
            double angle = Math.PI * 2.0D * slot / peers.size();
            c.target.x += Math.cos(angle) * 1.8D;
            c.target.z += Math.sin(angle) * 1.8D;
         }
         // Separation pass over all fresh samples of this owner: each other pet closer than 1.5
         // horizontally (2.25 = 1.5²) but farther than 0.1 pushes the target 0.45 directly away
         // from it.
         for (Map.Entry<Ref<EntityStore>, Sample> entry : LIVE.entrySet()) {
            Sample sample = entry.getValue();
            if (entry.getKey().equals(self) || !owner.equals(sample.owner())
               || now - sample.stamp() > TTL) continue;
            double dx = here.x - sample.position().x;
            double dz = here.z - sample.position().z;
            double d2 = dx * dx + dz * dz;
            if (d2 > 0.01D && d2 < 2.25D) {
               c.target.x += dx * 0.45D / Math.sqrt(d2);
               c.target.z += dz * 0.45D / Math.sqrt(d2);
            }
         }
      }
      return c;
   }

   /**
    * Tries candidate spots in priority order and writes the first valid one into target and
    * height, falling back to the pet's own position. It leaves the Context untouched when the
    * owner is invalid, is in water while the water flag is off, the controller is the dive one, or
    * there is no transform.
    */
   static void behindTarget(Context c, Ref<EntityStore> owner, Vector3d playerPosition,
                            Vector3d petPosition, MotionController motion, ComponentAccessor<EntityStore> ecs) {
      if (owner == null || !owner.isValid()) return;
      if (c.ownerInWater && !SparkXFlags.WATER) return;
      if (motion instanceof MotionControllerSparkDive) return;
      TransformComponent t = ecs.getComponent(owner, TransformComponent.getComponentType());
      if (t == null) return;
      double yaw = t.getRotation().yaw();
      // (sin yaw, cos yaw) is the horizontal direction used for every offset below.
      double sx = Math.sin(yaw);
      double sz = Math.cos(yaw);
      // The space counts as a tight shaft when the spot 2.05 out along that direction, at the
      // target height, is not valid.
      boolean tightShaft = !motion.isValidPosition(
         new Vector3d(playerPosition.x + sx * 2.05D, c.height, playerPosition.z + sz * 2.05D), ecs);
      // Owner is climbing, or rising in a tight shaft: try spots above the owner,
      // going higher while climb clearance is active.
      if (c.climbClearance
         || (tightShaft && c.ownerVerticalSpeed > 0.3D && c.ownerHorizontalSpeed < 0.65D)) {
         // Rises 5.3 above the owner under clearance and 2.65 otherwise, trying offsets 0, 0.35
         // and 0.75 along the yaw direction.
         double rise = c.climbClearance ? 5.3D : 2.65D;
         for (double offset : new double[] { 0.0D, 0.35D, 0.75D }) {
            Vector3d overhead = new Vector3d(
               playerPosition.x + sx * offset, playerPosition.y + rise,
               playerPosition.z + sz * offset);
            if (motion.isValidPosition(overhead, ecs)) {
               c.target.set(overhead);
               c.height = overhead.y;
               return;
            }
         }
      }
      // Owner in water: try spots at the owner's position, from slightly above
      // down to below it.
      if (SparkXFlags.WATER && c.ownerInWater && (motion instanceof MotionControllerSparkGlideFly
            || motion instanceof MotionControllerSparkIndependent)) {
         Vector3d candidate = new Vector3d();
         // Heights from 0.35 above the owner down to 0.70 below are tried in order, so the highest
         // valid one wins.
         for (double y : new double[] { 0.35D, 0.10D, -0.15D, -0.40D, -0.70D }) {
            candidate.set(playerPosition.x, playerPosition.y + y, playerPosition.z);
            if (motion.isValidPosition(candidate, ecs)) {
               c.target.set(candidate);
               c.height = candidate.y;
               return;
            }
         }
      }
      // Try spots behind the pet's slot by the owner, then to either side, lowering each a little
      // until it becomes valid.
      for (double radius : new double[] { 2.05D, 1.45D }) {
         for (int side : new int[] { 0, 1, -1 }) {
            Vector3d candidate = new Vector3d(
               c.target.x + sx * radius + sz * side * 0.8D,
               c.height,
               c.target.z + sz * radius - sx * side * 0.8D);
            for (int i = 0; i < 5 && !motion.isValidPosition(candidate, ecs); i++) {
               candidate.y -= 0.12D;
            }
            if (motion.isValidPosition(candidate, ecs)) {
               c.target.set(candidate);
               c.height = candidate.y;
               return;
            }
         }
      }
      // When the owner is descending in a tight shaft, the spot 2.1 above the owner is tried last.
      if (tightShaft && c.ownerVerticalSpeed < -0.3D) {
         Vector3d overhead = new Vector3d(playerPosition.x, playerPosition.y + 2.1D,
            playerPosition.z);
         if (motion.isValidPosition(overhead, ecs)) {
            c.target.set(overhead);
            c.height = overhead.y;
            return;
         }
      }
      // With nothing valid, the pet holds its current position.
      c.target.set(petPosition);
      c.height = petPosition.y;
   }

   /**
    * Debounce state for the owner-wet flag, keyed by the pet ref.
    */
   private static final ConcurrentHashMap<Ref<EntityStore>, WetState> WATER = new ConcurrentHashMap<>();

   private static final class WetState {
      boolean currentlyWet;
      long sinceDry;
      long touched;
   }

   /** Stays wet until the raw state has been dry for more than 450 ms. */
   private static boolean stabilizedWater(Ref<EntityStore> ref, boolean raw, long now) {
      // Example: wet until time t, then dry readings; it still reports wet at t+0.3 s and reports
      // dry after t+0.45 s. Any wet reading clears sinceDry and restarts the wait.
      WetState state = WATER.computeIfAbsent(ref, key -> new WetState());
      state.touched = now;
      if (raw) {
         state.currentlyWet = true;
         state.sinceDry = 0L;
      } else if (state.currentlyWet) {
         if (state.sinceDry == 0L) state.sinceDry = now;
         if (now - state.sinceDry > 450_000_000L) state.currentlyWet = false;
      }
      // Past 96 entries, invalid refs or entries untouched for 180 s are dropped.
      if (WATER.size() > 96) WATER.entrySet().removeIf(entry ->
         !entry.getKey().isValid() || now - entry.getValue().touched > 180_000_000_000L);
      return state.currentlyWet;
   }

   /**
    * Surface height chosen by the dive controller and the nanoTime at which the switch to "Fly"
    * happened.
    */
   private record SurfaceFlight(double targetY, long started) {}

   private static final ConcurrentHashMap<Ref<EntityStore>, SurfaceFlight> SURFACE_FLIGHTS =
      new ConcurrentHashMap<>();

   /** True while a surface flight started within the last 1.7 seconds. */
   static boolean surfaceFlight(Ref<EntityStore> ref) {
      SurfaceFlight s = SURFACE_FLIGHTS.get(ref);
      return s != null && System.nanoTime() - s.started < 1_700_000_000L;
   }

   static double surfaceFlightTarget(Ref<EntityStore> ref) {
      SurfaceFlight s = SURFACE_FLIGHTS.get(ref);
      // NaN means no surface flight was recorded. The entry outlives the 1.7 s window until it is
      // removed, so callers should check surfaceFlight first.
      return s == null ? Double.NaN : s.targetY;
   }

   private static final ConcurrentHashMap<Ref<EntityStore>, Long> MODE_CHANGE = new ConcurrentHashMap<>();
   /**
    * Minimum 0.9 s between controller switches for one pet; MODE_CHANGE holds the time of each
    * pet's last switch.
    */
   private static final long CHANGE_GAP_NS = 900_000_000L;

   /**
    * Refreshes the active controller's environment and switches between the
    * "Fly" and "Dive" controllers as the water state changes.
    */
   static boolean ensureEnvironment(Ref<EntityStore> self, Role role,
                                    ComponentAccessor<EntityStore> ecs, Context flight,
                                    boolean needFlight) {
      // Returns false when there is no active controller or it is none of the three handled types,
      // and true otherwise.
      MotionController active = role.getActiveMotionController();
      if (active == null) return false;
      long now = System.nanoTime();
      long last = MODE_CHANGE.getOrDefault(self, 0L);
      // Entries are pruned only past 96, dropping invalid refs.
      if (MODE_CHANGE.size() > 96) {
         MODE_CHANGE.keySet().removeIf(ref -> !ref.isValid());
         SURFACE_FLIGHTS.keySet().removeIf(ref -> !ref.isValid());
      }
      boolean canChange = now - last >= CHANGE_GAP_NS;
      // Evaluated before the controller checks, so the wet debounce advances on every call.
      boolean ownerWet = stabilizedWater(self, flight.ownerInWater, now);
      NPCEntity npc = ecs.getComponent(self, NPCEntity.getComponentType());
      // The independent controller is only refreshed, never switched.
      if (active instanceof MotionControllerSparkIndependent independent) {
         independent.refreshEnvironment(self, ecs);
         return true;
      }
      if (active instanceof MotionControllerSparkDive dive) {
         dive.refreshEnvironment(self, ecs);
         // A dive controller out of water goes back to "Fly" once the gap allows; the result is
         // true whether or not the switch happened.
         if (!dive.inWater()) {
            if (canChange && npc != null && role.setActiveMotionController(self, npc, "Fly", ecs))
               MODE_CHANGE.put(self, now);
            return true;
         }
         // With the owner dry, a finite surface height switches to "Fly" and records a surface
         // flight. That stops the Fly branch from switching straight back to "Dive" for 1.7 s
         // while still in water.
         if (!ownerWet && canChange && npc != null) {
            double surface = dive.safeSurfaceFlightHeight(self, ecs);
            if (Double.isFinite(surface)
               && role.setActiveMotionController(self, npc, "Fly", ecs)) {
               SURFACE_FLIGHTS.put(self, new SurfaceFlight(surface, now));
               MODE_CHANGE.put(self, now);
               return true;
            }
         }
         // No safe surface flight: ask the dive controller to leave the water.
         if (!ownerWet && canChange && dive.requestSurfaceExit(self, ecs))
            MODE_CHANGE.put(self, now);
         return true;
      }
      if (active instanceof MotionControllerSparkGlideFly fly) {
         fly.refreshEnvironment(self, ecs);
         // Leaving water ends any recorded surface flight.
         if (!fly.inWater()) SURFACE_FLIGHTS.remove(self);
         // Switches to "Dive" only outside the surface-flight window; the owner's wet state is not
         // consulted on this path.
         if (fly.inWater() && !surfaceFlight(self) && canChange && npc != null
            && role.setActiveMotionController(self, npc, "Dive", ecs)) {
            SURFACE_FLIGHTS.remove(self);
            MODE_CHANGE.put(self, now);
         }
         return true;
      }
      return false;
   }

   /** Does nothing. */
   static void finishLanding(Ref<EntityStore> self, Role role,
      ComponentAccessor<EntityStore> ecs, Context state, double resting) {
   }

   /** Per-pet samples of the owner's recent motion, used to detect jumping in place. */
   private static final ConcurrentHashMap<Ref<EntityStore>, OwnerMotion> OWNER_MOTION =
      new ConcurrentHashMap<>();

   /**
    * x, y, z and stamp hold the reference sample. startY and jumpAnchorX/Z record where the
    * current jump sequence began. clearanceUntil is the nanoTime at which climb clearance ends,
    * and lastSeen drives pruning.
    */
   private static final class OwnerMotion {
      double x;
      double y;
      double z;
      double startY;
      double jumpAnchorX;
      double jumpAnchorZ;
      long stamp;
      long lastJump;
      long clearanceUntil;
      long lastSeen;
      int jumps;
      boolean jumpArmed = true;
   }

   /**
    * Jumps more than 4 s apart start a new sequence.
    */
   private static final long JUMP_WINDOW_NS = 4_000_000_000L;
   /** How long climb clearance lasts after a qualifying jump or continued rise. */
   private static final long CLEARANCE_NS = 1_150_000_000L;

   /**
    * A pet's last reported position, the owner it follows, and the nanoTime of the report.
    */
   private record Sample(Ref<EntityStore> owner, Vector3d position, long stamp) {}

}
