// Stand-in for Forge's ForgeConfigSpec: typed, range-checked settings read from and written to a TOML file.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() { return loaded; }

    /**
     * Reads the file if it exists; a missing or mistyped value takes its default, a number out of range its nearest
     * bound, and the file is (re)written then.
     */
    public void load(Path file) {
        // Forge fills a spec through its config tracker via setConfig; this stub reads, corrects
        // and rewrites the file itself.
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean dirty = !Files.exists(file);
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).preserveInsertionOrder().build()) {
            if (!dirty) config.load();
            for (ConfigValue<?> v : values) {
                Object raw = config.get(v.path), corrected = v.correct.apply(raw);
                if (corrected == null || !corrected.equals(raw)) {
                    raw = corrected == null ? v.def : corrected;
                    config.set(v.path, raw);
                    dirty = true;
                }
                v.accept(raw);
                config.setComment(v.path, v.comment);
            }
            sectionComments.forEach(config::setComment);
            if (dirty) config.save();
        }
        loaded = true;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = " " + String.join("\n ", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (comment != null) sectionComments.put(List.copyOf(path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            // With no section open this throws IndexOutOfBoundsException, where Forge's pop throws
            // IllegalArgumentException.
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(path(name), def, comment));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(path(name), def, comment(" Range: " + min + " ~ " + max),
                    o -> o instanceof Integer i ? (Object) Math.max(min, Math.min(max, i)) : null));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(path(name), def, comment(" Range: " + min + " ~ " + max),
                    o -> !(o instanceof Number n) ? null : n.doubleValue() < min ? (Object) min : n.doubleValue() > max ? (Object) max : o));
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(List.copyOf(values), sectionComments); }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(path);
            p.add(name);
            return List.copyOf(p);
        }

        private String comment(String range) { return comment == null ? range : comment + "\n" + range; }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T def;
        private final String comment;
        private final UnaryOperator<Object> correct;  // the value as Forge corrects it, or null when it is none
        private final Function<Object, T> convert;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T def, String comment, UnaryOperator<Object> correct, Function<Object, T> convert) {
            this.path = path;
            this.def = def;
            this.comment = comment;
            this.correct = correct;
            this.convert = convert;
        }

        public T get() {
            if (!spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value;
        }

        /**
         * Unlike Forge, whose set also writes into the backing config for a later save, this only
         * replaces the in-memory value, and the next load overwrites it from the file.
         */
        public void set(T value) { this.value = value; }

        private void accept(Object raw) { value = convert.apply(raw); }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment, o -> o instanceof Boolean ? o : null, o -> (Boolean) o);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, String comment, UnaryOperator<Object> correct) {
            super(path, def, comment, correct, o -> ((Number) o).intValue());
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, String comment, UnaryOperator<Object> correct) {
            super(path, def, comment, correct, o -> ((Number) o).doubleValue());
        }
    }
}
