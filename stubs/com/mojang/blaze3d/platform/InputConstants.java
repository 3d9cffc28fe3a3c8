// Stand-in for Minecraft, which no registry here serves: keyboard key codes.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    /** No key: a mapping made with it waits for the user to bind it. */
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    public enum Type { KEYSYM }

    public record Key(int value) {
        public int getValue() {
            return value;
        }
    }
}
