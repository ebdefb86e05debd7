/*
 * Holds one immutable record of operating-system, processor, memory, host and vendor values; it
 * only carries data and has no behaviour of its own.
 */
package com.mileren.manager.rest.model

import scala.beans.BeanProperty

case class OperatingSystemDetails(@BeanProperty id: String,
                                  @BeanProperty name: String,
                                  @BeanProperty timeDelta: Long,
                                  @BeanProperty currentTimeInMillis: Long,
                                  @BeanProperty arch: String,
                                  @BeanProperty version: String,
                                  @BeanProperty availableProcessors: Int,
                                  @BeanProperty totalSwapSpaceSizeInBytes: Long,
                                  @BeanProperty totalPhysicalMemorySizeInBytes: Long,
                                  @BeanProperty hostName: String,
                                  @BeanProperty hostAddress: String,
                                  @BeanProperty vendor: String,
                                  @BeanProperty vendorCodeName: String,
                                  @BeanProperty vendorName: String,
                                  @BeanProperty vendorVersion: String
                                   ) {
}
