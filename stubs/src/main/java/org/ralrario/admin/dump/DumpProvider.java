// Stand-in for the grid platform's DumpProvider.
package org.ralrario.admin.dump;

public interface DumpProvider {
}
