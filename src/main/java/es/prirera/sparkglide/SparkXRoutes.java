/*
 * Plans detours for a pet that is following its owner when a straight move toward the preferred
 * point is blocked. `choose` is the entry point. Per pet it keeps a `State` in `STATES` and checks
 * moves in this order: an active shaft descent, the direct move, the cached path, then a throttled
 * replan. A replan tries `shaftRoute` first and then the A* search in `build`. Every move test
 * goes through `leg`, which probes with the `MotionController`. Each pet's `State` is locked while
 * it is in use, and `forget` drops it.
 */
package es.prirera.sparkglide;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.ProbeMoveData;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;

final class SparkXRoutes {
    /**
     * Grid spacing in blocks. With MAX_RADIUS 12 the search reaches at most 9 blocks from the
     * start on each axis.
     */
    private static final double CELL = .75;
    /**
     * Caps queue polls per search, including stale entries that get skipped. The same number also
     * bounds path reconstruction.
     */
    private static final int MAX_NODES = 220;
    private static final int MAX_RADIUS = 12;
    /**
     * Minimum of 0.9 s between replans for one pet.
     */
    private static final long PLAN_NS = 900_000_000L;

    private SparkXRoutes(){}

    private static final ConcurrentHashMap<Ref<EntityStore>, State> STATES = new ConcurrentHashMap<>();

    /**
     * Four straight horizontal steps, straight up, straight down and four horizontal diagonals.
     * There are no vertical diagonals.
     */
    private static final int[][] MOVES = {{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{0,1,0},{0,-1,0},{1,0,1},{1,0,-1},{-1,0,1},{-1,0,-1}};

    /**
     * Fields are read and written only inside `synchronized(s)` in `choose`.
     */
    private static class State {
        Ref<EntityStore> owner;
        long planTime;
        long lastUsed;
        Vector3d plannedGoal = new Vector3d();
        final ArrayDeque<Vector3d> path = new ArrayDeque<>();
        final ProbeMoveData probe = new ProbeMoveData();
        Vector3d shaft = new Vector3d();
        boolean shaftActive;
    }

    static void forget(Ref<EntityStore> pet){
        STATES.remove(pet);
    }

    /**
     * A leg passes when `to` is a valid position and the probe from `from` runs free for the whole
     * distance less 0.12. For a 1.0 leg, free 0.9 passes (0.9 ≥ 0.88) and 0.85 fails. Legs under
     * 0.09 pass without probing.
     */
    private static boolean leg(Ref<EntityStore> ref, Vector3d from, Vector3d to, MotionController motion, ComponentAccessor<EntityStore> ecs, ProbeMoveData probe){
        if(!motion.isValidPosition(to, ecs)) return false;
        Vector3d delta = new Vector3d(to).sub(from);
        double d = delta.length();
        if(d < .09) return true;
        probe.setPosition(from).setDirection(delta);
        double free = motion.probeMove(ref, probe, ecs);
        return Double.isFinite(free) && free >= d - .12;
    }

    private record Cell(int x, int y, int z) { }

    /**
     * Cells are offsets from the pet's start position, not world-aligned. Cell (2,0,-1) from
     * (10,64,5) gives (11.5,64,4.25).
     */
    private static Vector3d at(Vector3d start, Cell c){
        return new Vector3d(start.x + c.x() * CELL, start.y + c.y() * CELL, start.z + c.z() * CELL);
    }

    private static double heuristic(Vector3d a, Vector3d b){
        return a.distance(b);
    }

    // Looks for a reachable spot nearby with a drop below it, for when the owner is well beneath the pet.
    private static boolean shaftRoute(Ref<EntityStore> pet, Vector3d here, Vector3d owner, MotionController motion, ComponentAccessor<EntityStore> ecs, State state){
        // Applies only when the owner is at least 1.6 below the pet. It scans a 13×13 square of
        // block-centred columns at the pet's height. A column qualifies if the pet can reach it
        // and then drop 1.05 from it.
        if(owner.y > here.y - 1.6) return false;
        Vector3d upper = new Vector3d();
        Vector3d lower = new Vector3d();
        Vector3d best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        int cx = (int)Math.floor(here.x);
        int cz = (int)Math.floor(here.z);
        for(int ix = -6; ix <= 6; ix++) for(int iz = -6; iz <= 6; iz++){
            upper.set(cx + ix + .5, here.y, cz + iz + .5);
            if(!leg(pet, here, upper, motion, ecs, state.probe)) continue;
            lower.set(upper).add(0, -1.05, 0);
            if(!leg(pet, upper, lower, motion, ecs, state.probe)) continue;
            // Weighted squared distances favour columns near the pet (0.55) and horizontally near
            // the owner (0.3 per axis).
            double score = here.distanceSquared(upper) * .55 + Math.pow(upper.x - owner.x, 2) * .3 + Math.pow(upper.z - owner.z, 2) * .3;
            if(score < bestScore){
                bestScore = score;
                best = new Vector3d(upper);
            }
        }
        if(best == null) return false;
        state.shaft.set(best);
        state.shaftActive = true;
        return true;
    }

    private record Candidate(Cell cell, double score){}

    // A* over a grid around the pet; falls back to the closest reached cell if it is clearly nearer the goal.
    private static boolean build(Ref<EntityStore> pet, Vector3d here, Vector3d goal, MotionController motion, ComponentAccessor<EntityStore> ecs, State state){
        Cell start = new Cell(0,0,0);
        Map<Cell,Double> cost = new HashMap<>();
        Map<Cell,Cell> parent = new HashMap<>();
        PriorityQueue<Candidate> open = new PriorityQueue<>(Comparator.comparingDouble(Candidate::score));
        cost.put(start,0D);
        open.add(new Candidate(start, heuristic(here, goal)));
        Cell found=null;
        Cell closest=start;
        double closestDist=heuristic(here, goal);
        int budget=0;
        // The budget counts polls, so stale entries also use it up.
        while(!open.isEmpty() && budget++ < MAX_NODES){
            Candidate current=open.poll();
            Cell c=current.cell();
            double g=cost.getOrDefault(c, Double.POSITIVE_INFINITY);
            Vector3d hereNode=at(here,c);
            // Lazy deletion: an entry scored above the node's current best cost plus its heuristic
            // is outdated and skipped.
            if(current.score() > g + heuristic(hereNode, goal) + .02) continue;
            double d = heuristic(hereNode, goal);
            if(d < closestDist){ closestDist=d; closest=c; }
            // The search stops when a node is within 0.9 of the goal or has a clear straight leg
            // to it. The path then ends at that node, not at the goal.
            if(d < .9 || leg(pet, hereNode, goal, motion, ecs, state.probe)){ found=c; break; }
            for(int[] m : MOVES){
                Cell n=new Cell(c.x()+m[0],c.y()+m[1],c.z()+m[2]);
                if(Math.abs(n.x())>MAX_RADIUS||Math.abs(n.z())>MAX_RADIUS||Math.abs(n.y())>MAX_RADIUS) continue;
                Vector3d target=at(here,n);
                if(!leg(pet, hereNode, target, motion, ecs, state.probe)) continue;
                double tentative=g+hereNode.distance(target);
                // The 0.001 margin keeps float-equal costs from re-queueing a node.
                if(tentative + .001 < cost.getOrDefault(n, Double.POSITIVE_INFINITY)){
                    parent.put(n,c);
                    cost.put(n,tentative);
                    open.add(new Candidate(n, tentative + heuristic(target, goal)));
                }
            }
        }
        // Partial route: the closest cell is used only if it is more than 1.2 nearer the goal than
        // the start. From 10 away, 8.5 qualifies and 9.0 does not.
        if(found == null && closestDist < heuristic(here, goal)-1.2) found=closest;
        if(found==null || found.equals(start)) return false;
        ArrayDeque<Vector3d> newPath = new ArrayDeque<>();
        Cell c=found;
        // Walks parents back to the start. A missing parent abandons the whole result.
        for(int i=0;i<MAX_NODES && !c.equals(start);i++){
            newPath.addFirst(at(here,c));
            c=parent.get(c);
            if(c==null) return false;
        }
        // The old path is replaced only after reconstruction has fully succeeded.
        state.path.clear();
        state.path.addAll(newPath);
        return !state.path.isEmpty();
    }

    /**
     * Returns a waypoint to steer to, or null when the preferred point is reachable directly or no
     * detour is available yet.
     */
    static Vector3d choose(Ref<EntityStore> pet, Ref<EntityStore> owner, Vector3d here, Vector3d ownerPosition, Vector3d preferred, MotionController motion, ComponentAccessor<EntityStore> ecs){
        if(!SparkXFlags.ROUTES || owner == null || !owner.isValid() || motion == null) return null;
        long now=System.nanoTime();
        State s=STATES.computeIfAbsent(pet, k -> new State());
        synchronized(s){
            s.lastUsed=now;
            // A new owner invalidates the path and shaft and allows an immediate replan.
            if(s.owner == null || !s.owner.equals(owner)){
                s.owner=owner;
                s.path.clear();
                s.shaftActive=false;
                s.planTime=0L;
            }
            if(s.shaftActive){
                // The shaft stays active while the owner is still at least 0.7 below and the pet
                // has not fallen more than 1.4 under the rim. The pet first moves level to the rim
                // until it is within 0.27 horizontally, then targets 1.35 below. If either leg
                // fails, the later steps run instead.
                if(!(ownerPosition.y > here.y - .7) && !(here.y < s.shaft.y - 1.4)){
                    double hor = Math.hypot(here.x - s.shaft.x, here.z - s.shaft.z);
                    if(hor > .27){
                        Vector3d rim=new Vector3d(s.shaft).setComponent(1,here.y);
                        if(leg(pet, here, rim, motion, ecs, s.probe)) return rim;
                    } else {
                        Vector3d descend=new Vector3d(s.shaft).add(0,-1.35,0);
                        if(leg(pet, here, descend, motion, ecs, s.probe)) return descend;
                    }
                } else s.shaftActive=false;
            }
            // A clear direct move makes the cached path obsolete.
            if(leg(pet, here, preferred, motion, ecs, s.probe)){
                s.path.clear();
                return null;
            }
            if(s.path.size()>0){
                while(!s.path.isEmpty() && here.distanceSquared(s.path.peekFirst()) < .22) s.path.pollFirst();
                if(!s.path.isEmpty() && leg(pet, here, s.path.peekFirst(), motion, ecs, s.probe)) return new Vector3d(s.path.peekFirst());
            }
            // Between replans, a blocked pet gets null.
            if(now - s.planTime < PLAN_NS) return null;
            s.planTime=now;
            s.path.clear();
            // Reports the shaft rim at the pet's own height.
            if(shaftRoute(pet, here, ownerPosition, motion, ecs, s)) return new Vector3d(s.shaft).setComponent(1,here.y);
            if(build(pet, here, preferred, motion, ecs, s) && !s.path.isEmpty()) return new Vector3d(s.path.peekFirst());
        }
        // Prunes outside the lock, only past 128 entries. It removes invalid refs and states
        // unused for 60 s.
        if(STATES.size()>128) STATES.entrySet().removeIf(e -> !e.getKey().isValid() || now-e.getValue().lastUsed > 60_000_000_000L);
        return null;
    }
}
