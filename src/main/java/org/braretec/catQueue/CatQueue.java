/*
 * Sets up a Velocity proxy plugin that holds players in a queue and keeps them informed while they
 * wait. On proxy start it loads the config, builds the queue manager and the services around it,
 * restores the saved queue and leaderboard, and registers listeners and the six queue commands. It
 * then schedules repeating tasks for chat updates, action bars, info broadcasts, music, timeouts,
 * autoscaling, priority decay, autosave and Discord status pings. The services share one
 * QueueManager and ConfigManager instance. On shutdown the queue and leaderboard are saved and
 * analytics is closed.
 */
package org.braretec.catQueue;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.braretec.catQueue.commands.QueueAdminCommand;
import org.braretec.catQueue.commands.QueueCommand;
import org.braretec.catQueue.commands.QueueMusicCommand;
import org.braretec.catQueue.commands.QueueMuteCommand;
import org.braretec.catQueue.commands.QueueSkipCommand;
import org.braretec.catQueue.commands.QueueTopCommand;
import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.core.QueueManager;
import org.braretec.catQueue.integrations.DiscordNotifier;
import org.braretec.catQueue.listeners.ConnectListener;
import org.braretec.catQueue.listeners.QueueListener;
import org.braretec.catQueue.persistence.PersistenceManager;
import org.braretec.catQueue.services.AnalyticsService;
import org.braretec.catQueue.services.AutoscalerService;
import org.braretec.catQueue.services.CapacityService;
import org.braretec.catQueue.services.LeaderboardService;
import org.braretec.catQueue.services.MusicService;
import org.braretec.catQueue.services.RewardService;
import org.braretec.catQueue.services.TimeoutService;
import org.braretec.catQueue.util.MessageUtil;

/**
 * The version is taken from BuildConstants, so the declared plugin version and the startup log
 * line always match.
 */
@Plugin(
        id = "catqueue",
        name = "CatQueue",
        version = BuildConstants.VERSION
)
public class CatQueue {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    /**
     * These are assigned only in onProxyInitialization, so they stay null until that event runs;
     * onProxyShutdown checks for null for this reason.
     */
    private ConfigManager configManager;
    private QueueManager queueManager;
    private PersistenceManager persistenceManager;
    private TimeoutService timeoutService;
    private RewardService rewardService;
    private LeaderboardService leaderboardService;
    private DiscordNotifier discordNotifier;
    private CapacityService capacityService;
    private AnalyticsService analyticsService;
    /**
     * Round-robin counter for the info broadcast task; only that task reads or changes it.
     */
    private int infoMsgIndex = 0;
    private MusicService musicService;

    private AutoscalerService autoscalerService;

    /**
     * Velocity supplies the proxy, a logger and the plugin's data folder through Guice injection;
     * nothing else is set up until the initialize event.
     */
    @Inject
    public CatQueue(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Init config & queue
        this.configManager = new ConfigManager(logger, dataDirectory);
        // The config must be loaded before the constructors below, because some read values from
        // it right away, such as the webhook URL passed to DiscordNotifier.
        this.configManager.load();
        this.queueManager = new QueueManager(logger, configManager);
        this.persistenceManager = new PersistenceManager(logger, dataDirectory);
        this.rewardService = new RewardService(logger, server, configManager);
        this.leaderboardService = new LeaderboardService(logger);
        this.discordNotifier = new DiscordNotifier(logger, configManager.discordWebhookUrl());
        this.capacityService = new CapacityService(configManager, server);
        this.analyticsService = new AnalyticsService(logger, configManager);
        // The analytics database is opened only when enabled, while close is still attempted on
        // shutdown either way.
        if (configManager.dbEnabled()) {
            analyticsService.init();
        }
        // The music service gets the queue manager, so it must be built after that manager exists.
        this.musicService = new MusicService(logger, server, configManager, queueManager, dataDirectory);
        this.autoscalerService = new AutoscalerService(logger, configManager, server, capacityService);

        // Load persisted queue state
        for (var rec : persistenceManager.load()) {
            // Restored entries keep their saved priority and join time, so queue order and wait
            // estimates carry over a restart.
            queueManager.enqueueRestored(rec.uuid(), rec.priority(), rec.joinedAt());
        }

        // Load persisted leaderboard
        try {
            // Leaderboard loading is guarded separately, so a failed read only logs a warning and
            // startup continues with the leaderboard as constructed.
            Map<UUID, Long> lb = persistenceManager.loadLeaderboard();
            leaderboardService.replaceAll(lb);
        } catch (Exception ex) {
            logger.warn("Failed to load leaderboard: {}", ex.toString());
        }

        // Register listeners
        server.getEventManager().register(this,
                new QueueListener(queueManager, logger, configManager, discordNotifier));
        // Listeners are registered after the queue is restored, so the first connect events
        // already see the saved players.
        server.getEventManager().register(this,
            new ConnectListener(queueManager, configManager, logger, server, rewardService, leaderboardService, discordNotifier, capacityService, analyticsService));

        // Register commands
        CommandManager cm = server.getCommandManager();
        // Each command gets its own name in the metadata; no aliases are added.
        CommandMeta queueMeta = cm.metaBuilder("queue").build();
        cm.register(queueMeta, new QueueCommand(queueManager, configManager));

        CommandMeta adminMeta = cm.metaBuilder("queueadmin").build();
        // The admin command gets the config through a chained withConfig call instead of through
        // its constructor.
        cm.register(adminMeta, new QueueAdminCommand(queueManager, server, logger, capacityService).withConfig(configManager));

        CommandMeta topMeta = cm.metaBuilder("queuetop").build();
        cm.register(topMeta, new QueueTopCommand(server, leaderboardService));

        CommandMeta skipMeta = cm.metaBuilder("queueskip").build();
        cm.register(skipMeta, new QueueSkipCommand(queueManager, configManager, discordNotifier));

    CommandMeta muteMeta = cm.metaBuilder("queuemute").build();
    cm.register(muteMeta, new QueueMuteCommand(musicService));

    CommandMeta musicMeta = cm.metaBuilder("queuemusic").build();
    cm.register(musicMeta, new QueueMusicCommand(musicService));

    // Notify queued players at interval
        server.getScheduler()
                .buildTask(this, () -> {
                    // Queued players who are not online on the proxy are skipped. The interval is
                    // given in game ticks and turned into milliseconds at 50 ms per tick, so 100
                    // ticks repeat every 5000 ms.
                    for (UUID uuid : queueManager.listQueued()) {
                        server.getPlayer(uuid).ifPresent(player -> {
                            int pos = queueManager.getPosition(uuid);
                            // The wait estimate combines the configured slots per minute with the
                            // target server used for utilization.
                            Duration eta = queueManager.estimateWait(uuid, configManager.slotsPerMinute(), configManager.pteroUtilizationTargetServer());
                            Map<String, String> ph = new HashMap<>();
                            ph.put("position", String.valueOf(pos));
                            ph.put("eta", MessageUtil.humanize(eta));
                            String msg = MessageUtil.apply(configManager.msgUpdate(), ph);
                            // append one info message randomly if available
                            List<String> infos = configManager.infoMessages();
                            if (!infos.isEmpty()) {
                                // Math.random() is in [0,1), so the floored product always lies in
                                // 0..size-1; with 3 messages, 0.7 × 3 = 2.1 picks index 2.
                                String extra = infos.get((int) (Math.random() * infos.size()));
                                msg = msg + " §7| " + extra;
                            }
                            player.sendMessage(Component.text(msg));
                        });
                    }
                })
                .repeat(Duration.ofMillis(configManager.notifyIntervalTicks() * 50L))
                .schedule();

        // Action bar ticker
        if (configManager.actionBarEnabled()) {
            // Action bars use the same position and ETA placeholders as the chat update.
            // Math.max(1, …) keeps the period at least one tick (50 ms) even when the config gives
            // 0.
            server.getScheduler()
                    .buildTask(this, () -> {
                        for (UUID uuid : queueManager.listQueued()) {
                            server.getPlayer(uuid).ifPresent(player -> {
                                int pos = queueManager.getPosition(uuid);
                                Duration eta = queueManager.estimateWait(uuid, configManager.slotsPerMinute(), configManager.pteroUtilizationTargetServer());
                                Map<String, String> ph = new HashMap<>();
                                ph.put("position", String.valueOf(pos));
                                ph.put("eta", MessageUtil.humanize(eta));
                                String bar = MessageUtil.apply(configManager.msgActionBar(), ph);
                                player.sendActionBar(Component.text(bar));
                            });
                        }
                    })
                    .repeat(Duration.ofMillis(Math.max(1, configManager.actionBarIntervalTicks()) * 50L))
                    .schedule();
        }

        // Periodic info broadcasts
        if (configManager.infoEnabled()) {
            // The list is copied once at startup, so later changes to the info messages do not
            // reach this task.
            java.util.ArrayList<String> msgs = new java.util.ArrayList<>(configManager.infoMessages());
            if (!msgs.isEmpty()) {
                server.getScheduler()
                        .buildTask(this, () -> {
                            // The list never changes after the copy, so this guard only repeats
                            // the emptiness check made before scheduling.
                            if (msgs.isEmpty()) return;
                            // Messages cycle in order: with 3 messages, runs 0, 1, 2, 3 show
                            // indexes 0, 1, 2, 0.
                            String next = msgs.get(infoMsgIndex % msgs.size());
                            infoMsgIndex++;
                            for (UUID uuid : queueManager.listQueued()) {
                                server.getPlayer(uuid).ifPresent(p -> p.sendMessage(Component.text(next)));
                            }
                        })
                        .repeat(Duration.ofMillis(Math.max(1, configManager.infoIntervalTicks()) * 50L))
                        .schedule();
            }
        }

        // Music playback ticker (if enabled)
        if (configManager.musicEnabled()) {
            // Music advances once every 50 ms, which is one game tick.
            server.getScheduler()
                    .buildTask(this, () -> musicService.playTick())
                    .repeat(Duration.ofMillis(50))
                    .schedule();
        }

        // Timeout watcher
        this.timeoutService = new TimeoutService(queueManager, configManager, server, logger, discordNotifier);
        // Timeouts are checked every 5 seconds, so a timeout can fire up to about that much later
        // than its configured limit.
        server.getScheduler()
                .buildTask(this, timeoutService::tick)
                .repeat(Duration.ofSeconds(5))
                .schedule();

        // Autoscaler ticker
        if (configManager.pteroEnabled()) {
            // The autoscaler runs every 30 seconds and relies on the capacity service built
            // earlier.
            server.getScheduler()
                    .buildTask(this, () -> autoscalerService.tick())
                    .repeat(Duration.ofSeconds(30))
                    .schedule();
            // The log notes dry-run mode when it is on.
            logger.info("Pterodactyl autoscaler enabled{}.",
                    configManager.pteroDryRun() ? " (dry-run)" : "");
        }

        // Periodic maintenance: priority decay + grace cleanup
        server.getScheduler()
                .buildTask(this, () -> {
            // Decay runs before grace cleanup once a minute; the debug line appears only when at
            // least one player was affected.
            int affected = queueManager.applyPriorityDecay();
            if (affected > 0) logger.debug("Priority decay applied to {} players.", affected);
            queueManager.cleanupGrace();
        })
        .repeat(Duration.ofMinutes(1))
        .schedule();

        // Periodic autosave
        server.getScheduler()
                .buildTask(this, () -> {
                    // Both saves share one try block, so if the queue save throws, the leaderboard
                    // save is skipped for that run and the failure is logged.
                    try {
                        persistenceManager.save(queueManager);
                        persistenceManager.saveLeaderboard(leaderboardService.snapshot());
                    } catch (Exception ex) {
                        logger.warn("Autosave failed: {}", ex.toString());
                    }
                })
                .repeat(Duration.ofSeconds(60))
                .schedule();

    // Optional: Discord status ping every 2 minutes
    if (configManager.featureDiscord()) {
                // Every 120 seconds the current queue size is posted; any exception from the post
                // is swallowed so the task keeps repeating.
                server.getScheduler()
                        .buildTask(this, () -> {
                            try {
                                int size = queueManager.size();
                                discordNotifier.send("Queue status: size=" + size);
                            } catch (Exception ignored) {}
                        })
                        .repeat(Duration.ofSeconds(120))
                        .schedule();
            }

        // Reached only after every task above has been scheduled.
        logger.info("CatQueue initialized. Version {}", BuildConstants.VERSION);
    }

    /**
     * The null check covers a shutdown where initialization never ran or stopped before the
     * persistence manager was created. The queue is saved before the leaderboard.
     */
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (persistenceManager != null) {
            persistenceManager.save(queueManager);
            try {
                persistenceManager.saveLeaderboard(leaderboardService.snapshot());
            } catch (Exception ex) {
                logger.warn("Failed to save leaderboard on shutdown: {}", ex.toString());
            }
        }
        // Close is attempted even when the database was never enabled; any exception from it is
        // ignored.
        if (analyticsService != null) {
            try { analyticsService.close(); } catch (Exception ignored) {}
        }
    }
}
