// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Collection;

public interface RegisteredServer {
    ServerInfo getServerInfo();

    Collection<Player> getPlayersConnected();
}
