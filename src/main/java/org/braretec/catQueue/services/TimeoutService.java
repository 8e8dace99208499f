/*
 * Checks each queued player's wait on every call to tick and acts on two config thresholds: past
 * the kick threshold the player is removed from the queue, disconnected with the removal message
 * and, when Discord is enabled and a notifier exists, reported there; past only the warning
 * threshold the player gets a message with queue position and estimated wait. Thresholds are
 * reread on each call, so config changes apply at the next tick.
 */
package org.braretec.catQueue.services;

import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.integrations.DiscordNotifier;
import org.braretec.catQueue.util.MessageUtil;

/**
 * Enforces queue timeouts: sends warnings and kicks players who wait too long.
 */
public class TimeoutService {

    private final QueueManager queueManager;
    private final ConfigManager config;
    private final ProxyServer server;
    private final Logger logger;
    /**
     * May be null; tick checks it before sending.
     */
    private final DiscordNotifier discordNotifier;

    /** Create the service. @param queueManager queue @param config config @param server proxy @param logger logger @param discordNotifier notifier */
    public TimeoutService(QueueManager queueManager, ConfigManager config, ProxyServer server, Logger logger, DiscordNotifier discordNotifier) {
        this.queueManager = queueManager;
        this.config = config;
        this.server = server;
        this.logger = logger;
        this.discordNotifier = discordNotifier;
    }

    /** Check all queued players and apply warning/kick thresholds. */
    public void tick() {
        if (!config.featureTimeouts()) return;
        int warnSec = config.timeoutWarnSeconds();
        int kickSec = config.timeoutKickSeconds();

        Instant now = Instant.now();
        for (UUID uuid : queueManager.listQueued()) {
            Optional<QueueManager.QueueEntry> opt = queueManager.getEntry(uuid);
            // A listed UUID can lack an entry; such players are skipped.
            if (opt.isEmpty()) continue;
            QueueManager.QueueEntry entry = opt.get();
            // Whole seconds, truncated: a wait of 89.9 s counts as 89, so with kickSec 90 the kick
            // waits for a later tick.
            long waited = Duration.between(entry.joinedAt, now).getSeconds();

            // Kick is tested first, so a player past both thresholds is kicked, not warned;
            // between the thresholds a warning is sent on every tick.
            if (waited >= kickSec) {
                queueManager.remove(uuid);
                server.getPlayer(uuid).ifPresent(p -> p.disconnect(Component.text(MessageUtil.apply(config.msgRemoved(), Map.of()))));
                if (config.featureDiscord() && discordNotifier != null) {
                    // Runs after the disconnect, so the name falls back to the UUID string if the
                    // proxy no longer finds the player.
                    String name = server.getPlayer(uuid).map(pl -> pl.getUsername()).orElse(uuid.toString());
                    discordNotifier.send("Queue timeout: " + name + " removed after " + waited + "s");
                }
                logger.debug("Kicked {} from queue for timeout.", uuid);
            } else if (waited >= warnSec) {
                server.getPlayer(uuid).ifPresent(p -> {
                    Map<String, String> ph = new HashMap<>();
                    ph.put("position", String.valueOf(queueManager.getPosition(uuid)));
                    ph.put("eta", MessageUtil.humanize(queueManager.estimateWait(uuid,
                            config.slotsPerMinute(), config.pteroUtilizationTargetServer())));
                    p.sendMessage(Component.text(MessageUtil.apply(config.msgWarnTimeout(), ph)));
                });
            }
        }
    }
}
