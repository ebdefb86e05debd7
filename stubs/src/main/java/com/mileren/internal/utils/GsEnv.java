// Stand-in for the grid platform's settings lookup: a system property, else the environment
// variable of the same name in upper case with '.' as '_'.
package com.mileren.internal.utils;

public class GsEnv {

    public static String get(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key.toUpperCase().replace('.', '_'));
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return value != null ? value : defaultValue;
    }

    public static Property property(String key) {
        return new Property(key);
    }

    public static class Property {
        private final String key;

        private Property(String key) {
            this.key = key;
        }

        public String get() {
            return GsEnv.get(key);
        }

        public String get(String defaultValue) {
            return GsEnv.get(key, defaultValue);
        }
    }

    public static IntProperty propertyInt(String key) {
        return new IntProperty(key);
    }

    public static class IntProperty {
        private final String key;

        private IntProperty(String key) {
            this.key = key;
        }

        public int get(Integer defaultValue) {
            String value = GsEnv.get(key);
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }
    }
}
