// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: how one argument is read.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads the argument from one word, or from the rest of the line when takesRest is true. */
    T parse(String text) throws CommandSyntaxException;

    default boolean takesRest() {
        return false;
    }
}
