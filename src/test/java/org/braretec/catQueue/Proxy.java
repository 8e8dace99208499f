package org.braretec.catQueue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braretec.catQueue.config.ConfigManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.velocity.StandInProxy;

/** Runs CatQueue in the stand-in proxy on a folder; scheduled tasks run only through tick(). */
class Proxy {
    static final Logger LOG = LoggerFactory.getLogger("test");

    final Path dir;
    final Path data;
    final List<String> out = new CopyOnWriteArrayList<>();
    final StandInProxy proxy;

    /** Starts on dir; a non-null yaml is written as config.yml first. */
    Proxy(Path dir, String yaml, String... servers) throws IOException {
        this.dir = dir;
        this.data = dir.resolve("plugins/catqueue");
        if (yaml != null) {
            Files.createDirectories(data);
            Files.writeString(data.resolve("config.yml"), "configVersion: 2\n" + yaml);
        }
        proxy = new StandInProxy(dir, out::add, false, servers);
        proxy.loadPlugin(CatQueue.class, "catqueue");
    }

    /** A ConfigManager on dir/config.yml holding yaml. */
    static ConfigManager config(Path dir, String yaml) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("config.yml"), "configVersion: 2\n" + yaml);
        return new ConfigManager(LOG, dir);
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) proxy.handle(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** Runs the scheduled tasks with this interval once and returns what they printed. */
    List<String> tick(Duration interval) {
        int from = out.size();
        proxy.runTasks(interval);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    String last(String... lines) {
        List<String> printed = run(lines);
        return printed.get(printed.size() - 1);
    }
}
