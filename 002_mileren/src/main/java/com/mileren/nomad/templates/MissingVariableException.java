/*
 * Thrown when a required template variable is missing. Its message names the variable and says
 * what the variable holds.
 */
package com.mileren.nomad.templates;

public class MissingVariableException extends IllegalArgumentException {
    static final long serialVersionUID = -3597423245088818741L;

    public MissingVariableException(String name, String description) {
        super("required variable: " + name + " - " + description);
    }
}
