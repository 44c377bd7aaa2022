/*
 * Runs GenesisLauncher as its own JVM with user.home and genesis.dir set to a temporary folder, so
 * it reads genesis.properties and writes .rsprox/proxy-targets.yaml there. One test checks that a
 * missing or incomplete properties file ends the process with status 1. The other follows a live
 * launcher in two ways: through its output, which a background thread collects into a StringBuffer
 * that await polls, and through one-shot requests on the loopback control port. The client
 * processes it starts are its children, so the test can close them to check that a freed place is
 * reused and that the launcher exits once none is left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenesisLauncherTest {

    @TempDir
    Path dir;

    @Test
    void refusesMissingOrBlankProperties() throws Exception {
        Process missing = start();
        assertEquals(1, missing.waitFor());
        // The message names a path beginning with the temporary folder; no properties file has
        // been written yet.
        assertTrue(output(missing).contains("Missing " + dir), "names the missing file");
        // A javconfig of only spaces counts as blank, as does an empty modulus, and both give the
        // same single line.
        for (String properties : new String[] {"javconfig=   \nmodulus=abcdef\n", "javconfig=file:x\nmodulus=\n"}) {
            Files.writeString(dir.resolve("genesis.properties"), properties);
            Process blank = start();
            assertEquals(1, blank.waitFor());
            assertEquals("genesis.properties needs javconfig and modulus", output(blank).strip());
        }
    }

    @Test
    void launchesClientsOnRequestAndShutsDownWhenNoneIsLeft() throws Exception {
        Path javConfig = Files.writeString(dir.resolve("jav_config.ws"), "codebase=http://genesis.test/\n");
        Files.writeString(dir.resolve("genesis.properties"), "javconfig=" + javConfig.toUri() + "\nmodulus=abcdef\n");
        Process launcher = start();
        StringBuffer output = new StringBuffer();
        // A StringBuffer is used because this thread appends while await reads; draining also
        // keeps the child from blocking on a full pipe.
        Thread.ofVirtual().start(() -> launcher.inputReader().lines().forEach(line -> output.append(line).append('\n')));
        try {
            // Job 2: the target file, the progress, the first client and the jav_config it read.
            await(output, "\\[genesis\\] 100% \\S+ .+\\n", 30);
            String port = await(output, "client launched on proxy port (\\d+)", 30).group(1);
            await(output, "jav_config from http://127.0.0.1:" + port + "/jav_config.ws:\\ncodebase=http://genesis.test/", 30);
            String yaml = Files.readString(dir.resolve(".rsprox/proxy-targets.yaml"));
            // The file written must carry the URL and modulus from genesis.properties.
            assertTrue(yaml.contains("jav_config_url: " + javConfig.toUri()) && yaml.contains("modulus: abcdef"), yaml);

            // Job 3: five more clients, then FULL; anything else is an error, and a silent peer is dropped.
            for (int i = 0; i < 5; i++) {
                assertEquals("OK", request("NEW\n"));
            }
            // Five more after the first makes six running clients, so a seventh request is
            // refused.
            assertEquals("FULL", request("NEW\n"));
            assertEquals("ERR", request("HELLO\n"));
            assertEquals("ERR", request("\n"));
            // An empty request, whose output is shut down at once, is also an error.
            assertEquals("ERR", request(""));
            // This socket sends nothing and keeps its output open; read blocks until the launcher
            // drops the connection, then gives -1.
            try (Socket silent = new Socket(InetAddress.getLoopbackAddress(), GenesisLauncher.CONTROL_PORT)) {
                assertEquals(-1, silent.getInputStream().read());
            }
            // (?s) lets .*? cross lines, so this waits until six client reads of jav_config have
            // appeared in all.
            await(output, "(?s)(jav_config from http.*?){6}", 60);
            // A closed window frees its place.
            ProcessHandle closed = launcher.children().findFirst().orElseThrow();
            closed.destroy();
            closed.onExit().get(30, TimeUnit.SECONDS);
            assertEquals("OK", request("NEW\n"));
            await(output, "(?s)(jav_config from http.*?){7}", 60);

            // Job 4: once every client has ended, the launcher shuts down.
            launcher.descendants().forEach(ProcessHandle::destroy);
            assertTrue(launcher.waitFor(120, TimeUnit.SECONDS), output.toString());
            assertEquals(0, launcher.exitValue());
            assertTrue(output.toString().endsWith("[genesis] client closed, shutting down\n"), output.toString());
        } finally {
            // Kills whatever is left, so a failed assertion does not leave client JVMs running.
            launcher.descendants().forEach(ProcessHandle::destroyForcibly);
            launcher.destroyForcibly();
        }
    }

    private Process start() throws Exception {
        // Uses the running JDK and classpath; merging stderr into stdout lets output() see error
        // lines too.
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-Dgenesis.dir=" + dir, "-cp", System.getProperty("java.class.path"),
                GenesisLauncher.class.getName()).redirectErrorStream(true).start();
    }

    private static String output(Process process) throws Exception {
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Each request is one connection: shutting down the output ends the request, and the reply is
     * the first line back, or null if the launcher closes without one.
     */
    private static String request(String text) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), GenesisLauncher.CONTROL_PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    private static Matcher await(StringBuffer output, String regex, int seconds) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        // Ten tries a second, so seconds is roughly the time limit; each try scans all output
        // collected so far.
        for (int i = 0; i < seconds * 10; i++) {
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                return matcher;
            }
            Thread.sleep(100);
        }
        // fail throws, and its generic return type lets this line compile as a return.
        return fail("no " + regex + " in:\n" + output);
    }
}
