package com.brinetix;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The client as the README starts it, in a JVM of its own with the mod on its classpath: lines go to
 * its chat box, and what it shows in chat is read back in order.
 */
public final class GameClient implements AutoCloseable {
    public final Path gameDir;
    private final Process process;
    private final Writer chatBox;
    private final List<String> chat = new ArrayList<>();
    private final StringBuffer log = new StringBuffer();
    private final List<Thread> readers = new ArrayList<>();
    private int read;

    public GameClient(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", gameDir.toString()).directory(gameDir.toFile()).start();
        chatBox = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        readers.add(pump(process.getInputStream(), line -> {
            synchronized (chat) {
                chat.add(line);
                chat.notifyAll();
            }
        }));
        readers.add(pump(process.getErrorStream(), line -> log.append(line).append('\n')));
    }

    /** Types a line into the chat box and presses Enter. */
    public void type(String line) throws IOException {
        chatBox.write(line + "\n");
        chatBox.flush();
    }

    /** The next chat line, after those already read, that contains the text. */
    public String await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 40_000;
        synchronized (chat) {
            while (System.currentTimeMillis() < end) {
                for (; read < chat.size(); read++) {
                    if (chat.get(read).contains(text)) return chat.get(read++);
                }
                chat.wait(200);
            }
            return fail("No chat line with '" + text + "' in:\n" + String.join("\n", chat) + "\nlog:\n" + log);
        }
    }

    /** Plays a 3 s track and queues a 2 s one behind it, both served from 127.0.0.1. */
    public void playAndQueueTwoTracks() throws Exception {
        type("/music play " + serve("a.wav", wav(44100, 2, 3)));
        type("/music queue " + serve("b.wav", wav(44100, 2, 2)));
        await("[0:02]");
    }

    /**
     * The loudest sample the sound device is given over the next millis, from 100 ms on, so that
     * audio already on its way is not counted.
     */
    public int loudestOver(long millis) throws Exception {
        Path device = gameDir.resolve("sound-device.pcm");
        Thread.sleep(100);
        long from = Files.size(device);
        Thread.sleep(millis);
        byte[] pcm = Files.readAllBytes(device);
        int loudest = 0;
        for (int i = (int) from & ~1; i + 1 < pcm.length; i += 2) {
            loudest = Math.max(loudest, Math.abs((short) ((pcm[i] << 8) | (pcm[i + 1] & 0xFF))));
        }
        return loudest;
    }

    /** Ends the input, as closing the game does, and gives the log once the client has exited. */
    public String closeInput() throws Exception {
        chatBox.close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) fail("The client did not exit:\n" + log);
        for (Thread reader : readers) reader.join();
        return log.toString();
    }

    @Override
    public void close() throws Exception {
        process.destroyForcibly().waitFor();
    }

    private static Thread pump(InputStream stream, Consumer<String> sink) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) sink.accept(line);
            } catch (IOException ignored) {
            }
        });
        thread.start();
        return thread;
    }

    /** A 440 Hz tone as a 16-bit little-endian WAV file. */
    public static byte[] wav(float rate, int channels, double seconds) throws IOException {
        int frames = (int) (rate * seconds);
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) {
                pcm[(i * channels + c) * 2] = (byte) sample;
                pcm[(i * channels + c) * 2 + 1] = (byte) (sample >> 8);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                new AudioFormat(rate, 16, channels, true, false), frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** Serves the bytes from 127.0.0.1 under every path; the URL of name is the result. */
    public static String serve(String name, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }
}
