// Stand-in for the grid platform's privilege that a custom REST action requires.
package org.ralrario.admin.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrivilegeRequired {
    RestPrivileges value();
}
