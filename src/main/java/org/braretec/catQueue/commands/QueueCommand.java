/*
 * Implements a player command that either reports the caller's queue position with an estimated
 * wait, or, with the "skip" argument, moves a priority player up one place. The wait comes from
 * QueueManager.estimateWait, fed with the configured slots per minute and the autoscaler's
 * utilisation target server name from ConfigManager. Non-player senders are refused before any
 * queue lookup.
 */
package org.braretec.catQueue.commands;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.util.MessageUtil;

public class QueueCommand implements SimpleCommand {
    private final QueueManager queueManager;
    private final ConfigManager config;

    public QueueCommand(QueueManager queueManager, ConfigManager config) {
        this.queueManager = queueManager;
        this.config = config;
    }

    @Override
    public void execute(Invocation invocation) {
        if (!(invocation.source() instanceof Player player)) {
            invocation.source().sendMessage(Component.text("This command is for players."));
            return;
        }
        // /queue skip: priority feature promotes the player
        String[] args = invocation.arguments();
        // "skip" is matched case-insensitively. Any other first argument is ignored and falls
        // through to the status report.
        if (args.length > 0 && args[0].equalsIgnoreCase("skip")) {
            // Both the priority feature flag and the configured VIP permission are required;
            // failing either gives the same refusal.
            if (config.priorityEnabled() && player.hasPermission(config.vipPermission())) {
                // A false result from promote is reported as not being queued. The position is
                // read only after a successful promote, so it reflects the new place.
                boolean ok = queueManager.promote(player.getUniqueId(), 1);
                if (!ok) {
                    player.sendMessage(Component.text("You are not in the queue."));
                    return;
                }
                int posNow = queueManager.getPosition(player.getUniqueId());
                Map<String, String> ph = new HashMap<>();
                ph.put("position", String.valueOf(posNow));
                // MessageUtil.apply fills the "position" entry of the map into the msgPriorityJoin
                // template.
                String msg = MessageUtil.apply(
                        config.msgPriorityJoin(),
                        ph
                );
                player.sendMessage(Component.text(msg));
                return;
            } else {
                player.sendMessage(Component.text("You don't have permission to skip."));
                return;
            }
        }

        if (!queueManager.isQueued(player.getUniqueId())) {
            player.sendMessage(Component.text("You are not in the queue."));
            return;
        }
        int pos = queueManager.getPosition(player.getUniqueId());
        int slotsPerMinute = config.slotsPerMinute();
        String targetName = config.pteroUtilizationTargetServer();
        Duration eta = queueManager.estimateWait(player.getUniqueId(), slotsPerMinute, targetName);
        // The Duration is split into whole minutes and leftover seconds: for 125 seconds, m is 2,
        // and minusMinutes(2) leaves 5 seconds, shown as "2m 5s".
        long m = eta.toMinutes();
        long s = eta.minusMinutes(m).getSeconds();
        player.sendMessage(Component.text("Queue position: " + pos + " | ETA: " + m + "m " + s + "s"));
    }
}
