// Stand-in for the grid platform's read modifiers: flags combined in an int.
package com.j_spaces.core.client;

public class Modifiers {

    public static int add(int modifiers, int modifier) {
        return modifiers | modifier;
    }
}
