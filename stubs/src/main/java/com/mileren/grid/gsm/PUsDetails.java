// Stand-in for the grid platform's PUsDetails.
package com.mileren.grid.gsm;

import java.io.Serializable;

public interface PUsDetails extends Serializable {
    PUDetails[] getDetails();
}
