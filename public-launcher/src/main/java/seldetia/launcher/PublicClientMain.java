/*
 * Starts a RuneLite client through an rsprox proxy service, pinned to the single released target
 * that a JSON manifest describes. main reads and hashes the manifest, builds a Config from it, and
 * holds a file lock so only one session runs per user home. It records STARTING, RUNNING and
 * CLOSED in a session JSON file. run drives a Backend in a fixed order, waits while the client
 * lives and always closes the backend. Native is the Backend built on ProxyService, and
 * contractProbe only checks by reflection that the ProxyService methods Native calls exist.
 */
package seldetia.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBufAllocator;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.rsprox.proxy.ProxyService;
import net.rsprox.proxy.target.ProxyTarget;
import net.rsprox.proxy.util.NopSessionMonitor;

public final class PublicClientMain {
  /**
   * index is the target's position in the backend's target list, and it is what select receives.
   */
  public record Target(int index, String name, String url, String revision, String modulus, int gamePort,
      String bootstrap) {}
  public record Config(String version, String target, String url, String revision, String modulus, int port, String bootstrap) {}
  /**
   * run calls these in order: start, targets, select, prepareLocal, launchClient, then clientAlive
   * repeatedly, with close last in every case.
   */
  public interface Backend {
    void start() throws Exception;
    List<Target> targets();
    void select(int proxyIndex);
    boolean prepareLocal() throws Exception;
    void launchClient() throws Exception;
    boolean clientAlive();
    void close();
  }

  /**
   * Exactly one target must match all six manifest fields, with the modulus compared
   * case-insensitively. Zero or several matches abort before anything is selected. ready runs
   * once, after the client is confirmed alive, and the method then blocks, polling every 500 ms.
   * close runs from finally even when start itself throws.
   */
  public static void run(Config config, Backend backend, Runnable ready) throws Exception {
    try {
      backend.start();
      List<Target> expected = backend.targets().stream()
        .filter(target -> target.name().equals(config.target())
          && target.url().equals(config.url())
          && target.revision().equals(config.revision())
          && target.modulus().equalsIgnoreCase(config.modulus())
          && target.gamePort() == config.port()
          && target.bootstrap().equals(config.bootstrap()))
        .toList();
      if (expected.size() != 1) throw new IllegalStateException(
        "The released Seldetia target is missing or ambiguous. No other world was opened.");
      backend.select(expected.getFirst().index());
      if (!backend.prepareLocal()) throw new IllegalStateException(
        "Seldetia proxy metadata was not ready. No client was opened.");
      backend.launchClient();
      if (!backend.clientAlive()) throw new IllegalStateException("RuneLite did not stay open. Keep the launcher log.");
      ready.run();
      while (backend.clientAlive()) Thread.sleep(500);
    } finally {
      backend.close();
    }
  }

  /**
   * prepareLocal sets port and target, which launchClient consumes, so prepareLocal must run
   * first. clients starts empty, so clientAlive reports false until launchClient finds a process.
   */
  static final class Native implements Backend {
    private ProxyService service;
    private ProxyTarget target;
    private int port;
    private List<ProcessHandle> clients = List.of();

    public void start() {
      service = new ProxyService(ByteBufAllocator.DEFAULT);
      service.start(null, null, (progress, title, message, stage) -> {});
    }

    public List<Target> targets() {
      var result = new ArrayList<Target>();
      var index = 0;
      // The counter follows the order of getProxyTargets, so select only hits the intended target
      // if that order is unchanged between the two calls.
      for (var config : service.getProxyTargets()) result.add(new Target(index++, config.getName(),
        config.getJavConfigUrl(), config.getRevision(), config.getModulus(), config.getGameServerPort(),
        config.getRuneliteBootstrapCommitHash()));
      return result;
    }

    public void select(int proxyIndex) {
      service.setSelectedClient(1);
      service.setSelectedProxyTarget(proxyIndex);
    }

    public boolean prepareLocal() {
      port = service.allocatePort();
      target = service.initializeHttpServer(port);
      // A target that fails to load yields false rather than an exception, and run turns that
      // false into an error.
      return target.isSuccessfullyLoaded();
    }

    public void launchClient() throws Exception {
      // Remember existing child processes so only the newly started Java client is tracked.
      var before = new HashSet<>(ProcessHandle.current().descendants()
        .map(ProcessHandle::pid).toList());
      service.launchRuneLiteClient(NopSessionMonitor.INSTANCE, null, port, target);
      // Polls up to 50 times, 100 ms apart, so about 5 seconds. A process counts only if it is
      // new, alive, and its executable is named java.exe or javaw.exe in any letter case. If none
      // appears, clients stays empty, the method returns normally, and run's clientAlive check
      // fails.
      for (int i = 0; i < 50; i++) {
        clients = ProcessHandle.current().descendants()
          .filter(process -> !before.contains(process.pid()) && process.isAlive()
            && process.info().command().map(command -> Path.of(command).getFileName().toString()
              .matches("(?i)javaw?\\.exe")).orElse(false))
          .toList();
        if (!clients.isEmpty()) return;
        Thread.sleep(100);
      }
    }

    public boolean clientAlive() { return clients.stream().anyMatch(ProcessHandle::isAlive); }
    /**
     * service is still null if the ProxyService constructor threw, so shutdown is skipped in that
     * case.
     */
    public void close() { if (service != null) service.safeShutdown(); }
  }

  // Writes the session state to a temporary file and moves it into place atomically.
  static void lease(Path path, String version, String status, String releaseSha256) throws Exception {
    var data = new JsonObject();
    data.addProperty("pid", ProcessHandle.current().pid());
    // orElseThrow fails the whole write if the platform does not report this process's start time.
    data.addProperty("startUtc", ProcessHandle.current().info().startInstant().orElseThrow().toString());
    data.addProperty("version", version);
    data.addProperty("status", status);
    data.addProperty("releaseSha256", releaseSha256);
    // Records the working directory, resolved to an absolute normalized path.
    data.addProperty("packageRoot", Path.of("").toAbsolutePath().normalize().toString());
    // The temporary file sits beside the target so the atomic move stays in one directory, and
    // readers never see a half-written session file. The random UUID keeps concurrent writers from
    // sharing a name.
    var temporary = path.resolveSibling("session-" + UUID.randomUUID() + ".tmp");
    try (var writer = Files.newBufferedWriter(temporary)) { writer.write(new Gson().toJson(data)); }
    Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
      StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * Classes load without initialization and only method signatures are looked up. getMethod throws
   * NoSuchMethodException on any mismatch, so reaching the print means all four lookups succeeded.
   */
  public static void contractProbe() throws Exception {
    var classLoader = PublicClientMain.class.getClassLoader();
    var service = Class.forName("net.rsprox.proxy.ProxyService", false, classLoader);
    service.getMethod("start", String.class, String.class,
      Class.forName("net.rsprox.proxy.util.ProgressCallback", false, classLoader));
    service.getMethod("initializeHttpServer", int.class);
    service.getMethod("getProxyTargets");
    service.getMethod("launchRuneLiteClient",
      Class.forName("net.rsprox.shared.SessionMonitor", false, classLoader),
      Class.forName("net.rsprox.shared.account.JagexCharacter", false, classLoader), int.class,
      Class.forName("net.rsprox.proxy.target.ProxyTarget", false, classLoader));
    System.out.println("PASS native API signatures; no proxy/client constructed.");
  }

  public static void main(String[] args) {
    int exitCode = 0;
    try {
      // The probe flag is checked before the argument-count rule, so it never loads a manifest.
      if (args.length == 1 && args[0].equals("--contract-probe")) {
        contractProbe();
        return;
      }
      if (args.length != 1) throw new IllegalArgumentException("Expected released public client manifest.");
      JsonObject manifestJson;
      try (var reader = Files.newBufferedReader(Path.of(args[0]))) {
        manifestJson = JsonParser.parseReader(reader).getAsJsonObject();
      }
      // The hash covers the manifest's raw bytes, read a second time, and is recorded with every
      // status write.
      var releaseSha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest(Files.readAllBytes(Path.of(args[0]))));
      var launcher = manifestJson.getAsJsonObject("publicLauncher");
      // Only a manifest whose publicLauncher object exists and has enabled set to true counts as a
      // release.
      if (launcher == null || !launcher.get("enabled").getAsBoolean()) {
        throw new IllegalStateException("This client is a preparation build, not a public release.");
      }
      var config = new Config(manifestJson.get("version").getAsString(), launcher.get("targetName").getAsString(),
        launcher.get("javConfigUrl").getAsString(), manifestJson.get("revision").getAsString(),
        launcher.get("modulus").getAsString(), launcher.get("gamePort").getAsInt(),
        manifestJson.get("runeliteCommit").getAsString());
      var root = Path.of(System.getProperty("user.home"), ".seldetia-public-launcher");
      Files.createDirectories(root);
      // tryLock returns null while another process holds the lock. Closing the try-with-resources
      // releases it.
      try (var channel = FileChannel.open(root.resolve("session.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        var lock = channel.tryLock()) {
        if (lock == null) {
          System.out.println("Seldetia is already open. Use its existing game window.");
          return;
        }
        // A failure while writing RUNNING inside ready propagates through run, which still closes
        // the backend. The finally block then writes CLOSED.
        lease(root.resolve("session.json"), config.version(), "STARTING", releaseSha256);
        try {
          run(config, new Native(), () -> {
            try { lease(root.resolve("session.json"), config.version(), "RUNNING", releaseSha256); }
            catch (Exception ex) { throw new IllegalStateException("Could not record owned client readiness", ex); }
            System.out.println("Seldetia is open. Log in with your Seldetia account. Close RuneLite normally to return to the menu.");
          });
        } finally {
          lease(root.resolve("session.json"), config.version(), "CLOSED", releaseSha256);
        }
      }
    } catch (Throwable error) {
      // Only the exception's simple class name is printed, never its message or stack trace.
      exitCode = 1;
      System.err.println("Seldetia could not start. Keep this window and the private launcher logs.");
      System.err.println("Failure type: " + error.getClass().getSimpleName());
    }
    // The early returns for the probe and for an already-held lock leave main without reaching
    // this call.
    System.exit(exitCode);
  }
}
