// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: the completions offered.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() {
        return list;
    }
}
