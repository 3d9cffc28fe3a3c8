// Stand-in for Fabric Loader, which no registry here serves: reads each mod's fabric.mod.json from the
// classpath and starts its client entry points.
package net.fabricmc.loader.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;

import net.fabricmc.api.ClientModInitializer;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** The loader's part at start: the game folder, then every mod's client entry points. */
    public static void launch(Path gameDir) throws Exception {
        instance = new FabricLoader(gameDir.toAbsolutePath().normalize());
        for (URL modJson : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            for (JsonNode entry : new ObjectMapper().readTree(modJson).path("entrypoints").path("client")) {
                Class<?> type = Class.forName(entry.asText());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }
}
