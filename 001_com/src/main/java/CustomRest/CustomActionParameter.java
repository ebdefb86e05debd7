package CustomRest;

/**
 * A parameter of a custom REST action: a path parameter, a query parameter or the body, with its
 * default value.
 */
public class CustomActionParameter {
    private final String name;
    private final boolean isPathParam;
    private String defaultValue;

    public CustomActionParameter(String name, boolean isPathParam) {
        this.name = name;
        this.isPathParam = isPathParam;
    }

    public String getName() {
        return name;
    }

    public boolean getIsPathParam() {
        return isPathParam;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
