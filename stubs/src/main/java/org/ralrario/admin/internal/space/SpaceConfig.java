// Stand-in for the grid platform's SpaceConfig.
package org.ralrario.admin.internal.space;

public interface SpaceConfig {
    boolean isPersistent();
}
