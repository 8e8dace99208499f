// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
