// Stand-in for Minecraft, which no registry here serves: the player; the chat window is standard output,
// shown as the game renders it, without the colour codes.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString().replaceAll("\u00a7.", ""));
    }
}
