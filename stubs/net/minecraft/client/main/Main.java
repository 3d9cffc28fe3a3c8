// Stand-in for the game's start, with Fabric Loader's part: takes --gameDir DIR, starts the mods' client
// entry points, joins a world and reads standard input as the chat box until it ends, then closes the
// client.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public class Main {
    public static void main(String[] args) throws Exception {
        int gameDirAt = List.of(args).indexOf("--gameDir");
        Minecraft minecraft = new Minecraft();
        FabricLoader.launch(Path.of(gameDirAt >= 0 ? args[gameDirAt + 1] : "."));
        minecraft.joinWorld();
        BufferedReader chat = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = chat.readLine()) != null; ) {
            minecraft.type(line);
        }
        minecraft.stop();
    }
}
