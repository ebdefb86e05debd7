// Stand-in for the grid platform's Java class source generator: a class with annotations,
// imports and properties (a field, getter and setter each), and for a compound id an inner
// key class.
package org.mileren.blueprints.java;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PojoInfo {
    private final String className;
    private final String packageName;
    private final List<String> annotations = new ArrayList<>();
    private final Set<String> imports = new LinkedHashSet<>();
    private final List<PropertyInfo> properties = new ArrayList<>();
    private final PojoInfo compoundKeyClass;

    public PojoInfo(String className, String packageName, boolean compoundId) {
        this.className = className;
        this.packageName = packageName;
        this.compoundKeyClass = compoundId ? new PojoInfo("Key", null, false) : null;
        if (compoundId)
            properties.add(new PropertyInfo("key", "Key").annotate("@SpaceId").annotate("@EmbeddedId"));
    }

    public PojoInfo annotate(String annotation) {
        annotations.add(annotation);
        return this;
    }

    public PropertyInfo addProperty(String name, Class<?> type) {
        PropertyInfo property = new PropertyInfo(toCamelCase(name), type.getSimpleName());
        if (!type.isPrimitive() && !type.getName().startsWith("java.lang."))
            imports.add(type.getName());
        properties.add(property);
        return property;
    }

    public PojoInfo getCompoundKeyClass() {
        return compoundKeyClass;
    }

    public List<PropertyInfo> getProperties() {
        return properties;
    }

    public void addImport(String name) {
        imports.add(name);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String generate() {
        StringBuilder source = new StringBuilder();
        if (packageName != null)
            source.append("package ").append(packageName).append(";\n\n");
        for (String name : imports)
            source.append("import ").append(name).append(";\n");
        if (!imports.isEmpty())
            source.append('\n');
        body(source, "", false);
        return source.toString();
    }

    private void body(StringBuilder source, String indent, boolean nested) {
        for (String annotation : annotations)
            source.append(indent).append(annotation).append('\n');
        source.append(indent).append("public ").append(nested ? "static " : "").append("class ").append(className)
                .append(nested ? " implements java.io.Serializable" : "").append(" {\n");
        for (PropertyInfo property : properties)
            source.append(indent).append("    private ").append(property.type).append(' ').append(property.name).append(";\n");
        for (PropertyInfo property : properties) {
            String capitalized = Character.toUpperCase(property.name.charAt(0)) + property.name.substring(1);
            source.append('\n');
            for (String annotation : property.annotations)
                source.append(indent).append("    ").append(annotation).append('\n');
            source.append(indent).append("    public ").append(property.type).append(" get").append(capitalized)
                    .append("() {\n").append(indent).append("        return ").append(property.name).append(";\n").append(indent).append("    }\n\n");
            source.append(indent).append("    public void set").append(capitalized).append('(').append(property.type).append(' ')
                    .append(property.name).append(") {\n").append(indent).append("        this.").append(property.name).append(" = ")
                    .append(property.name).append(";\n").append(indent).append("    }\n");
        }
        if (compoundKeyClass != null) {
            source.append('\n');
            compoundKeyClass.body(source, indent + "    ", true);
        }
        source.append(indent).append("}\n");
    }

    /** ORDER_ID and order_id give orderId; orderId stays. */
    public static String toCamelCase(String name) {
        String[] words = name.split("[_\\s]+");
        if (words.length == 1 && !name.equals(name.toUpperCase()))
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty())
                continue;
            String lower = word.toLowerCase();
            result.append(result.length() == 0 ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1));
        }
        return result.toString();
    }

    public static class PropertyInfo {
        private final String name;
        private final String type;
        private final List<String> annotations = new ArrayList<>();

        PropertyInfo(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public PropertyInfo annotate(String annotation) {
            annotations.add(annotation);
            return this;
        }
    }
}
