package org.braretec.catQueue.services;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;

/**
 * Minimal reward execution via server commands.
 * <p>
 * When rewards are enabled via config, the configured commands are executed as console.
 */
public class RewardService {

    private final Logger logger;
    private final ProxyServer server;
    private final ConfigManager config;

    /** Create the reward service. @param logger logger @param server proxy @param config configuration */
    public RewardService(Logger logger, ProxyServer server, ConfigManager config) {
        this.logger = logger;
        this.server = server;
        this.config = config;
    }

    /** Issue configured reward commands based on how long the player waited. */
    public void grantWaitReward(UUID uuid, Duration wait) {
        // Negative durations are clamped to 0 seconds.
        long secs = Math.max(0, wait.getSeconds());
        if (!config.rewardsEnabled()) {
            logger.debug("RewardService disabled; {} waited {}s", uuid, secs);
            return;
        }
        // An offline player is named by UUID string in the commands.
        String playerName = server.getPlayer(uuid).map(Player::getUsername).orElse(uuid.toString());
        for (String cmd : config.rewardCommands()) {
            // Every occurrence of each placeholder is replaced as plain text.
            String run = cmd.replace("%player%", playerName)
                    .replace("%wait_seconds%", Long.toString(secs));
            // Execute as console
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), run);
            // Logged at dispatch; the async command may not have finished yet.
            logger.info("RewardService executed: {}", run);
        }
    }
}
