/*
 * Loads a YAML config from the plugin data directory and exposes its settings through typed
 * getters, each with a hard-coded fallback. On first use the built-in default text is written if
 * no file exists, the file is parsed, and older schemas are migrated in memory; a migrated copy
 * goes to a sibling file while config.yml is left as is. Every getter goes through node(), which
 * calls load() lazily while root is still null, so values can be read before any explicit load.
 * Several scaling, decay and grace settings also have volatile runtime overrides that win over the
 * file whenever they are non-null; load() never touches them, so they outlive a reload.
 */
package org.braretec.catQueue.config;

import com.velocitypowered.api.plugin.annotation.DataDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurationOptions;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class ConfigManager {
    private final Logger logger;
    /**
     * Always the config.yml directly inside the data directory; the migrated copy is written
     * beside it, not into it.
     */
    private final Path configPath;
    /**
     * Null until the first load; each successful load() swaps in a whole new tree, so nodes taken
     * from an earlier tree keep the old values.
     */
    private CommentedConfigurationNode root;

    // Increment when adding/changing migration steps
    private static final int CURRENT_CONFIG_VERSION = 2;

    /**
     * Does no I/O; the file is read on an explicit load() call or on the first getter call through
     * node().
     */
    public ConfigManager(Logger logger, @DataDirectory Path dataDir) {
        this.logger = logger;
        this.configPath = dataDir.resolve("config.yml");
    }

    // Curated getters for common features
    public boolean skipEnabled() { return node("skip", "enabled").getBoolean(true); }
    public String skipPermission() { return node("skip", "permission").getString("catqueue.skip"); }
    /**
     * Defaults to moving one position when skip.maxDelta is absent or not readable as an int.
     */
    public int skipMaxDelta() { return node("skip", "maxDelta").getInt(1); }

    public boolean infoEnabled() { return node("messages", "info", "enabled").getBoolean(false); }
    /**
     * Interval in ticks, returned as read; nothing here checks that it is positive.
     */
    public int infoIntervalTicks() { return node("messages", "info", "intervalTicks").getInt(200); }

    public boolean musicEnabled() { return node("music", "enabled").getBoolean(false); }
    /**
     * Read as a double and narrowed to float, so a YAML value such as 0.8 becomes 0.8f; an absent
     * key gives the same 0.8.
     */
    public float musicVolume() { return (float) node("music", "volume").getDouble(0.8); }
    public int musicTempoTicks() { return node("music", "tempoTicks").getInt(6); }
    /**
     * Returned unvalidated; callers decide what any value other than the default means.
     */
    public String musicTempoMode() { return node("music", "tempoMode").getString("config"); }
    /**
     * An empty string is returned when no song is configured, so callers must handle a blank name.
     */
    public String musicDefaultSong() { return node("music", "defaultSong").getString(""); }
    public String musicFolder() { return node("music", "folder").getString("songs"); }
    /**
     * If any entry cannot be read as an Integer the whole default list is returned, not a partial
     * one; the 15 default values match the notes line of the built-in file.
     */
    public List<Integer> musicNotes() {
        List<Integer> def = List.of(0,2,4,5,7,9,11,12,11,9,7,5,4,2,0);
        try { return node("music", "notes").getList(Integer.class, def); } catch (SerializationException e) { return def; }
    }

    /**
     * Database settings default to disabled with empty connection strings, so a missing database
     * block leaves the feature off.
     */
    public boolean dbEnabled() { return node("database", "enabled").getBoolean(false); }
    public String dbJdbcUrl() { return node("database", "jdbcUrl").getString(""); }
    public String dbUser() { return node("database", "username").getString(""); }
    public String dbPass() { return node("database", "password").getString(""); }
    /**
     * Defaults to the same prefix the built-in file writes, so table names match whether or not
     * the key exists.
     */
    public String dbTablePrefix() { return node("database", "tablePrefix").getString("catqueue_"); }

    /**
     * Reads config.yml, creating it from DEFAULT_CONFIG only when it is absent. I/O errors are
     * logged, not thrown, and root then keeps its previous value, or is an empty tree on the first
     * load so that every getter returns its default. Calling this again replaces root with a fresh
     * read.
     */
    public void load() {
        // Directory creation, default writing and parsing share this try, so an IOException from
        // any of them lands in the outer catch.
        try {
            // The default is written only when the file is missing; an existing file, even an
            // empty or partial one, is parsed as is and missing keys fall back to getter defaults.
            if (Files.notExists(configPath)) {
                // Creates the data directory and any parents; this is needed on the very first
                // start, before writeString can succeed.
                Files.createDirectories(configPath.getParent());
                // Write the built-in default config
                Files.writeString(configPath, DEFAULT_CONFIG);
            }
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder().path(configPath).build();
            // root is replaced only when parsing succeeds; a parse failure throws before this
            // assignment and leaves the old tree in place.
            root = loader.load(ConfigurationOptions.defaults());
            // Migrate in-memory on load; write migrated copy but DO NOT overwrite the original config.yml
            boolean migrated = migrateIfNeeded(root);
            if (migrated) {
                try {
                    // The copy goes beside config.yml and is rewritten by every load that performs
                    // a migration, so earlier edits to it are lost on the next migrating load.
                    Path migratedPath = configPath.resolveSibling("config.migrated.yml");
                    YamlConfigurationLoader migratedLoader = YamlConfigurationLoader.builder().path(migratedPath).build();
                    // Saves the migrated in-memory tree, so the copy holds the user's values plus
                    // the moved and added keys and the new configVersion.
                    migratedLoader.save(root);
                    logger.info("Config migration performed in-memory (v{}). Wrote '{}' for your review; original 'config.yml' left untouched.", CURRENT_CONFIG_VERSION, migratedPath.getFileName());
                    logger.info("You can replace config.yml with config.migrated.yml or manually merge the new keys and 'configVersion'.");
                } catch (IOException e) {
                    // Failing to write the copy only logs a warning; the migrated root is still
                    // kept and used for this run.
                    logger.warn("Failed to write migrated config copy: {}", e.toString());
                }
            }
        } catch (IOException e) {
            logger.error("Failed to load config: {}", e.toString());
            // Without this, a failed first load would leave root null and node() would throw on
            // root.node; the empty tree makes every getter return its default. On a failed reload
            // the previous tree stays.
            if (root == null) root = CommentedConfigurationNode.root();
        }
    }

    /**
     * Migrate older configs to the newest schema.
     * Returns true if any change was made.
     */
    private boolean migrateIfNeeded(CommentedConfigurationNode root) {
        boolean changed = false;
        // A missing configVersion reads as 0, so both steps run; a file at version 1 skips the
        // move and only fills action bar defaults, and a file at version 2 changes nothing and
        // returns false.
        int version = root.node("configVersion").getInt(0);
        // v1: move legacy top-level application to pterodactyl.application
        if (version < 1) {
            CommentedConfigurationNode app = root.node("application");
            // The block is moved only when a top-level application key exists and has map
            // children; an absent, scalar or empty value is left where it is.
            if (!app.virtual() && app.childrenMap() != null && !app.childrenMap().isEmpty()) {
                try {
                    // The whole application subtree is set under pterodactyl.application, where
                    // the Application API getters read it.
                    root.node("pterodactyl", "application").set(app);
                    // Clearing the old key leaves the block only at its new path, so the migrated
                    // copy does not hold it twice.
                    app.raw(null);
                    changed = true;
                } catch (SerializationException e) {
                    logger.warn("Config migration v1 failed to move application block: {}", e.toString());
                }
            }
        }
        // v2: ensure messages.actionBar defaults exist
        if (version < 2) {
            CommentedConfigurationNode ab = root.node("messages", "actionBar");
            try {
                // Each key is written only when absent (virtual), so user values are never
                // overwritten; changed turns true only for keys actually added.
                if (ab.node("enabled").virtual()) { ab.node("enabled").set(true); changed = true; }
                if (ab.node("intervalTicks").virtual()) { ab.node("intervalTicks").set(20); changed = true; }
                if (ab.node("text").virtual()) { ab.node("text").set("&eQueue %position% \u2022 ETA %eta%"); changed = true; }
            } catch (SerializationException e) {
                logger.warn("Config migration v2 failed to set actionBar defaults: {}", e.toString());
            }
        }
        // bump version if older
        if (version < CURRENT_CONFIG_VERSION) {
            try {
                root.node("configVersion").set(CURRENT_CONFIG_VERSION);
                changed = true;
            } catch (SerializationException e) {
                logger.warn("Failed to bump configVersion to {}: {}", CURRENT_CONFIG_VERSION, e.toString());
            }
        }
        // A true result makes load() write config.migrated.yml.
        return changed;
    }

    /**
     * Any path is accepted; a path that does not exist returns a virtual node whose typed getters
     * yield the caller's fallback.
     */
    public CommentedConfigurationNode node(String... path) {
        // Lazy load: the first getter call on a fresh instance parses the file; later calls reuse
        // root and never reload.
        if (root == null) load();
        // The cast hands the strings over as the path array, one element per level, rather than as
        // a single nested argument.
        return root.node((Object[]) path);
    }

    // Convenience typed getters
    public int maxQueueSize() { return node("queue", "maxSize").getInt(500); }
    public int slotsPerMinute() { return node("queue", "slotsPerMinute").getInt(20); }
    /**
     * Reads the file value only; callers that must honour a runtime change use
     * getGraceMinutesEffective instead.
     */
    public int graceMinutes() { return node("queue", "graceMinutes").getInt(3); }

    // Runtime override for grace minutes.
    private volatile Integer graceMinutesOverride = null;
    /**
     * The override wins when set: with an override of 5 and graceMinutes: 3 in the file this
     * returns 5; after the override is cleared it returns 3 again.
     */
    public int getGraceMinutesEffective() { return graceMinutesOverride != null ? graceMinutesOverride : graceMinutes(); }
    /**
     * Passing null clears the override and restores the configured value.
     */
    public void setGraceMinutesOverride(Integer minutes) { this.graceMinutesOverride = minutes; }
    /**
     * Interval in ticks between position updates; 100 is used when the key is absent.
     */
    public int notifyIntervalTicks() { return node("messages", "notifyIntervalTicks").getInt(100); }

    public boolean priorityEnabled() { return node("priority", "enabled").getBoolean(true); }
    /**
     * Unlike graceMinutes, these decay getters apply their overrides themselves, so every caller
     * sees the runtime value.
     */
    public boolean decayEnabled() { return decayEnabledOverride != null ? decayEnabledOverride : node("priority", "decay", "enabled").getBoolean(true); }
    public int decayMinutesPerStep() { return decayMinutesPerStepOverride != null ? decayMinutesPerStepOverride : node("priority", "decay", "minutesPerStep").getInt(10); }
    public int decayAmountPerStep() { return decayAmountPerStepOverride != null ? decayAmountPerStepOverride : node("priority", "decay", "amountPerStep").getInt(1); }
    /**
     * Lower bound for decay, returned as read; nothing here relates it to the amount or step
     * length.
     */
    public int decayMinPriority() { return decayMinPriorityOverride != null ? decayMinPriorityOverride : node("priority", "decay", "minPriority").getInt(0); }

    // Runtime overrides for priority decay
    private volatile Boolean decayEnabledOverride = null;
    /**
     * Each decay override is null until set; volatile makes a value set from one thread visible to
     * getters called on others.
     */
    private volatile Integer decayMinutesPerStepOverride = null;
    private volatile Integer decayAmountPerStepOverride = null;
    private volatile Integer decayMinPriorityOverride = null;

    /**
     * Passing null to any of these setters drops the override and falls back to the file or getter
     * default.
     */
    public void setDecayEnabledOverride(Boolean v) { this.decayEnabledOverride = v; }
    public void setDecayMinutesPerStepOverride(Integer v) { this.decayMinutesPerStepOverride = v; }
    public void setDecayAmountPerStepOverride(Integer v) { this.decayAmountPerStepOverride = v; }
    public void setDecayMinPriorityOverride(Integer v) { this.decayMinPriorityOverride = v; }

    /**
     * Permission node strings are returned as configured; checking them against players is left to
     * callers.
     */
    public String vipPermission() { return node("priority", "vipPermission").getString("catqueue.vip"); }
    public String staffPermission() { return node("priority", "staffPermission").getString("catqueue.staff"); }

    /**
     * Off by default, so a config without a whitelist block lets everyone join.
     */
    public boolean whitelistEnabled() { return node("whitelist", "enabled").getBoolean(false); }
    public String whitelistPermission() { return node("whitelist", "permission").getString("catqueue.whitelist"); }

    /**
     * The %position% and %eta% placeholders are returned raw; substitution and colour handling
     * belong to callers. These fallbacks apply only when the key is missing from the file.
     */
    public String msgJoin() { return node("messages", "join").getString("You entered the queue. Position %position% (ETA %eta%)"); }
    public String msgUpdate() { return node("messages", "update").getString("Queue update: Position %position% (ETA %eta%)"); }
    public String msgLeave() { return node("messages", "leave").getString("You left the queue."); }
    public String msgRemoved() { return node("messages", "removed").getString("You were removed from the queue."); }
    public String msgPriorityJoin() { return node("messages", "priorityJoin").getString("Priority applied. Position: %position%"); }
    public String msgWarnTimeout() { return node("messages", "warnTimeout").getString("You have been in queue too long. You will be removed soon."); }

    // Action bar settings
    public boolean actionBarEnabled() { return node("messages", "actionBar", "enabled").getBoolean(true); }
    public int actionBarIntervalTicks() { return node("messages", "actionBar", "intervalTicks").getInt(20); }
    /**
     * Fallback only; the built-in file and migration supply their own text for this key.
     */
    public String msgActionBar() { return node("messages", "actionBar", "text").getString("Queue %position% \u2022 ETA %eta%"); }

    /**
     * An entry that cannot be read as a String makes the whole default list come back instead of a
     * partial list.
     */
    public List<String> infoMessages() {
        List<String> def = List.of(
                "Tip: Join our Discord for updates!",
                "Did you know? Cats sleep 12-16 hours a day.",
                "Server news: Events every weekend!"
        );
        try {
            return node("messages", "info", "list").getList(String.class, def);
        } catch (SerializationException e) {
            return def;
        }
    }

    // Features
    public boolean featureTimeouts() { return node("features", "timeouts").getBoolean(true); }
    public boolean featureDiscord() { return node("features", "discord").getBoolean(false); }
    public boolean featureLeaderboard() { return node("features", "leaderboard").getBoolean(false); }

    // Timeouts
    public int timeoutWarnSeconds() { return node("queue", "timeouts", "warnSeconds").getInt(600); }
    public int timeoutKickSeconds() { return node("queue", "timeouts", "kickSeconds").getInt(900); }

    // Capacity
    public int defaultServerCapacity() { return node("capacity", "default").getInt(100); }
    /**
     * The server name is used as one key under capacity.servers: in the built-in file "lobby"
     * gives 200, while a name that is not listed falls back to capacity.default, which is 100.
     */
    public int serverCapacity(String server) { return node("capacity", "servers", server).getInt(defaultServerCapacity()); }
    public boolean autoscaleEnabled() { return node("capacity", "autoscale", "enabled").getBoolean(false); }
    public int autoscalePlayersPerExtraSlot() { return node("capacity", "autoscale", "playersPerExtraSlot").getInt(25); }
    /**
     * Upper limit on extra capacity from autoscaling, 200 when absent.
     */
    public int autoscaleMaxExtra() { return node("capacity", "autoscale", "maxExtra").getInt(200); }

    /**
     * Returned as a raw string; the built-in file names global and target as its expected values.
     */
    public String autoscaleMode() { return node("capacity", "autoscale", "mode").getString("global"); }

    // ---- Pterodactyl autoscaling ----
    // Overrides for runtime toggling
    private volatile Boolean pteroEnabledOverride = null;
    /**
     * Like the decay fields, each of these Pterodactyl overrides is null until set, and a non-null
     * value replaces the file value in its getter.
     */
    private volatile Boolean pteroDryRunOverride = null;
    private volatile Integer pteroQueueDepthThresholdOverride = null;
    private volatile Integer pteroUtilizationPercentThresholdOverride = null;
    private volatile Integer pteroDownUtilizationPercentThresholdOverride = null;
    private volatile Integer pteroDownQueueDepthMaxOverride = null;
    private volatile Integer pteroCooldownUpSecondsOverride = null;
    private volatile Integer pteroCooldownDownSecondsOverride = null;
    private volatile Integer pteroBootBufferSlotsOverride = null;
    private volatile Integer pteroBootBufferSecondsOverride = null;
    private volatile String pteroUtilizationTargetServerOverride = null;
    /**
     * Override first, then the file, then false, so scaling stays off unless it is enabled
     * somewhere.
     */
    public boolean pteroEnabled() { return pteroEnabledOverride != null ? pteroEnabledOverride : node("pterodactyl", "enabled").getBoolean(false); }
    /**
     * Defaults to true, so the dry-run mode described in the built-in file holds unless it is
     * turned off explicitly.
     */
    public boolean pteroDryRun() { return pteroDryRunOverride != null ? pteroDryRunOverride : node("pterodactyl", "dryRun").getBoolean(true); }
    public String pteroBaseUrl() { return node("pterodactyl", "baseUrl").getString(""); }
    /**
     * The client API key; an empty string means none is configured.
     */
    public String pteroApiKey() { return node("pterodactyl", "apiKey").getString(""); }
    /**
     * Returns an empty list when the key is absent or any entry cannot be read as a String.
     */
    public List<String> pteroServerIds() {
        List<String> def = List.of();
        try {
            return node("pterodactyl", "serverIds").getList(String.class, def);
        } catch (SerializationException e) {
            return def;
        }
    }
    /**
     * Example: with no override and no key this returns 25; after
     * setPteroQueueDepthThresholdOverride(40) it returns 40 until the override is set back to
     * null.
     */
    public int pteroQueueDepthThreshold() { return pteroQueueDepthThresholdOverride != null ? pteroQueueDepthThresholdOverride : node("pterodactyl", "scale", "queueDepthThreshold").getInt(25); }
    public int pteroUtilizationPercentThreshold() { return pteroUtilizationPercentThresholdOverride != null ? pteroUtilizationPercentThresholdOverride : node("pterodactyl", "scale", "utilizationPercentThreshold").getInt(85); }
    // Optional: server name to measure utilization against when scaling up
    public String pteroUtilizationTargetServer() { return pteroUtilizationTargetServerOverride != null ? pteroUtilizationTargetServerOverride : node("pterodactyl", "scale", "targetServerName").getString("lobby"); }
    /**
     * The scale-down thresholds are read separately from the scale-up ones; nothing here checks
     * that this value lies below the up threshold.
     */
    public int pteroDownUtilizationPercentThreshold() { return pteroDownUtilizationPercentThresholdOverride != null ? pteroDownUtilizationPercentThresholdOverride : node("pterodactyl", "scale", "downUtilizationPercentThreshold").getInt(40); }
    public int pteroDownQueueDepthMax() { return pteroDownQueueDepthMaxOverride != null ? pteroDownQueueDepthMaxOverride : node("pterodactyl", "scale", "downQueueDepthMax").getInt(5); }
    /**
     * Cooldowns are in seconds: 180 between scale-ups and 600 between scale-downs when unset.
     */
    public int pteroCooldownUpSeconds() { return pteroCooldownUpSecondsOverride != null ? pteroCooldownUpSecondsOverride : node("pterodactyl", "cooldowns", "scaleUpSeconds").getInt(180); }
    public int pteroCooldownDownSeconds() { return pteroCooldownDownSecondsOverride != null ? pteroCooldownDownSecondsOverride : node("pterodactyl", "cooldowns", "scaleDownSeconds").getInt(600); }
    public int pteroBootBufferSlots() { return pteroBootBufferSlotsOverride != null ? pteroBootBufferSlotsOverride : node("pterodactyl", "buffer", "slots").getInt(10); }
    /**
     * Both buffer values come from pterodactyl.buffer, not from the buffer block nested under
     * application in the built-in file.
     */
    public int pteroBootBufferSeconds() { return pteroBootBufferSecondsOverride != null ? pteroBootBufferSecondsOverride : node("pterodactyl", "buffer", "seconds").getInt(120); }

    // Runtime override setters
    public void setPteroEnabledOverride(Boolean v) { this.pteroEnabledOverride = v; }
    /**
     * Same pattern as the enable override: null restores the configured value.
     */
    public void setPteroDryRunOverride(Boolean v) { this.pteroDryRunOverride = v; }
    public void setPteroQueueDepthThresholdOverride(Integer v) { this.pteroQueueDepthThresholdOverride = v; }
    public void setPteroUtilizationPercentThresholdOverride(Integer v) { this.pteroUtilizationPercentThresholdOverride = v; }
    public void setPteroDownUtilizationPercentThresholdOverride(Integer v) { this.pteroDownUtilizationPercentThresholdOverride = v; }
    public void setPteroDownQueueDepthMaxOverride(Integer v) { this.pteroDownQueueDepthMaxOverride = v; }
    public void setPteroCooldownUpSecondsOverride(Integer v) { this.pteroCooldownUpSecondsOverride = v; }
    public void setPteroCooldownDownSecondsOverride(Integer v) { this.pteroCooldownDownSecondsOverride = v; }
    public void setPteroBootBufferSlotsOverride(Integer v) { this.pteroBootBufferSlotsOverride = v; }
    public void setPteroBootBufferSecondsOverride(Integer v) { this.pteroBootBufferSecondsOverride = v; }
    public void setPteroUtilizationTargetServerOverride(String v) { this.pteroUtilizationTargetServerOverride = v; }

    // Optional resource sizing for lobbies created via Application API
    public int pteroLobbyMemoryMb() { return node("pterodactyl", "lobbyResources", "memoryMb").getInt(2048); }
    /**
     * Resource sizes are plain ints taken as read, in megabytes for memory and disk.
     */
    public int pteroLobbyDiskMb() { return node("pterodactyl", "lobbyResources", "diskMb").getInt(10240); }
    /**
     * CPU limit in the panel's percent units, 200 when absent.
     */
    public int pteroLobbyCpuPercent() { return node("pterodactyl", "lobbyResources", "cpuPercent").getInt(200); }

    // Node-level settings for lobby constraints and selection
    public static class NodeDef {
        /**
         * Fields are final and set once in the constructor; the serverIds list is stored exactly
         * as it is passed in.
         */
        public final String name;
        public final int maxLobbies;
        public final List<String> serverIds;
        public final int nodeId; // Pterodactyl Application Node ID for creation
        /**
         * The constructor does no validation, so zero values for maxLobbies or nodeId pass
         * straight through.
         */
        public NodeDef(String name, int maxLobbies, List<String> serverIds, int nodeId) {
            this.name = name; this.maxLobbies = maxLobbies; this.serverIds = serverIds; this.nodeId = nodeId;
        }
    }
    /**
     * Each child of pterodactyl.nodes becomes one NodeDef named by its key; with the built-in file
     * this yields a single entry with the name node-1, maxLobbies 2, no server IDs and nodeId 0.
     */
    public List<NodeDef> pteroNodes() {
        List<NodeDef> out = new java.util.ArrayList<>();
        try {
            // A missing nodes key produces no entries, so the result is an empty list rather than
            // null.
            java.util.Map<Object, CommentedConfigurationNode> m = node("pterodactyl", "nodes").childrenMap();
            if (m != null) {
                for (java.util.Map.Entry<Object, CommentedConfigurationNode> e : m.entrySet()) {
                    // Keys are turned into names with String.valueOf, so a numeric YAML key
                    // becomes its decimal text.
                    String name = String.valueOf(e.getKey());
                    CommentedConfigurationNode cn = e.getValue();
                    // A missing or non-integer maxLobbies or nodeId reads as 0.
                    int max = cn.node("maxLobbies").getInt(0);
                    List<String> ids;
                    try {
                        // An unreadable serverIds list becomes empty for this node only; the loop
                        // carries on with the other nodes.
                        ids = cn.node("serverIds").getList(String.class, List.of());
                    } catch (SerializationException ex) {
                        ids = List.of();
                    }
                    int nodeId = cn.node("nodeId").getInt(0);
                    out.add(new NodeDef(name, max, ids, nodeId));
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    // Pterodactyl Application API (server creation)
    public boolean pteroAppEnabled() { return node("pterodactyl", "application", "enabled").getBoolean(false); }
    /**
     * Falls back to pterodactyl.baseUrl when the key is absent or blank.
     */
    public String pteroAppBaseUrl() { String url = node("pterodactyl", "application", "baseUrl").getString(""); return url.isBlank() ? pteroBaseUrl() : url; }
    /**
     * Unlike the base URL, the application key has no fallback to the client apiKey and is empty
     * when unset.
     */
    public String pteroAppApiKey() { return node("pterodactyl", "application", "apiKey").getString(""); }
    /**
     * Numeric panel IDs default to 0 when absent, so callers must treat 0 as unset.
     */
    public int pteroAppNestId() { return node("pterodactyl", "application", "nestId").getInt(0); }
    public int pteroAppEggId() { return node("pterodactyl", "application", "eggId").getInt(0); }
    public String pteroAppDockerImage() { return node("pterodactyl", "application", "dockerImage").getString(""); }
    public String pteroAppStartup() { return node("pterodactyl", "application", "startup").getString(""); }
    public int pteroAppOwnerUserId() { return node("pterodactyl", "application", "ownerUserId").getInt(0); }
    public int pteroAppDefaultAllocationId() { return node("pterodactyl", "application", "defaultAllocationId").getInt(0); }
    /**
     * Entries are returned as raw strings; the built-in file describes them as KEY=VALUE pairs,
     * and nothing here splits them.
     */
    public List<String> pteroAppEnvList() {
        List<String> def = List.of();
        try {
            return node("pterodactyl", "application", "env").getList(String.class, def);
        } catch (SerializationException e) {
            return def;
        }
    }

    /**
     * Returns an empty string when no webhook is configured.
     */
    public String discordWebhookUrl() { return node("discord", "webhookUrl").getString(""); }

    public boolean rewardsEnabled() { return node("rewards", "enabled").getBoolean(false); }
    /**
     * Command templates keep their %player% and %wait_seconds% placeholders; the default list
     * matches the single entry in the built-in file.
     */
    public List<String> rewardCommands() {
        List<String> def = List.of("tell %player% Thanks for waiting %wait_seconds%s!");
        try {
            return node("rewards", "commands").getList(String.class, def);
        } catch (SerializationException e) {
            return def;
        }
    }

    /**
     * Written to disk only when config.yml is missing, joined with newline separators and no
     * trailing newline. Its configVersion of 2 equals CURRENT_CONFIG_VERSION, so a freshly written
     * file needs no migration and produces no migrated copy.
     */
    private static final String DEFAULT_CONFIG = String.join("\n",
        "# CatQueue configuration",
        "configVersion: 2  # used for automatic migrations; do not lower",
        "# Player queue behavior",
        "queue:",
        "  # Hard cap on how many players can be in the queue at once",
        "  maxSize: 500",
        "",
        "  # How fast players are drained from the queue to the target server",
        "  # This is used for ETA calculations only (does not force teleports)",
        "  slotsPerMinute: 20",
        "",
        "  # Minutes allowed to reconnect and keep your place in line",
        "  graceMinutes: 3",
        "",
        "  # Optional timeouts to warn/kick players who wait too long",
        "  timeouts:",
        "    # Warn the player after this many seconds in queue",
        "    warnSeconds: 600",
        "    # Remove the player from queue after this many seconds",
        "    kickSeconds: 900",
        "",
        "# Feature toggles for optional modules",
        "features:",
        "  timeouts: true     # enable queue timeout warnings/kicks",
        "  discord: false     # enable Discord webhooks for events",
        "  leaderboard: false # enable basic queue leaderboard tracking",
        "",
        "# Pterodactyl integration",
        "# - client: day-to-day control with user/client API key (start/stop, state, utilization)",
        "# - application: provisioning with admin application API key (create new servers)",
        "pterodactyl:",
        "  # Master enable for autoscaling that uses Pterodactyl",
        "  enabled: false",
        "",
        "  # If true, only log what would happen; do not call Pterodactyl APIs",
        "  dryRun: true",
        "",
        "  # Panel URL and client (user) API key used for start/stop/status of existing servers",
        "  baseUrl: ''   # e.g. https://panel.example.com",
        "  apiKey: ''    # client (user) API key",
        "",
        "  # Pool of existing server IDs available for scale-up (client API mode)",
        "  serverIds: []",
        "  scale:",
        "    # Scale-UP when queue depth equals/exceeds this threshold",
        "    queueDepthThreshold: 25",
        "    # Scale-UP when target utilization equals/exceeds this percent",
        "    utilizationPercentThreshold: 85",
        "    # Scale-DOWN when target utilization stays at/below this percent",
        "    downUtilizationPercentThreshold: 40",
        "    # Do NOT scale down if queue depth is still above this max",
        "    downQueueDepthMax: 5",
        "    # Name of the server used to measure utilization (e.g. lobby)",
        "    targetServerName: 'lobby'",
        "  cooldowns:",
        "    # Minimum seconds between scale-UP actions",
        "    scaleUpSeconds: 180",
        "    # Minimum seconds between scale-DOWN actions",
        "    scaleDownSeconds: 600",
        "  buffer:",
        "    # Keep this many slots worth of capacity booting before counting as ready",
        "    slots: 10",
        "    # Consider a booted server \"ready\" after this many seconds as a guard",
        "    seconds: 120",
        "",
        "  # Per-lobby resource guidance used when creating servers (Application API)",
        "  lobbyResources:",
        "    memoryMb: 2048   # RAM limit per new lobby",
        "    diskMb: 10240    # Disk MB per new lobby",
        "    cpuPercent: 200  # CPU limit (pterodactyl percent units)",
        "  nodes:",
        "    # Per-node constraints and server pools",
        "    node-1:",
        "      maxLobbies: 2  # cap of concurrently running lobbies on this node",
        "      nodeId: 0      # Pterodactyl Application Node ID (for creation)",
        "      serverIds: []  # existing server IDs pinned to this node (optional)",
        "  application:         # Application API (provisioning). Leave disabled unless you want dynamic creation",
        "    enabled: false    # when true, autoscaler may create new servers",
        "    baseUrl: ''       # defaults to pterodactyl.baseUrl if empty",
        "    apiKey: ''        # application (admin) API key",
        "    ownerUserId: 0    # server owner user ID in the panel",
        "    nestId: 0         # optional: restrict to a nest (informational)",
        "    eggId: 0          # required egg ID for the server to create",
        "    dockerImage: ''   # docker image to use",
        "    startup: ''       # startup command line",
        "    defaultAllocationId: 0  # allocation to attach (or use deploy settings)",
        "    env: []           # list of KEY=VALUE to set as environment",
        "    buffer:",
        "      slots: 10",
        "      seconds: 120",
        "",
        "# Logical player capacity planning (outside of Pterodactyl)",
        "capacity:",
        "  default: 100       # default capacity per server when unknown",
        "  servers:",
        "    lobby: 200       # override for specific servers",
        "  autoscale:",
        "    enabled: false   # enable soft capacity autoscaling mode",
        "    mode: global     # 'global' or 'target' based calculation",
        "    playersPerExtraSlot: 25  # how many queued players add one capacity slot",
        "    maxExtra: 200     # cap on extra capacity",
        "",
        "# Discord webhook integration",
        "discord:",
        "  webhookUrl: ''     # URL for sending queue/scale events",
        "",
        "# Reward players for waiting",
        "rewards:",
        "  enabled: false",
        "  commands:",
        "    - 'tell %player% Thanks for waiting %wait_seconds%s!'",
        "",
        "# Analytics database for metrics/leaderboards",
        "database:",
        "  enabled: false",
        "  jdbcUrl: ''      # e.g. jdbc:sqlite:plugins/catqueue/catqueue.db or jdbc:mysql://host/db",
        "  username: ''",
        "  password: ''",
        "  tablePrefix: 'catqueue_'",
        "",
        "# Player skip feature (VIP/staff) to move up in queue",
        "skip:",
        "  enabled: true",
        "  permission: catqueue.skip  # permission required to use skip",
        "  maxDelta: 1                 # how many positions to move up",
        "",
        "# Fun: note-block style queue music",
        "music:",
        "  enabled: false",
        "  volume: 0.8",
        "  tempoTicks: 6",
        "  tempoMode: 'config'  # 'config' or 'file'",
        "  defaultSong: ''",
        "  folder: 'songs'",
        "  notes: [0,2,4,5,7,9,11,12,11,9,7,5,4,2,0]",
        "",
        "# Priority system (VIP/staff) and decay over time",
        "priority:",
        "  enabled: true",
        "  staffPermission: catqueue.staff",
        "  vipPermission: catqueue.vip",
        "  decay:",
        "    enabled: true",
        "    minutesPerStep: 10  # every N minutes in queue",
        "    amountPerStep: 1    # decrease priority by this amount",
        "    minPriority: 0      # do not decay below this",
        "",
        "# Allow only players with a permission to join the queue",
        "whitelist:",
        "  enabled: false",
        "  permission: catqueue.whitelist",
        "",
        "# Messages sent to players",
        "messages:",
        "  notifyIntervalTicks: 100  # ticks between queue position updates (5 ticks = 250ms)",
        "  join: '&aYou entered the queue. Position: %position% (ETA %eta%)'",
        "  update: '&eQueue update: Position %position% (ETA %eta%)'",
        "  leave: '&cYou left the queue.'",
        "  removed: '&cYou were removed from the queue.'",
        "  priorityJoin: '&6Priority applied. Position: %position%'",
        "  warnTimeout: '&cYou have been in queue too long. You will be removed soon.'",
        "  info:",
        "    enabled: false",
        "    intervalTicks: 200",
        "    list:",
        "      - 'Tip: Join our Discord for updates!'",
        "      - 'Did you know? Cats sleep 12-16 hours a day.'",
        "      - 'Server news: Events every weekend!'",
        "  actionBar:",
        "    enabled: true              # constantly show queue position/ETA in action bar",
        "    intervalTicks: 20          # how often to refresh action bar (20 ticks = 1s)",
        "    text: '&eQueue %position% \u2022 ETA %eta%'"
    );
}
