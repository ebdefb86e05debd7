// Stand-in for the grid platform's VendorDetails.
package org.ralrario.admin.os;

public interface VendorDetails {
    String getVendor();
    String getVendorCodeName();
    String getVendorName();
    String getVendorVersion();
}
