/*
 * Lets a queued player who holds the configured skip permission move forward by a chosen number of
 * places, capped by configuration, and optionally posts the skip to Discord through
 * DiscordNotifier. Checks run in a fixed order: player sender, skip enabled, permission, then
 * argument parsing, queue membership and front position. Each failed check returns its own message
 * before promote is called. The new position is read back from QueueManager after a successful
 * promote.
 */
package org.braretec.catQueue.commands;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.integrations.DiscordNotifier;

public class QueueSkipCommand implements SimpleCommand {
    private final QueueManager queueManager;
    private final ConfigManager config;
    private final DiscordNotifier discordNotifier;

    public QueueSkipCommand(QueueManager queueManager, ConfigManager config, DiscordNotifier discordNotifier) {
        this.queueManager = queueManager;
        this.config = config;
        this.discordNotifier = discordNotifier;
    }

    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player player)) {
            invocation.source().sendMessage(Component.text("This command is for players."));
            return;
        }
        if (!config.skipEnabled()) {
            player.sendMessage(Component.text("Skipping is disabled."));
            return;
        }
        if (!player.hasPermission(config.skipPermission())) {
            player.sendMessage(Component.text("You don't have permission to skip."));
            return;
        }

        int delta = 1; // default skip distance
        String[] args = invocation.arguments();
        if (args.length >= 1) {
            // A non-numeric argument is ignored without a message, leaving the default of 1.
            try { delta = Integer.parseInt(args[0]); } catch (NumberFormatException ignored) {}
        }
        // The delta is clamped to the range from 1 to skipMaxDelta. With a maximum of 5, "10"
        // becomes 5, "-3" becomes 1, and "abc" stays 1. Because max is applied last, the result is
        // 1 even if skipMaxDelta is below 1.
        delta = Math.max(1, Math.min(delta, config.skipMaxDelta()));

        UUID uuid = player.getUniqueId();
        if (!queueManager.isQueued(uuid)) {
            player.sendMessage(Component.text("You're not in the queue."));
            return;
        }
        int pos = queueManager.getPosition(uuid);
        // Position 1 is treated as the front, so a player already there is stopped before promote
        // is called.
        if (pos <= 1) {
            player.sendMessage(Component.text("You're already at the front of the queue."));
            return;
        }

        boolean ok = queueManager.promote(uuid, delta);
        if (ok) {
            // The position is read again after promote, so the reply and the Discord message show
            // the place actually reached.
            int newPos = queueManager.getPosition(uuid);
            player.sendMessage(Component.text("You skipped ahead by " + delta + ". New position: " + newPos + "."));
            
            // Discord notification.
            if (config.featureDiscord() && discordNotifier != null) {
                discordNotifier.sendEmbed("Queue Skip", player.getUsername() + " skipped by " + delta + " to pos " + newPos, 0xFDB347);
            }
        } else {
            player.sendMessage(Component.text("Skip failed."));
        }
    }
}
