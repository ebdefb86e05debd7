// Stand-in for the grid platform's QuiesceState.
package com.mileren.admin.quiesce;

public enum QuiesceState {
    QUIESCED, UNQUIESCED
}
