// Stand-in for the proxy library's ProxyService (no registry serves the library): it loads the
// proxy targets, serves a target's jav_config on loopback and starts the game client stand-in.
package net.rsprox.proxy;

import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBufAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.rsprox.proxy.binary.BinaryHeader;
import net.rsprox.proxy.target.ProxyTarget;
import net.rsprox.proxy.target.ProxyTargetConfig;
import net.rsprox.proxy.util.ProgressCallback;
import net.rsprox.shared.SessionMonitor;
import net.rsprox.shared.account.JagexCharacter;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.schema.FailsafeSchema;

public final class ProxyService {

    private static final String PLACEHOLDER = "unset";

    private final List<ProxyTargetConfig> proxyTargets = new ArrayList<>();
    private final List<HttpServer> httpServers = new CopyOnWriteArrayList<>();
    private final List<Process> processes = new CopyOnWriteArrayList<>();
    private int selectedProxyTarget;
    private Path clientExecutable;

    public ProxyService(ByteBufAllocator allocator) {
    }

    /**
     * Index 0 is the proxy's own default target; the entries of
     * {@code <user.home>/.rsprox/proxy-targets.yaml} follow in file order.
     */
    public void start(String javConfigUrl, String modulus, ProgressCallback progressCallback) {
        progressCallback.update(0.0, "Proxy", "loading proxy targets", "targets");
        proxyTargets.add(new ProxyTargetConfig("Default", Objects.requireNonNullElse(javConfigUrl, PLACEHOLDER),
                PLACEHOLDER, Objects.requireNonNullElse(modulus, PLACEHOLDER), 0, PLACEHOLDER));
        Path file = Path.of(System.getProperty("user.home"), ".rsprox", "proxy-targets.yaml");
        if (Files.exists(file)) {
            // The failsafe schema keeps every scalar as the text written, so 228.2 stays "228.2".
            Object document;
            try {
                document = new Load(LoadSettings.builder().setSchema(new FailsafeSchema()).build())
                        .loadFromString(Files.readString(file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (Object entry : (List<?>) ((Map<?, ?>) document).get("config")) {
                Map<?, ?> target = (Map<?, ?>) entry;
                Object port = target.get("game_server_port");
                proxyTargets.add(new ProxyTargetConfig((String) target.get("name"),
                        (String) target.get("jav_config_url"), (String) target.get("revision"),
                        (String) target.get("modulus"), port == null ? 0 : Integer.parseInt((String) port),
                        (String) target.get("runelite_bootstrap_commit_hash")));
            }
        }
        progressCallback.update(1.0, "Proxy", "loaded " + proxyTargets.size() + " proxy targets", "done");
    }

    public List<ProxyTargetConfig> getProxyTargets() {
        return proxyTargets;
    }

    public void setSelectedClient(int client) {
        // The stand-in has one kind of client only.
    }

    public void setSelectedProxyTarget(int index) {
        selectedProxyTarget = index;
    }

    public int allocatePort() {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the selected target's jav_config and, when that works, serves it on 127.0.0.1:port. */
    public ProxyTarget initializeHttpServer(int port) {
        String url = proxyTargets.get(selectedProxyTarget).getJavConfigUrl();
        byte[] javConfig;
        try (InputStream in = URI.create(url).toURL().openStream()) {
            javConfig = in.readAllBytes();
        } catch (IOException | RuntimeException e) {
            System.err.println("[proxy] cannot read jav_config " + url + ": " + e);
            return new ProxyTarget(false);
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/jav_config.ws", exchange -> {
                exchange.sendResponseHeaders(200, javConfig.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(javConfig);
                }
            });
            server.start();
            httpServers.add(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ProxyTarget(true);
    }

    /** Starts the game client stand-in against the jav_config served on the given port. */
    public void launchRuneLiteClient(SessionMonitor<BinaryHeader> sessionMonitor, JagexCharacter character,
            int port, ProxyTarget target) {
        try {
            processes.add(new ProcessBuilder(clientExecutable().toString(), "-cp",
                    System.getProperty("java.class.path"), "net.runelite.client.RuneLite",
                    "http://127.0.0.1:" + port + "/jav_config.ws")
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The client runs as java.exe, as on Windows. Where the JDK has none, a copy of its java
     * named java.exe, beside a link to its lib folder, stands in a temporary folder.
     */
    private synchronized Path clientExecutable() throws IOException {
        Path home = Path.of(System.getProperty("java.home"));
        if (Files.exists(home.resolve("bin/java.exe"))) {
            return home.resolve("bin/java.exe");
        }
        if (clientExecutable == null) {
            Path dir = Files.createTempDirectory("client-jdk");
            Path bin = Files.createDirectory(dir.resolve("bin"));
            Path exe = Files.copy(home.resolve("bin/java"), bin.resolve("java.exe"),
                    StandardCopyOption.COPY_ATTRIBUTES);
            Path lib = Files.createSymbolicLink(dir.resolve("lib"), home.resolve("lib"));
            // Files are deleted at exit in the reverse order of these calls.
            for (Path path : List.of(dir, bin, exe, lib)) {
                path.toFile().deleteOnExit();
            }
            clientExecutable = exe;
        }
        return clientExecutable;
    }

    private boolean hasAliveProcesses() {
        return processes.stream().anyMatch(Process::isAlive);
    }

    public void safeShutdown() {
        httpServers.forEach(server -> server.stop(0));
    }
}
