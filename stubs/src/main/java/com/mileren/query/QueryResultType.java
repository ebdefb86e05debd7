// Stand-in for the grid platform's kinds of query result.
package com.mileren.query;

public enum QueryResultType {
    DEFAULT, OBJECT, DOCUMENT
}
