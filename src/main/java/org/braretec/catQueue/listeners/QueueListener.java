/*
 * On each proxy disconnect, asks QueueManager to save a grace record for the player using the
 * effective grace minutes from config. ConnectListener's login handler later tries to restore that
 * record through tryRestoreFromGrace. An optional Discord notice follows.
 */
package org.braretec.catQueue.listeners;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.integrations.DiscordNotifier;

public class QueueListener {
    private final QueueManager queueManager;
    private final Logger logger;
    private final ConfigManager config;
    private final DiscordNotifier discordNotifier;

    public QueueListener(QueueManager queueManager, Logger logger, ConfigManager config, DiscordNotifier discordNotifier) {
        this.queueManager = queueManager;
        this.logger = logger;
        this.config = config;
        this.discordNotifier = discordNotifier;
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Runs for every disconnecting player, whether queued or not.
        queueManager.saveGraceOnDisconnect(event.getPlayer().getUniqueId(), config.getGraceMinutesEffective());
        logger.debug("Saved grace for {} on disconnect.", event.getPlayer().getUsername());
        if (config.featureDiscord()) {
            // Discord errors are swallowed so they cannot break disconnect handling.
            try { discordNotifier.send("Left queue (grace): " + event.getPlayer().getUsername()); } catch (Exception ignored) {}
        }
    }
}
