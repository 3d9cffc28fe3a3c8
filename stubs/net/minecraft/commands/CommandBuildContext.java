// Stand-in for Minecraft, which no registry here serves: the registries commands may look things up in.
package net.minecraft.commands;

public interface CommandBuildContext {
}
