/*
 * Tests PublicClientMain in two ways. main runs in its own JVM with user.home set to a temporary
 * folder holding a manifest, jav_config.ws and .rsprox/proxy-targets.yaml, and run is called in
 * process with a FakeBackend that records each call. The process tests check the session file, the
 * refusal of a second launch while one is running, and the exit status for bad arguments or a
 * disabled manifest. The in-process tests check which target run picks and that it closes the
 * backend on success and on each failure.
 */
package seldetia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicClientMainTest {

  @TempDir Path home;

  @Test
  void contractProbePasses() throws Exception {
    var out = new ByteArrayOutputStream();
    var standardOut = System.out;
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try { PublicClientMain.contractProbe(); } finally { System.setOut(standardOut); }
    // contractProbe prints exactly this one line and must not build a proxy or client.
    assertEquals("PASS native API signatures; no proxy/client constructed.", out.toString(StandardCharsets.UTF_8).strip());
  }

  @Test
  void opensTheMatchingTargetOnceAndRecordsTheSession() throws Exception {
    Files.writeString(home.resolve("jav_config.ws"), "codebase=http://seldetia.test/\n");
    Files.createDirectories(home.resolve(".rsprox"));
    // The two entries differ only in port; the manifest asks for 43594, so only the second
    // matches.
    Files.writeString(home.resolve(".rsprox/proxy-targets.yaml"), "config:\n" + target("43595") + target("43594"));
    var manifest = manifest(true);
    var launcher = start(manifest);
    try {
      var reader = launcher.inputReader();
      var output = "";
      // Reads until both the launcher's ready line and the client's echo of jav_config have
      // appeared; a closed stream fails with the output read so far.
      while (!(output.contains("Seldetia is open.") && output.contains("codebase=http://seldetia.test/")))
        output += Objects.requireNonNull(reader.readLine(), output) + "\n";
      var session = Files.readString(home.resolve(".seldetia-public-launcher/session.json"));
      // The session file records RUNNING with the launcher's own pid.
      assertTrue(session.contains("\"status\":\"RUNNING\"") && session.contains("\"pid\":" + launcher.pid()), session);
      // It also holds the SHA-256 of the manifest bytes as lowercase hex, the form HexFormat.of()
      // writes.
      assertTrue(session.contains(HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(manifest)))), session);

      // A second launch with the same manifest while the first still runs must exit on its own
      // within 30 seconds with this message.
      var second = start(manifest);
      assertTrue(second.waitFor(30, TimeUnit.SECONDS));
      assertEquals("Seldetia is already open. Use its existing game window.", new String(second.getInputStream().readAllBytes()).strip());

      // Ending the client lets the launcher exit 0 and rewrite the session as CLOSED.
      launcher.descendants().forEach(ProcessHandle::destroy);
      assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, launcher.exitValue());
      assertTrue(Files.readString(home.resolve(".seldetia-public-launcher/session.json")).contains("\"status\":\"CLOSED\""));
    } finally {
      launcher.descendants().forEach(ProcessHandle::destroyForcibly);
      launcher.destroyForcibly();
    }
  }

  @Test
  void mainRefusesWrongArgumentsAndUnreleasedManifests() throws Exception {
    // No argument and two arguments give IllegalArgumentException; one argument naming a manifest
    // with enabled false gives IllegalStateException.
    for (var args : List.of(new String[0], new String[] {"a.json", "b.json"}, new String[] {manifest(false).toString()})) {
      var launcher = start(args);
      var output = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(1, launcher.waitFor());
      assertTrue(output.contains("Seldetia could not start.") && output.contains("Failure type: "
        + (args.length == 1 ? "IllegalStateException" : "IllegalArgumentException")), output);
    }
  }

  @Test
  void runOpensOnlyTheOneTargetThatMatchesEveryField() throws Exception {
    // Index 0 has another name and index 1 another port; index 2 matches, though its modulus
    // ABCDEF differs in case from CONFIG's abcdef.
    var backend = new FakeBackend(List.of(fake(0, "Default", 43594), fake(1, "Seldetia", 43595), fake(2, "Seldetia", 43594)));
    var ready = new boolean[1];
    PublicClientMain.run(CONFIG, backend, () -> ready[0] = true);
    assertEquals(2, backend.selected);
    assertTrue(ready[0] && backend.closed);
  }

  @Test
  void runStopsOnMissingOrAmbiguousTargetsAndUnreadyOrClosedClients() {
    // Four failing backends: no target on port 43594, two matching targets, a backend that cannot
    // prepare, and a client already closed at the first check.
    var none = new FakeBackend(List.of(fake(1, "Seldetia", 43595)));
    var two = new FakeBackend(List.of(fake(1, "Seldetia", 43594), fake(2, "Seldetia", 43594)));
    var unready = new FakeBackend(List.of(fake(1, "Seldetia", 43594)));
    unready.ready = false;
    var closedClient = new FakeBackend(List.of(fake(1, "Seldetia", 43594)));
    closedClient.alive = false;
    for (var backend : List.of(none, two, unready, closedClient)) {
      // The callback throws AssertionError, which assertThrows does not accept, so reaching ready
      // in any of these cases fails the test.
      assertThrows(IllegalStateException.class, () -> PublicClientMain.run(CONFIG, backend, () -> {
        throw new AssertionError("ready without a client");
      }));
      // Every failure path must still close the backend.
      assertTrue(backend.closed);
    }
    // With zero or two matches nothing is selected, and an unready backend never launches a
    // client.
    assertNull(none.selected);
    assertNull(two.selected);
    assertFalse(unready.launched);
  }

  /**
   * These values match fake targets named Seldetia on port 43594, except that the modulus here is
   * lowercase.
   */
  private static final PublicClientMain.Config CONFIG =
    new PublicClientMain.Config("1.0", "Seldetia", "file:jav_config.ws", "228.2", "abcdef", 43594, "abc123");

  private static PublicClientMain.Target fake(int index, String name, int port) {
    return new PublicClientMain.Target(index, name, "file:jav_config.ws", "228.2", "ABCDEF", port, "abc123");
  }

  /**
   * Records what run asks of it; ready and alive let a test make preparation or the client fail.
   */
  private static final class FakeBackend implements PublicClientMain.Backend {
    final List<PublicClientMain.Target> targets;
    Integer selected;
    boolean ready = true, alive = true, launched, closed;

    FakeBackend(List<PublicClientMain.Target> targets) { this.targets = targets; }
    public void start() {}
    public List<PublicClientMain.Target> targets() { return targets; }
    public void select(int proxyIndex) { selected = proxyIndex; }
    public boolean prepareLocal() { return ready; }
    public void launchClient() { launched = true; }
    // The client is alive at the first check and closed at the next.
    public boolean clientAlive() { var wasAlive = alive; alive = false; return wasAlive; }
    public void close() { closed = true; }
  }

  /**
   * One YAML list entry; its modulus is uppercase while manifest writes it lowercase, and the
   * process test still expects a match.
   */
  private String target(String port) {
    return "  - name: Seldetia\n    jav_config_url: " + home.resolve("jav_config.ws").toUri() + "\n    revision: 228.2\n"
      + "    modulus: ABCDEF\n    game_server_port: " + port + "\n    runelite_bootstrap_commit_hash: abc123\n";
  }

  /**
   * enabled false is the case main refuses with IllegalStateException.
   */
  private Path manifest(boolean enabled) throws Exception {
    return Files.writeString(home.resolve("manifest.json"), "{\"version\": \"1.0\", \"revision\": \"228.2\", "
      + "\"runeliteCommit\": \"abc123\", \"publicLauncher\": {\"enabled\": " + enabled + ", \"targetName\": \"Seldetia\", "
      + "\"javConfigUrl\": \"" + home.resolve("jav_config.ws").toUri() + "\", \"modulus\": \"abcdef\", \"gamePort\": 43594}}");
  }

  /**
   * A String[] passed here becomes the varargs array itself, so each element is a separate
   * argument; a single Path is one argument.
   */
  private Process start(Object... args) throws Exception {
    var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), PublicClientMain.class.getName()));
    for (var arg : args) command.add(arg.toString());
    // stderr is merged, so failure text appears in the output the tests read.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }
}
