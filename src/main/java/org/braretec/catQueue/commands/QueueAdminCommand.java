/*
 * Handles an admin command that lets holders of the catqueue.admin permission inspect and change
 * the queue, per-server capacity overrides, and runtime overrides for decay, grace and autoscaler
 * settings. The first argument picks a subcommand. Each branch checks its own argument count and
 * parses numbers with Integer.parseInt, reporting a bad value to the sender instead of throwing.
 * Queue changes go through QueueManager, capacity through CapacityService, and settings through
 * ConfigManager override setters, with players resolved through ProxyServer. The decay, grace and
 * autoscaler branches work only after withConfig has supplied a ConfigManager. Queue and capacity
 * changes also write an info log line naming the sender, while the settings branches do not.
 */
package org.braretec.catQueue.commands;

import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.services.CapacityService;

public class QueueAdminCommand implements SimpleCommand {
    private final QueueManager queueManager;
    private final ProxyServer server;
    private final Logger logger;
    private final CapacityService capacityService;
    /**
     * Not final and not set by the constructor: it stays null until withConfig is called, and the
     * decay, grace and autoscaler branches test for that null before using it.
     */
    private ConfigManager configManager;

    public QueueAdminCommand(QueueManager queueManager, ProxyServer server, Logger logger, CapacityService capacityService) {
        this.queueManager = queueManager;
        this.server = server;
        this.logger = logger;
        this.capacityService = capacityService;
    }

    /**
     * Returns this so the call can be chained onto the constructor. A later call replaces the
     * previous manager.
     */
    public QueueAdminCommand withConfig(ConfigManager cfg) {
        this.configManager = cfg;
        return this;
    }

    @Override
    public void execute(Invocation invocation) {
        // Permission is checked before anything else, so senders without catqueue.admin do not
        // even see the usage text.
        if (!invocation.source().hasPermission("catqueue.admin")) {
            invocation.source().sendMessage(Component.text("You don't have permission to use this command."));
            return;
        }
        String[] args = invocation.arguments();
        if (args.length == 0) {
            invocation.source().sendMessage(Component.text(
                    "Usage: /queueadmin <size|clear|next|remove <player>|cap <server>|setcap <server> <n>|clearcap <server>|reprioritize <permission> <delta>>"));
            return;
        }
        // Only the subcommand name is lowercased, so "SIZE" and "size" match, while later
        // arguments such as player, server and permission names keep the case they were typed in.
        switch (args[0].toLowerCase()) {
            case "size" -> invocation.source().sendMessage(Component.text("Queue size: " + queueManager.size()));
            case "clear" -> {
                // Entries are removed one at a time through remove. The same reply and log line
                // are sent whether the queue held many entries or none.
                for (UUID uuid : queueManager.listQueued()) {
                    queueManager.remove(uuid);
                }
                invocation.source().sendMessage(Component.text("Queue cleared."));
                logger.info("QueueAdmin: cleared queue by {}", invocation.source());
            }
            case "next" -> {
                // pollNext takes the next entry out of the queue, not just a peek. An empty queue
                // gives an empty Optional, which is reported and logged as "none".
                Optional<UUID> next = queueManager.pollNext();
                invocation.source().sendMessage(Component.text("Dequeued: " + next.map(UUID::toString).orElse("none")));
                logger.info("QueueAdmin: polled next -> {} by {}", next.map(UUID::toString).orElse("none"), invocation.source());
            }
            case "remove" -> {
                if (args.length < 2) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin remove <player>"));
                    return;
                }
                String name = args[1];
                // The lookup by name only finds players who are online, so a queued player who has
                // disconnected cannot be removed by name here and gets the "not online" reply
                // instead.
                Optional<Player> opt = server.getPlayer(name);
                if (opt.isEmpty()) {
                    invocation.source().sendMessage(Component.text("Player not online: " + name));
                    return;
                }
                // The boolean from remove chooses between the two replies: false means the online
                // player was not queued.
                boolean removed = queueManager.remove(opt.get().getUniqueId());
                invocation.source().sendMessage(Component.text(removed ? "Removed from queue." : "Player not in queue."));
                logger.info("QueueAdmin: remove {} -> {} by {}", name, removed, invocation.source());
            }
            case "cap" -> {
                if (args.length < 2) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin cap <server>"));
                    return;
                }
                String serverName = args[1];
                // Read-only, so unlike the other capacity branches it writes no log line.
                int cap = capacityService.getCapacity(serverName);
                invocation.source().sendMessage(Component.text("Capacity for " + serverName + ": " + cap));
            }
            case "setcap" -> {
                if (args.length < 3) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin setcap <server> <capacity>"));
                    return;
                }
                String serverName = args[1];
                try {
                    // Parsing comes before setOverride, so a non-numeric capacity leaves the
                    // override unchanged. Any int, including zero or a negative, is passed on as
                    // parsed.
                    int cap = Integer.parseInt(args[2]);
                    capacityService.setOverride(serverName, cap);
                    invocation.source().sendMessage(Component.text("Set capacity for " + serverName + " to " + cap));
                    logger.info("QueueAdmin: setcap {} -> {} by {}", serverName, cap, invocation.source());
                } catch (NumberFormatException e) {
                    invocation.source().sendMessage(Component.text("Capacity must be a number."));
                }
            }
            case "clearcap" -> {
                if (args.length < 2) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin clearcap <server>"));
                    return;
                }
                String serverName = args[1];
                capacityService.clearOverride(serverName);
                invocation.source().sendMessage(Component.text("Cleared capacity override for " + serverName));
                logger.info("QueueAdmin: clearcap {} by {}", serverName, invocation.source());
            }
            case "reprioritize" -> {
                if (args.length < 3) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin reprioritize <permission> <delta>"));
                    return;
                }
                String perm = args[1];
                int delta;
                try {
                    // The delta is parsed before the loop so that a bad value returns before any
                    // queued player is touched.
                    delta = Integer.parseInt(args[2]);
                } catch (NumberFormatException ex) {
                    invocation.source().sendMessage(Component.text("Delta must be a number."));
                    return;
                }
                int affected = 0;
                // Each queued UUID is looked up as an online player. Entries that are offline or
                // lack the permission are skipped. affected counts only promote calls that
                // returned true: with three queued, two online with the permission and one promote
                // returning false, affected is 1.
                for (UUID uuid : queueManager.listQueued()) {
                    Optional<Player> opt = server.getPlayer(uuid);
                    if (opt.isPresent() && opt.get().hasPermission(perm)) {
                        if (queueManager.promote(uuid, delta)) affected++;
                    }
                }
                // The "+" is printed before the delta as given, whatever its sign.
                invocation.source().sendMessage(Component.text("Reprioritized " + affected + " players with permission '" + perm + "' by +" + delta));
                logger.info("QueueAdmin: reprioritize perm={} delta={} affected={} by {}", perm, delta, affected, invocation.source());
            }
            case "decay" -> {
                // Guard for withConfig never having been called. The same check opens the grace
                // and autoscaler branches.
                if (configManager == null) { invocation.source().sendMessage(Component.text("Config not available.")); return; }
                if (args.length < 2) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin decay <show|enable <true|false>|minutes <n>|amount <n>|min <n>>"));
                    return;
                }
                // The nested subcommand is lowercased as well, so "Show" and "show" both match.
                switch (args[1].toLowerCase()) {
                    case "show" -> {
                        invocation.source().sendMessage(Component.text("Decay: enabled=" + configManager.decayEnabled()
                                + ", minutesPerStep=" + configManager.decayMinutesPerStep()
                                + ", amountPerStep=" + configManager.decayAmountPerStep()
                                + ", minPriority=" + configManager.decayMinPriority()));
                    }
                    case "enable" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin decay enable <true|false>")); return; }
                        // Boolean.parseBoolean gives true only for "true" in any case, so values
                        // like "yes" or "1" set the override to false rather than being rejected.
                        boolean v = Boolean.parseBoolean(args[2]);
                        configManager.setDecayEnabledOverride(v);
                        invocation.source().sendMessage(Component.text("Decay enabled set to " + v));
                    }
                    case "minutes" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin decay minutes <n>")); return; }
                        // A non-numeric value throws before the setter runs, so the current
                        // override is kept. The amount and min branches below follow the same
                        // pattern.
                        try { int v = Integer.parseInt(args[2]); configManager.setDecayMinutesPerStepOverride(v); invocation.source().sendMessage(Component.text("Decay minutesPerStep set to " + v)); }
                        catch (NumberFormatException ex) { invocation.source().sendMessage(Component.text("Must be a number.")); }
                    }
                    case "amount" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin decay amount <n>")); return; }
                        try { int v = Integer.parseInt(args[2]); configManager.setDecayAmountPerStepOverride(v); invocation.source().sendMessage(Component.text("Decay amountPerStep set to " + v)); }
                        catch (NumberFormatException ex) { invocation.source().sendMessage(Component.text("Must be a number.")); }
                    }
                    case "min" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin decay min <n>")); return; }
                        try { int v = Integer.parseInt(args[2]); configManager.setDecayMinPriorityOverride(v); invocation.source().sendMessage(Component.text("Decay minPriority set to " + v)); }
                        catch (NumberFormatException ex) { invocation.source().sendMessage(Component.text("Must be a number.")); }
                    }
                    default -> invocation.source().sendMessage(Component.text("Unknown decay subcommand."));
                }
            }
            case "grace" -> {
                if (configManager == null) { invocation.source().sendMessage(Component.text("Config not available.")); return; }
                if (args.length < 2) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin grace <show|set <minutes>>"));
                    return;
                }
                switch (args[1].toLowerCase()) {
                    // Shows the effective grace value from getGraceMinutesEffective rather than
                    // only the override set below.
                    case "show" -> invocation.source().sendMessage(Component.text("Grace minutes: " + configManager.getGraceMinutesEffective()));
                    case "set" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin grace set <minutes>")); return; }
                        try { int v = Integer.parseInt(args[2]); configManager.setGraceMinutesOverride(v); invocation.source().sendMessage(Component.text("Grace minutes set to " + v)); }
                        catch (NumberFormatException ex) { invocation.source().sendMessage(Component.text("Must be a number.")); }
                    }
                    default -> invocation.source().sendMessage(Component.text("Unknown grace subcommand."));
                }
            }
            case "autoscaler" -> {
                if (configManager == null) { invocation.source().sendMessage(Component.text("Config not available.")); return; }
                if (args.length < 2) {
                    invocation.source().sendMessage(Component.text("Usage: /queueadmin autoscaler <status|enable <true|false>|dryrun <true|false>|thresholds <queueDepth> <util%> <downUtil%> <downQueueMax>|cooldowns <upSec> <downSec>|buffer <slots> <seconds>|target <server>>"));
                    return;
                }
                switch (args[1].toLowerCase()) {
                    case "status" -> {
                        // %% yields a literal percent sign. The eleven arguments must stay in the
                        // same order as the placeholders, and each %d needs an integer value.
                        String msg = String.format("Ptero: enabled=%s dryRun=%s target=%s thresholds[q=%d,up%%=%d,down%%=%d,downQMax=%d] cooldowns[up=%ds,down=%ds] buffer[slots=%d,sec=%d]",
                                configManager.pteroEnabled(), configManager.pteroDryRun(), configManager.pteroUtilizationTargetServer(),
                                configManager.pteroQueueDepthThreshold(), configManager.pteroUtilizationPercentThreshold(), configManager.pteroDownUtilizationPercentThreshold(), configManager.pteroDownQueueDepthMax(),
                                configManager.pteroCooldownUpSeconds(), configManager.pteroCooldownDownSeconds(),
                                configManager.pteroBootBufferSlots(), configManager.pteroBootBufferSeconds());
                        invocation.source().sendMessage(Component.text(msg));
                    }
                    case "enable" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin autoscaler enable <true|false>")); return; }
                        boolean v = Boolean.parseBoolean(args[2]);
                        configManager.setPteroEnabledOverride(v);
                        // The reply tells the admin that this flag alone does not start or stop
                        // the autoscaler scheduler while the proxy is running.
                        invocation.source().sendMessage(Component.text("Pterodactyl autoscaler enabled set to " + v + ". Note: scheduler activation occurs at startup."));
                    }
                    case "dryrun" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin autoscaler dryrun <true|false>")); return; }
                        boolean v = Boolean.parseBoolean(args[2]);
                        configManager.setPteroDryRunOverride(v);
                        invocation.source().sendMessage(Component.text("Pterodactyl dryRun set to " + v));
                    }
                    case "thresholds" -> {
                        // Six arguments are needed because args[0] and args[1] hold "autoscaler"
                        // and "thresholds", followed by four numbers.
                        if (args.length < 6) { invocation.source().sendMessage(Component.text("/queueadmin autoscaler thresholds <queueDepth> <util%> <downUtil%> <downQueueMax>")); return; }
                        try {
                            // All four values are parsed before any setter is called. For example,
                            // "thresholds 10 80 30 abc" fails on the last value and leaves all
                            // four thresholds as they were.
                            int q = Integer.parseInt(args[2]);
                            int up = Integer.parseInt(args[3]);
                            int down = Integer.parseInt(args[4]);
                            int dq = Integer.parseInt(args[5]);
                            configManager.setPteroQueueDepthThresholdOverride(q);
                            configManager.setPteroUtilizationPercentThresholdOverride(up);
                            configManager.setPteroDownUtilizationPercentThresholdOverride(down);
                            configManager.setPteroDownQueueDepthMaxOverride(dq);
                            invocation.source().sendMessage(Component.text("Updated thresholds."));
                        } catch (NumberFormatException ex) {
                            invocation.source().sendMessage(Component.text("All threshold values must be integers."));
                        }
                    }
                    case "cooldowns" -> {
                        if (args.length < 4) { invocation.source().sendMessage(Component.text("/queueadmin autoscaler cooldowns <upSec> <downSec>")); return; }
                        try {
                            // Both cooldowns are parsed before either is stored, so one bad value
                            // changes neither.
                            int up = Integer.parseInt(args[2]);
                            int down = Integer.parseInt(args[3]);
                            configManager.setPteroCooldownUpSecondsOverride(up);
                            configManager.setPteroCooldownDownSecondsOverride(down);
                            invocation.source().sendMessage(Component.text("Updated cooldowns."));
                        } catch (NumberFormatException ex) {
                            invocation.source().sendMessage(Component.text("Cooldown values must be integers."));
                        }
                    }
                    case "buffer" -> {
                        if (args.length < 4) { invocation.source().sendMessage(Component.text("/queueadmin autoscaler buffer <slots> <seconds>")); return; }
                        try {
                            // Slots and seconds are parsed together before storing, for the same
                            // all-or-nothing effect as the thresholds branch.
                            int slots = Integer.parseInt(args[2]);
                            int sec = Integer.parseInt(args[3]);
                            configManager.setPteroBootBufferSlotsOverride(slots);
                            configManager.setPteroBootBufferSecondsOverride(sec);
                            invocation.source().sendMessage(Component.text("Updated boot buffer."));
                        } catch (NumberFormatException ex) {
                            invocation.source().sendMessage(Component.text("Buffer values must be integers."));
                        }
                    }
                    case "target" -> {
                        if (args.length < 3) { invocation.source().sendMessage(Component.text("/queueadmin autoscaler target <server>")); return; }
                        // The name is stored as typed and is not checked against the servers
                        // ProxyServer knows.
                        configManager.setPteroUtilizationTargetServerOverride(args[2]);
                        invocation.source().sendMessage(Component.text("Updated target server to " + args[2]));
                    }
                    default -> invocation.source().sendMessage(Component.text("Unknown autoscaler subcommand."));
                }
            }
            default -> invocation.source().sendMessage(Component.text("Unknown subcommand."));
        }
    }
}
