package com.allaza.quabefen.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts a Peer in a child JVM and talks to it; waits keep this device's main looper running. */
public class PeerProcess {

    private final Process process;
    private final Writer commands;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    public PeerProcess(String name, String discoveryDir) throws IOException {
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens", "java.base/java.io=ALL-UNNAMED", "-Dpeer.name=" + name,
                "-Dalljoyn.discovery.dir=" + discoveryDir,
                "-cp", System.getProperty("java.class.path"), Peer.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith(">> ")) {
                        answers.add(line.substring(3));
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        String ready = answer(Duration.ofMinutes(3));
        if (!"ready".equals(ready)) {
            throw new IllegalStateException("peer did not start: " + ready);
        }
    }

    public String ask(String command) throws IOException {
        commands.write(command + "\n");
        commands.flush();
        return answer(Duration.ofSeconds(90));
    }

    private String answer(Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        String answer = null;
        while (answer == null && System.nanoTime() < end) {
            idleMainLooper();
            try {
                answer = answers.poll(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
        }
        return answer;
    }

    public void exit() {
        process.destroy();
    }

    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs this device's main looper until the condition holds or 60 s have passed. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
