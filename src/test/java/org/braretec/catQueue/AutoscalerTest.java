/*
 * Drives AutoscalerService and PterodactylAppClient over HTTP against a local panel object. Its
 * states map holds each server id's power state, and its requests list records every request as
 * method, path and body. The tests check that scale-up starts a stopped server and buffers
 * capacity, that scale-down keeps one server running, that a lobby is created when none can be
 * started, and how a create reply is read.
 */
package org.braretec.catQueue;

import static org.braretec.catQueue.Proxy.LOG;
import static org.braretec.catQueue.Proxy.config;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.braretec.catQueue.config.ConfigManager;
import org.braretec.catQueue.integrations.PterodactylAppClient;
import org.braretec.catQueue.services.AutoscalerService;
import org.braretec.catQueue.services.CapacityService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.pterodactyl.PanelStandIn;
import standin.velocity.StandInProxy;

/** AutoscalerService and the Application API client against the panel stand-in. */
class AutoscalerTest {
    private final PanelStandIn panel = new PanelStandIn(0);
    private CapacityService capacity;

    AutoscalerTest() throws Exception {
    }

    /**
     * JUnit builds a new test instance, and so a new panel, for each test, so it is stopped here
     * after every test.
     */
    @AfterEach
    void stop() {
        panel.stop();
    }

    /** Built as CatQueue.onProxyInitialization builds it, against the panel; one player fills the lobby. */
    private AutoscalerService autoscaler(Path dir, String yaml) throws Exception {
        // The lobby has capacity 1, and the single player below connects to it, so the lobby is
        // full when tick runs.
        ConfigManager cfg = config(dir, "capacity:\n  servers:\n    lobby: 1\npterodactyl:\n  enabled: true\n  dryRun: false\n"
                + "  baseUrl: 'http://127.0.0.1:" + panel.port() + "/'\n" + yaml);
        StandInProxy proxy = new StandInProxy(dir, line -> { }, false);
        proxy.handle("login P");
        proxy.handle("connect P lobby");
        // Kept in a field so a test can read the capacity the autoscaler changed after tick.
        capacity = new CapacityService(cfg, proxy);
        return new AutoscalerService(LOG, cfg, proxy, capacity);
    }

    private long powerCalls() {
        // Counts start and stop signals alike, since both go to a path containing /power.
        return panel.requests.stream().filter(r -> r.contains("/power")).count();
    }

    @Test
    void scaleUpStartsAnOfflineServerAndBuffersTheTarget(@TempDir Path dir) throws Exception {
        AutoscalerService autoscaler = autoscaler(dir, "  serverIds: [a1, b2]\n");
        // b2 has no state yet, so after both resource reads the tick sends the start signal to b2.
        panel.states.put("a1", "running");
        autoscaler.tick();
        assertEquals(Map.of("a1", "running", "b2", "running"), panel.states);
        assertEquals(List.of("GET /api/client/servers/a1/resources ", "GET /api/client/servers/b2/resources ",
                "POST /api/client/servers/b2/power {\"signal\":\"start\"}"), panel.requests.subList(0, 3));
        // Capacity goes from the configured 1 to 11 while b2 boots, which is the buffer the test
        // name refers to.
        assertEquals(11, capacity.getCapacity("lobby"));
    }

    @Test
    void scaleDownKeepsTheLastRunningServer(@TempDir Path dir) throws Exception {
        // An up threshold of 101 keeps the full lobby from scaling up, and a down threshold of 100
        // lets it scale down.
        AutoscalerService autoscaler = autoscaler(dir, "  serverIds: [a1, b2]\n  scale:\n    utilizationPercentThreshold: 101\n    downUtilizationPercentThreshold: 100\n");
        panel.states.put("a1", "running");
        autoscaler.tick();
        // With only a1 running, the tick sends no power call, so the last running server stays up.
        assertEquals(0, powerCalls());
        panel.states.put("b2", "running");
        autoscaler.tick();
        // Once both are running, one is stopped: a1 goes offline and b2 stays up.
        assertEquals(Map.of("a1", "offline", "b2", "running"), panel.states);
        // The same rule is checked per node in a separate folder, with c3 and d4 listed under node
        // n1.
        AutoscalerService nodes = autoscaler(dir.resolve("nodes"), "  nodes:\n    n1:\n      maxLobbies: 2\n      serverIds: [c3, d4]\n"
                + "  scale:\n    utilizationPercentThreshold: 101\n    downUtilizationPercentThreshold: 100\n");
        panel.states.put("c3", "running");
        panel.states.put("d4", "running");
        nodes.tick();
        assertEquals(List.of("offline", "running"), List.of(panel.states.get("c3"), panel.states.get("d4")));
    }

    @Test
    void applicationApiCreatesALobbyWhenNoServerIsStopped(@TempDir Path dir) throws Exception {
        // The application baseUrl is blank, yet the create request still reaches the panel.
        // 'A=1=2' is split at its first '=', and 'bad' has no '=' and does not show up in the
        // environment.
        AutoscalerService autoscaler = autoscaler(dir, "  nodes:\n    n1:\n      maxLobbies: 3\n      nodeId: 4\n      serverIds: [a1]\n  application:\n    enabled: true\n    baseUrl: ''\n    env: ['A=1=2', 'bad']\n");
        panel.states.put("a1", "running");
        autoscaler.tick();
        String create = panel.requests.get(panel.requests.size() - 1);
        assertTrue(create.startsWith("POST /api/application/servers {\"name\":\"lobby-auto-"), create);
        // nodeId 4 is sent as the location list [4].
        assertTrue(create.contains("\"environment\":{\"A\":\"1=2\"}") && create.contains("\"locations\":[4]"), create);
        assertEquals(2, panel.states.size());
    }

    @Test
    void applicationClientFindsTheIdInNestedDataAndFallsBackToUuid(@TempDir Path dir) throws Exception {
        // The array lets the handler lambda read a status and body that the test changes later.
        // The identifier is empty, so the client returns the uuid u-1.
        String[] reply = {"201", "{\"data\":[{\"attributes\":{\"identifier\":\"\",\"uuid\":\"u-1\",\"node\":{\"identifier\":5}}}]}"};
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            PterodactylAppClient client = new PterodactylAppClient(LOG, config(dir, "pterodactyl:\n  baseUrl: 'http://127.0.0.1:"
                    + http.getAddress().getPort() + "'\n  application:\n    enabled: true\n"));
            assertEquals("u-1", client.createLobbyServer(1, "lobby-x"));
            // The same body with status 500 makes createLobbyServer return null.
            reply[0] = "500";
            assertNull(client.createLobbyServer(1, "lobby-x"));
        } finally {
            http.stop(0);
        }
    }
}
