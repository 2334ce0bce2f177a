// Stand-in for the game server: what a body motion may reach while it steers.
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.server.npc.role.Role;

public final class ExecutionSupport {
    private final Role role;

    public ExecutionSupport(Role role) { this.role = role; }

    public Role getRole() { return role; }
}
