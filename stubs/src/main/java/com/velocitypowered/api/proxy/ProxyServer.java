// Stand-in for the Velocity API (no registry reachable here serves it): only what CatQueue uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    EventManager getEventManager();

    CommandManager getCommandManager();

    Scheduler getScheduler();

    Optional<Player> getPlayer(UUID uuid);

    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();

    Optional<RegisteredServer> getServer(String name);

    Collection<RegisteredServer> getAllServers();

    ConsoleCommandSource getConsoleCommandSource();
}
