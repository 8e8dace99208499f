// Stand-in for the Velocity proxy (no registry reachable here serves Velocity). It loads a plugin jar
// as Velocity does, and lets a user act as the console and as players on standard input.
package standin.velocity;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class StandInProxy implements ProxyServer, EventManager, CommandManager, Scheduler {
    static {
        // Log lines go to standard output, between what the plugin sends.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private static final Logger LOG = LoggerFactory.getLogger("proxy");

    private final Path workDir;
    private final Consumer<String> out;
    private final boolean realTime;
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { out.accept("[console] " + plain(message)); }
        @Override public String toString() { return "console"; }
    };

    /**
     * @param workDir the proxy's working folder; a plugin's data folder is plugins/&lt;id&gt; in it
     * @param out receives every line the proxy prints
     * @param realTime run scheduled tasks on their own; when false only {@link #runTasks} runs them
     */
    public StandInProxy(Path workDir, Consumer<String> out, boolean realTime, String... serverNames) {
        this.workDir = workDir;
        this.out = out;
        this.realTime = realTime;
        for (String name : serverNames.length == 0 ? new String[] {"lobby"} : serverNames) {
            ServerInfo info = new ServerInfo(name);
            servers.put(name, new RegisteredServer() {
                @Override public ServerInfo getServerInfo() { return info; }
                @Override public Collection<Player> getPlayersConnected() {
                    return players.values().stream().filter(p -> p.server == this).collect(Collectors.toList());
                }
            });
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar velocity-standin-1.0-proxy.jar <plugin.jar> [server ...]");
            System.exit(2);
        }
        StandInProxy proxy = new StandInProxy(Path.of(""), System.out::println, true,
                Arrays.copyOfRange(args, 1, args.length));
        proxy.loadPluginJar(Path.of(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && proxy.handle(line)) {
            // one action per line
        }
        proxy.shutdown();
        System.exit(0);
    }

    /** Loads a plugin jar: velocity-plugin.json names the main class and the id. */
    public Object loadPluginJar(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        ConfigurationNode description = YamlConfigurationLoader.builder()
                .url(loader.getResource("velocity-plugin.json")).build().load();
        // Libraries in the plugin jar, such as a JDBC driver, are found through this loader.
        Thread.currentThread().setContextClassLoader(loader);
        return loadPlugin(loader.loadClass(description.node("main").getString()), description.node("id").getString());
    }

    /** Builds the main class with Guice, registers it as a listener and fires ProxyInitializeEvent. */
    public Object loadPlugin(Class<?> mainClass, String id) {
        // Only ProxyServer, Logger and the data folder are bound. Velocity's plugin injector also
        // binds types such as PluginContainer, EventManager and CommandManager, so a plugin that
        // injects those cannot be built here.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(workDir.resolve("plugins").resolve(id));
        }).getInstance(mainClass);
        register(plugin, plugin);
        fire(new ProxyInitializeEvent());
        return plugin;
    }

    /** Handles one console line; returns false when the proxy is to shut down. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "login" -> login(words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)));
                case "connect" -> connect(player(words[1]), words[2]);
                case "quit" -> quit(player(words[1]));
                case "as" -> execute(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "shutdown" -> { return false; }
                default -> execute(console, line.trim());
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            out.accept("Missing arguments: " + line);
        } catch (IllegalArgumentException ex) {
            out.accept(ex.getMessage());
        }
        return true;
    }

    public void shutdown() {
        fire(new ProxyShutdownEvent());
        executor.shutdownNow();
    }

    /** Runs, once, every scheduled task whose repeat interval is the given one. */
    public void runTasks(Duration interval) {
        for (Task task : tasks) {
            // A task built without repeat keeps a null interval, which interval.equals never
            // matches. Without realTime, such a one-off task therefore never runs, whereas
            // Velocity always runs a scheduled task.
            if (interval.equals(task.interval)) task.run();
        }
    }

    public void fire(Object event) {
        // Matching listeners run at once on the calling thread, in registration order. Velocity's
        // fire is asynchronous, returns a future and orders handlers by PostOrder.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException ex) {
                        LOG.error("Listener {} failed on {}", listener.getClass().getName(), event.getClass().getSimpleName(), ex.getCause());
                    }
                }
            }
        }
    }

    private void login(String name, Set<String> permissions) {
        StandInPlayer player = new StandInPlayer(name, permissions);
        players.put(name.toLowerCase(), player);
        fire(new PostLoginEvent(player));
    }

    private void connect(StandInPlayer player, String serverName) {
        RegisteredServer target = getServer(serverName)
                .orElseThrow(() -> new IllegalArgumentException("No such server: " + serverName));
        ServerPreConnectEvent event = new ServerPreConnectEvent(player, target);
        fire(event);
        // An allowed result always sends the player to the server first requested. In Velocity,
        // ServerResult.allowed can name another server, and the player is redirected there.
        if (event.getResult().isAllowed()) {
            player.server = target;
            out.accept(player.name + " connected to " + serverName);
        } else {
            out.accept(player.name + " was denied " + serverName);
        }
    }

    private void quit(StandInPlayer player) {
        if (players.remove(player.name.toLowerCase()) != null) fire(new DisconnectEvent(player));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) throw new IllegalArgumentException("No such player: " + name);
        return player;
    }

    /** Runs a command line as the source; returns false when no command has that alias. */
    private boolean execute(CommandSource source, String cmdLine) {
        String[] words = cmdLine.split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            out.accept("Unknown command: " + cmdLine);
            return false;
        }
        command.execute(new Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
        return true;
    }

    private static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    // ---- ProxyServer ----
    @Override public EventManager getEventManager() { return this; }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public Scheduler getScheduler() { return this; }
    @Override public ConsoleCommandSource getConsoleCommandSource() { return console; }
    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }
    @Override public Collection<RegisteredServer> getAllServers() { return List.copyOf(servers.values()); }
    @Override public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name)); }
    @Override public Optional<Player> getPlayer(String username) { return Optional.ofNullable(players.get(username.toLowerCase())); }

    @Override
    public Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.uuid.equals(uuid)).map(p -> (Player) p).findFirst();
    }

    // ---- EventManager ----
    @Override public void register(Object plugin, Object listener) { listeners.add(listener); }

    // ---- CommandManager ----
    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return () -> () -> List.of(alias);
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    @Override
    public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
        // The command runs at once on the caller's thread, and the future is already complete.
        // Velocity fires CommandExecuteEvent and runs the command on its own async executor.
        return CompletableFuture.completedFuture(execute(source, cmdLine));
    }

    // ---- Scheduler ----
    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        Task task = new Task(runnable);
        return new TaskBuilder() {
            @Override public TaskBuilder repeat(Duration interval) { task.interval = interval; return this; }
            @Override public ScheduledTask schedule() { return task.schedule(); }
        };
    }

    private final class Task implements ScheduledTask {
        private final Runnable runnable;
        private Duration interval;

        Task(Runnable runnable) {
            this.runnable = runnable;
        }

        ScheduledTask schedule() {
            tasks.add(this);
            if (!realTime) return this;
            if (interval == null || interval.isZero() || interval.isNegative()) {
                executor.execute(this::run);
            } else {
                executor.scheduleAtFixedRate(this::run, 0, interval.toMillis(), TimeUnit.MILLISECONDS);
            }
            return this;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                LOG.error("Scheduled task failed", t);
            }
        }
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final Set<String> permissions;
        private volatile RegisteredServer server;

        StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            // Offline mode: the UUID comes from the name.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.permissions = permissions;
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getUsername() { return name; }
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public void sendMessage(Component message) { out.accept("[" + name + "] " + plain(message)); }
        @Override public void sendActionBar(Component message) { out.accept("[" + name + " action bar] " + plain(message)); }

        @Override
        public void playSound(Sound sound) {
            out.accept("[" + name + " sound] " + sound.name().asString() + " " + sound.volume() + " " + sound.pitch());
        }

        @Override
        public void disconnect(Component reason) {
            out.accept("[" + name + " kicked] " + plain(reason));
            quit(this);
        }

        @Override public String toString() { return name; }
    }
}
