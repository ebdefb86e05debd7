// Stand-in for the grid platform's server-side type descriptor.
package com.mileren.internal.server.metadata;

public interface IServerTypeDesc {
    String ROOT_TYPE_NAME = "java.lang.Object";
}
