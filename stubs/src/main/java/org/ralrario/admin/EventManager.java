// Stand-in for the grid platform's EventManager.
package org.ralrario.admin;

public interface EventManager<T> {
    void add(T listener);
    void remove(T listener);
}
