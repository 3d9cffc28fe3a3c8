// Stand-in for Fabric API, which no registry here serves: adds a mod's key to the game's Controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        Minecraft.getInstance().keyMappings.add(keyMapping);
        return keyMapping;
    }
}
