// Stand-in for the grid platform's DemoteFailedException.
package com.mileren.admin.demote;

public class DemoteFailedException extends Exception {
    public DemoteFailedException(String message) { super(message); }
}
