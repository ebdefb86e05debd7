package com.mileren.heap;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.netbeans.lib.profiler.heap.Instance;
import org.netbeans.lib.profiler.heap.PrimitiveArrayInstance;

public class HeapUtils {

    /** The text of a java.lang.String instance of the dump (char[] before Java 9, byte[] with a coder after), or null. */
    public static String getStringValue(Instance string) {
        if (string == null)
            return null;
        List values = ((PrimitiveArrayInstance) string.getValueOfField("value")).getValues();
        Object coder = string.getValueOfField("coder");
        if (coder == null) {
            StringBuilder sb = new StringBuilder(values.size());
            for (Object c : values)
                sb.append(((String) c).charAt(0));
            return sb.toString();
        }
        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = Byte.parseByte((String) values.get(i));
        return new String(bytes, "0".equals(String.valueOf(coder)) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_16LE);
    }

    /** Follows the given chain of object fields from the instance; null where a link is null. */
    public static Instance getNestedValue(Instance instance, String... fieldNames) {
        for (String fieldName : fieldNames) {
            if (instance == null)
                return null;
            instance = (Instance) instance.getValueOfField(fieldName);
        }
        return instance;
    }

    public static boolean isSameClass(Instance instance, String className) {
        return instance != null && instance.getJavaClass().getName().equals(className);
    }
}
