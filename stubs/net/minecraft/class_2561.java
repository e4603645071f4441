// Stand-in for Minecraft's text (class_2561): a translatable text keeps its key and arguments.
package net.minecraft;

import java.util.List;

public final class class_2561 {
    private final String key;
    private final List<Object> args;

    private class_2561(String key, Object[] args) {
        this.key = key;
        this.args = List.of(args);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(key, new Object[0]);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(key, args);
    }

    public String getKey() {
        return key;
    }

    public List<Object> getArgs() {
        return args;
    }
}
