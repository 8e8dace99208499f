// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    UUID getUniqueId();

    String getUsername();

    void disconnect(Component reason);
}
