// Stand-in for the Minecraft client, which no registry here serves: one client thread that runs queued
// tasks and then the end-of-tick event 20 times a second, a world with a player, and a chat box that
// runs client commands, offers completions and stands for the keys the user bound.
package net.minecraft.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    /** The keys in Controls. */
    public final List<KeyMapping> keyMappings = new CopyOnWriteArrayList<>();

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private final FabricClientCommandSource commandSource = new FabricClientCommandSource() {
        @Override
        public void sendFeedback(Component message) {
            player.sendSystemMessage(message);
        }

        @Override
        public Minecraft getClient() {
            return Minecraft.this;
        }
    };
    private final Thread clientThread = new Thread(this::runTicks, "Render thread");
    private volatile boolean running = true;
    /** A key pressed ends the tick's tasks, so the tick handles it before what is typed after it. */
    private boolean keyPressed;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Runs the task on the client thread, after those queued before it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Joins a world: the player comes in, the client commands are registered, and ticking starts. */
    public void joinWorld() {
        player = new LocalPlayer();
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            callback.register(commands, new CommandBuildContext() {});
        }
        clientThread.start();
    }

    /** One line typed in the chat box, run on the client thread. */
    public void type(String line) {
        execute(() -> {
            if (line.startsWith("/") && line.endsWith("\t")) {
                commands.getCompletionSuggestions(line.substring(1, line.length() - 1), commandSource).join()
                        .getList().forEach(suggestion -> System.out.println("  " + suggestion));
            } else if (line.startsWith("/")) {
                try {
                    commands.execute(line.substring(1), commandSource);
                } catch (CommandSyntaxException e) {
                    player.sendSystemMessage(Component.literal("\u00a7c" + e.getMessage()));
                }
            } else {
                keyMappings.stream().filter(key -> key.getName().equals(line)).forEach(key -> {
                    key.click();
                    keyPressed = true;
                });
            }
        });
    }

    /** Closes the client: CLIENT_STOPPING on the client thread, which then ends. */
    public void stop() throws InterruptedException {
        execute(() -> {
            ClientLifecycleEvents.CLIENT_STOPPING.listeners().forEach(listener -> listener.onClientStopping(this));
            running = false;
        });
        clientThread.join();
    }

    private void runTicks() {
        while (running) {
            long tickEnd = System.currentTimeMillis() + 50;
            for (Runnable task; running && !keyPressed && (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
            keyPressed = false;
            try {
                Thread.sleep(Math.max(0, tickEnd - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
