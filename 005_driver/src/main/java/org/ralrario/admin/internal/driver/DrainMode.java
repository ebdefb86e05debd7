/*
 * Three drain settings as plain constants: none, required or attempt.
 */
package org.ralrario.admin.internal.driver;

public enum DrainMode {
  NONE,
  REQUIRED,
  ATTEMPT
}
