/*
 * Sets up the client side at startup: builds the shared player through BrineTixCommon.init, then
 * registers the /music commands, the keybinds and a stop hook for game exit. The order matters,
 * since getMusicPlayer returns null until init has run.
 */
package com.brinetix.fabric;

import com.brinetix.BrineTixCommon;
import com.brinetix.fabric.commands.FabricMusicCommand;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Fabric entrypoint.
 */
public class BrineTixFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // 1. Init common data/state (LocalMusicPlayer) — pass chat callback + game dir
        BrineTixCommon.init(msg -> {
            class_310 mc = class_310.method_1551();
            // The send is posted through execute instead of being run in place, and field_1724 is
            // checked inside that task, so a message that arrives while field_1724 is unset is
            // dropped.
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                }
            });
        }, FabricLoader.getInstance().getGameDir());

        // 2. Register /music commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                FabricMusicCommand.register(dispatcher, BrineTixCommon.getMusicPlayer())
        );

        // 3. Register media keybinds via version-adaptive reflection
        MusicKeybinds.register(BrineTixCommon.getMusicPlayer());

        // 4. Stop audio on game exit
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> BrineTixCommon.shutdown());
    }
}
