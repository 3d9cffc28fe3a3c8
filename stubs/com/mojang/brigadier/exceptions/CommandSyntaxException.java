// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: a parse error, shown in chat.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
