/*
 * Computes a server's player capacity: a set override if there is one, otherwise the configured
 * capacity, plus an optional extra that grows with online players. Overrides are keyed by the
 * lower-cased name, so setOverride, clearOverride and getCapacity match regardless of case.
 */
package org.braretec.catQueue.services;

import com.velocitypowered.api.proxy.ProxyServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.catQueue.config.ConfigManager;

public class CapacityService {
    private final ConfigManager config;
    private final ProxyServer server;
    private final Map<String, Integer> overrides = new ConcurrentHashMap<>();

    public CapacityService(ConfigManager config, ProxyServer server) {
        this.config = config;
        this.server = server;
    }

    public int getCapacity(String serverName) {
        int base = overrides.getOrDefault(serverName.toLowerCase(), config.serverCapacity(serverName));
        if (!config.autoscaleEnabled()) return base;
        int online;
        if ("target".equalsIgnoreCase(config.autoscaleMode())) {
            // Target mode counts only this server's players; any other mode counts every player on
            // the proxy.
            online = server.getServer(serverName).map(s -> s.getPlayersConnected().size()).orElse(0);
        } else {
            online = server.getAllPlayers().size();
        }
        int per = Math.max(1, config.autoscalePlayersPerExtraSlot());
        // Example: base 20, 45 online, one extra slot per 10 players and a max extra of 3 give
        // min(3, 4) = 3, so the capacity is 23.
        int extra = Math.min(config.autoscaleMaxExtra(), online / per);
        return Math.max(0, base + extra);
    }

    /**
     * A negative capacity is stored as 0.
     */
    public void setOverride(String serverName, int capacity) { overrides.put(serverName.toLowerCase(), Math.max(0, capacity)); }
    public void clearOverride(String serverName) { overrides.remove(serverName.toLowerCase()); }
}
