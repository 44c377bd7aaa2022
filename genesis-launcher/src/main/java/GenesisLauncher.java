/*
 * Starts a game proxy for one configured server, opens one client window through it, and stays
 * alive until the client closes. main reads genesis.properties, writes a one-entry proxy target
 * file, starts ProxyService and launches the first client via launchClient. A daemon thread on a
 * loopback port then accepts NEW requests and launches more clients, up to a cap based on live
 * child processes. The main thread waits for the clients to close, by reflection or by polling
 * descendants, then shuts the proxy down and exits with status 0.
 */
import io.netty.buffer.ByteBufAllocator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.rsprox.cache.api.CacheProvider;
import net.rsprox.proxy.ProxyService;
import net.rsprox.proxy.binary.BinaryHeader;
import net.rsprox.proxy.target.ProxyTarget;
import net.rsprox.proxy.util.ProgressCallback;
import net.rsprox.shared.SessionMonitor;
import net.rsprox.shared.property.RootProperty;

/**
 * Holds only static members; the private constructor stops instantiation.
 */
public final class GenesisLauncher {

    /**
     * If this port is taken, the control thread logs the error and ends, but the launcher still
     * runs its first client.
     */
    static final int CONTROL_PORT = 43599;
    /**
     * Compared against the recount of live child processes, not against the number of NEW requests
     * served.
     */
    static final int MAX_CLIENTS = 6;

    private GenesisLauncher() {
    }

    public static void main(String[] args) throws Exception {
        // The genesis.dir system property picks the folder holding genesis.properties; without it
        // the working directory is used.
        Path dir = Paths.get(System.getProperty("genesis.dir", ".")).toAbsolutePath();
        Properties props = new Properties();
        Path file = dir.resolve("genesis.properties");
        // An unreadable or missing file ends the process with status 1 before anything is started.
        try (BufferedReader propsReader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(propsReader);
        } catch (IOException e) {
            System.err.println("Missing " + file);
            System.exit(1);
        }

        String javconfig = props.getProperty("javconfig", "").trim();
        String modulus = props.getProperty("modulus", "").trim();
        // A value that is blank after trimming counts as missing, so both keys must hold real
        // text.
        if (javconfig.isEmpty() || modulus.isEmpty()) {
            System.err.println("genesis.properties needs javconfig and modulus");
            System.exit(1);
        }

        Path dataDir = Paths.get(System.getProperty("user.home")).resolve(".rsprox");
        Files.createDirectories(dataDir);
        String nl = System.lineSeparator();
        String yaml = "config:" + nl
                + "  - id: 1" + nl
                + "    name: Genesis" + nl
                + "    jav_config_url: " + javconfig + nl
                + "    varp_count: 15000" + nl
                + "    revision: 228.2" + nl
                + "    modulus: " + modulus + nl;
        // The file is overwritten on each run with a single target whose id 1 is the one selected
        // below.
        Files.write(dataDir.resolve("proxy-targets.yaml"), yaml.getBytes(StandardCharsets.UTF_8));

        // Start the RSProx proxy service against the configured target.
        ProxyService proxyService = new ProxyService(ByteBufAllocator.DEFAULT);
        proxyService.start(javconfig, modulus, new ProgressCallback() {
            @Override
            public void update(double progress, String title, String message, String stage) {
                // progress is a fraction, so 0.457 prints as 46%.
                System.out.println("[genesis] " + Math.round(progress * 100) + "% " + title
                        + " " + message);
            }
        });
        proxyService.setSelectedClient(1);
        proxyService.setSelectedProxyTarget(1);

        // One game window now; the control loop below may launch more.
        AtomicInteger liveClients = new AtomicInteger(1);
        launchClient(proxyService);

        // Control loop on the loopback port: a NEW request is answered with OK and a new
        // client is launched, or with FULL once the limit is reached; anything else gets ERR.
        Thread control = new Thread(() -> {
            // Binding to the loopback address means only local processes can reach the control
            // port; at most 5 connections wait in the queue.
            try (ServerSocket server = new ServerSocket(CONTROL_PORT, 5,
                    InetAddress.getLoopbackAddress())) {
                while (true) {
                    try (Socket socket = server.accept()) {
                        // A caller that connects but sends no line within 3 seconds makes readLine
                        // throw, which the handler below logs before accepting the next
                        // connection.
                        socket.setSoTimeout(3000);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                socket.getInputStream(), StandardCharsets.UTF_8));
                        String request = reader.readLine();
                        OutputStream out = socket.getOutputStream();
                        // Closed windows free their place: the count is taken from the client
                        // processes that are still alive.
                        liveClients.set((int) ProcessHandle.current().children()
                                .filter(ProcessHandle::isAlive).count());
                        if (!"NEW".equals(request)) {
                            out.write(("ERR" + nl).getBytes(StandardCharsets.UTF_8));
                        } else if (liveClients.get() >= MAX_CLIENTS) {
                            out.write(("FULL" + nl).getBytes(StandardCharsets.UTF_8));
                        } else {
                            liveClients.incrementAndGet();
                            out.write(("OK" + nl).getBytes(StandardCharsets.UTF_8));
                            // Flushing before launchClient lets the caller read OK without waiting
                            // for the port and client setup.
                            out.flush();
                            launchClient(proxyService);
                        }
                        out.flush();
                    } catch (Exception e) {
                        System.out.println("[genesis] control request failed: " + e);
                    }
                }
            } catch (Exception e) {
                System.out.println("[genesis] control port " + CONTROL_PORT
                        + " unavailable: " + e);
            }
        }, "genesis-control");
        // As a daemon, the thread does not keep the JVM alive, and System.exit below ends it in
        // any case.
        control.setDaemon(true);
        control.start();

        // hasAliveProcesses is private in ProxyService, so it is called reflectively.
        Method alive = null;
        try {
            // If the lookup fails, alive stays null and the descendant polling further down
            // decides when to exit.
            alive = ProxyService.class.getDeclaredMethod("hasAliveProcesses");
            alive.setAccessible(true);
        } catch (Exception e) {
            System.out.println("[genesis] cannot watch the client: " + e);
        }

        // Give the client time to start before checking.
        Thread.sleep(45000);

        // Shut down only after five misses in a row.
        boolean watching = alive != null;
        // misses resets to 0 whenever a check finds the client running. With checks every 3
        // seconds, shutdown follows about 15 seconds of continuous absence.
        for (int misses = 0; watching && misses < 5; ) {
            Thread.sleep(3000);
            boolean running;
            try {
                running = (Boolean) alive.invoke(proxyService);
            } catch (Exception e) {
                // A failed invocation counts as running, so errors never cause a shutdown by
                // themselves.
                running = true;
            }
            misses = running ? 0 : misses + 1;
        }

        // Without the reflective check, wait until every child process has exited.
        if (alive == null) {
            // Descendants include grandchildren, so a client started through a wrapper process
            // still keeps the launcher waiting.
            while (ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive)) {
                Thread.sleep(5000);
            }
        }
        System.out.println("[genesis] client closed, shutting down");
        try {
            // Any Throwable is swallowed, so the exit with status 0 always follows.
            proxyService.safeShutdown();
        } catch (Throwable ignored) {
        }
        System.exit(0);
    }

    /** Spawns one RuneLite window against a fresh proxy port; the callers decide when. */
    private static synchronized void launchClient(ProxyService proxyService) {
        int proxyPort = proxyService.allocatePort();
        ProxyTarget target = proxyService.initializeHttpServer(proxyPort);
        proxyService.launchRuneLiteClient(newMonitor(), null, proxyPort, target);
        System.out.println("[genesis] client launched on proxy port " + proxyPort);
    }

    // Monitor that ignores every session event.
    private static SessionMonitor<BinaryHeader> newMonitor() {
        // Each launch gets its own new monitor instance, and it keeps no state.
        return new SessionMonitor<>() {
            @Override
            public void onLogin(BinaryHeader header) {
            }

            @Override
            public void onLogout(BinaryHeader header) {
            }

            @Override
            public void onCacheUpdate(CacheProvider cacheProvider) {
            }

            @Override
            public void onIncomingBytesPerSecondUpdate(long bytesPerSecond) {
            }

            @Override
            public void onOutgoingBytesPerSecondUpdate(long bytesPerSecond) {
            }

            @Override
            public void onNameUpdate(String name) {
            }

            @Override
            public void onUserInformationUpdate(long accountId, long displayId) {
            }

            @Override
            public void onTranscribe(int opcode, RootProperty property) {
            }
        };
    }
}
