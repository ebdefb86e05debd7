// Stand-in for the grid platform's InternalApi.
package com.mileren.api;

public @interface InternalApi {
}
