/*
 * Velocity listener that puts players into the queue on login and gates their server connections
 * on queue position and target capacity. onPostLogin restores a grace-saved slot or enqueues the
 * player with a priority resolved from the staff and VIP permissions, then messages their position
 * and ETA. onServerPreConnect denies a queued player unless the target has room and they are
 * first. When it lets them through, it runs the wait hooks and calls pollNext for that target.
 * Both handlers act on the queue state held in QueueManager.
 */
package org.braretec.catQueue.listeners;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.integrations.DiscordNotifier;
import org.braretec.catQueue.services.AnalyticsService;
import org.braretec.catQueue.services.CapacityService;
import org.braretec.catQueue.services.LeaderboardService;
import org.braretec.catQueue.services.RewardService;
import org.braretec.catQueue.util.MessageUtil;

public class ConnectListener {
    private final QueueManager queueManager;
    private final ConfigManager config;
    private final Logger logger;
    private final RewardService rewardService;
    private final LeaderboardService leaderboardService;
    private final DiscordNotifier discordNotifier;
    private final CapacityService capacityService;
    private final AnalyticsService analyticsService;

    public ConnectListener(QueueManager queueManager, ConfigManager config, Logger logger, ProxyServer server, RewardService rewardService, LeaderboardService leaderboardService, DiscordNotifier discordNotifier, CapacityService capacityService, AnalyticsService analyticsService) {
        this.queueManager = queueManager;
        this.config = config;
        this.logger = logger;
        this.rewardService = rewardService;
        this.leaderboardService = leaderboardService;
        this.discordNotifier = discordNotifier;
        this.capacityService = capacityService;
        this.analyticsService = analyticsService;
    }

    /**
     * Runs once per login, before any queue message is sent.
     */
    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();

        // The bypass needs both the feature flag and the permission. Bypassing players get no join
        // message and no Discord notice.
        if (config.whitelistEnabled() && player.hasPermission(config.whitelistPermission())) {
            logger.debug("{} bypassed queue via whitelist.", player.getUsername());
            return;
        }

        // Restore is tried first so that a player returning within grace keeps their old entry. A
        // fresh priority is resolved and enqueued only if nothing was restored.
        boolean restored = queueManager.tryRestoreFromGrace(player.getUniqueId());
        if (!restored) {
            boolean isStaff = player.hasPermission(config.staffPermission());
            boolean isVip = player.hasPermission(config.vipPermission());
            int priority = queueManager.resolvePriority(isStaff, isVip);
            queueManager.enqueue(player.getUniqueId(), priority);
        }

        int pos = queueManager.getPosition(player.getUniqueId());
        String targetName = config.pteroUtilizationTargetServer();
        // The ETA uses the configured slots-per-minute and the utilization target server name, not
        // the server the player is actually joining.
        Duration eta = queueManager.estimateWait(player.getUniqueId(), config.slotsPerMinute(), targetName);
        Map<String,String> ph = new HashMap<>();
        ph.put("position", String.valueOf(pos));
        ph.put("eta", MessageUtil.humanize(eta));
        String msg = MessageUtil.apply(config.msgJoin(), ph);
        player.sendMessage(Component.text(msg));

        if (config.featureDiscord()) {
            // Restored players are reported as grace rejoins; new ones are reported as joining.
            String desc = player.getUsername() + (restored ? " rejoined the queue (grace)" : " joined the queue") + " • Pos " + pos + " • ETA " + MessageUtil.humanize(eta);
            discordNotifier.sendEmbed("Player Queued", desc, 0x6AA84F);
        }
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        Player player = event.getPlayer();

        // Connects by players who are not queued are left untouched.
        if (!queueManager.isQueued(player.getUniqueId())) return;

        int pos = queueManager.getPosition(player.getUniqueId());
        RegisteredServer target = event.getOriginalServer();
        if (target == null) return;

        // Room exists only while online is strictly below cap. With cap 50, 49 connected allows
        // the connect and 50 denies it.
        int cap = capacityService.getCapacity(target.getServerInfo().getName());
        int online = target.getPlayersConnected().size();
        boolean capacityAvailable = online < cap;

        if (!capacityAvailable) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            return;
        }
        // Only position 1 may pass. Because capacity is checked first, a full server denies
        // everyone, including the head of the queue.
        if (pos > 1) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            return;
        }

        // The thanks message is sent before the try block. Any exception from the hooks is caught
        // and logged at debug, so the connect and the pollNext call below still go ahead.
        queueManager.getEntry(player.getUniqueId()).ifPresent(e -> {
            Duration waited = Duration.between(e.joinedAt, Instant.now());
            String nice = MessageUtil.humanize(waited);
            player.sendMessage(Component.text("Thanks for waiting ~" + nice + ". Enjoy!"));

            try {
                leaderboardService.recordWait(player.getUniqueId(), waited);
                rewardService.grantWaitReward(player.getUniqueId(), waited);
                // Seconds are clamped at 0 in case joinedAt lies after the current instant.
                if (analyticsService != null) analyticsService.recordWait(player.getUniqueId(), e.priority, Math.max(0L, waited.getSeconds()));
                if (config.featureDiscord()) discordNotifier.send(player.getUsername() + " joined after waiting " + nice + ".");
            } catch (Exception ex) {
                logger.debug("Post-join hooks failed: {}", ex.toString());
            }
        });

        // Reached only on the allowed path, after the hooks, and keyed by the target's name.
        queueManager.pollNext(target.getServerInfo().getName());
    }
}
