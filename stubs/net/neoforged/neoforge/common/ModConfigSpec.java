/*
 * Stand-in for NeoForge's ModConfigSpec: a list of typed config values built section by section.
 * Each value answers its default until its file is loaded (see ModConfig), then the loaded or set
 * value.
 */
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike NeoForge's spec, which also defines strings, longs, enums and lists, this stub builds
 * only boolean, int and double values.
 */
public class ModConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<String, String> sectionComments;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded() {
        loaded = true;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** The comment given before push() of the section at this dotted path, or null. */
    public String getSectionComment(String section) {
        return sectionComments.get(section);
    }

    public static class Builder {

        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String> sectionComments = new HashMap<>();
        private final List<String> section = new ArrayList<>();
        private String comment;
        private String translation;

        public Builder comment(String text) {
            comment = text;
            return this;
        }

        public Builder translation(String key) {
            translation = key;
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            if (comment != null) sectionComments.put(String.join(".", section), comment);
            comment = null;
            translation = null;
            return this;
        }

        public Builder pop() {
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(), key, defaultValue);
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return ranged(new IntValue(), key, defaultValue, min, max);
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return ranged(new DoubleValue(), key, defaultValue, min, max);
        }

        /**
         * This stub does not check that the default lies between min and max, while NeoForge's
         * builder throws IllegalArgumentException for a default that its validator rejects.
         */
        private <T extends Comparable<T>, V extends RangedValue<T>> V ranged(V v, String key, T defaultValue, T min, T max) {
            v.min = min;
            v.max = max;
            return add(v, key, defaultValue);
        }

        private <T, V extends ConfigValue<T>> V add(V v, String key, T defaultValue) {
            List<String> path = new ArrayList<>(section);
            path.add(key);
            v.path = List.copyOf(path);
            v.defaultValue = defaultValue;
            v.comment = comment;
            v.translation = translation;
            comment = null;
            translation = null;
            values.add(v);
            return v;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }
    }

    /** One setting: its path (sections then key), default, comment and translation key. */
    public abstract static class ConfigValue<T> {

        List<String> path;
        T defaultValue;
        String comment;
        String translation;
        private T value;

        public T get() {
            return value != null ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T v) {
            value = v;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslation() {
            return translation;
        }

        /** "Range: min ~ max" for bounded values, else null. */
        public String getRange() {
            return null;
        }

        /** The value written in a file or typed on the config screen; null when not acceptable. */
        public abstract T parse(String text);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        @Override
        public Boolean parse(String text) {
            return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
        }
    }

    /** A number between min and max (both included). */
    abstract static class RangedValue<T extends Comparable<T>> extends ConfigValue<T> {

        T min;
        T max;

        @Override
        public String getRange() {
            return "Range: " + min + " ~ " + max;
        }

        @Override
        public T parse(String text) {
            try {
                T v = read(text.trim());
                return v.compareTo(min) >= 0 && v.compareTo(max) <= 0 ? v : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        abstract T read(String text);
    }

    public static class IntValue extends RangedValue<Integer> {
        @Override
        Integer read(String text) {
            return Integer.parseInt(text);
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        @Override
        Double read(String text) {
            return Double.parseDouble(text);
        }
    }
}
