/*
 * Copies one service-on-host utilization record into a flat message. Each CPU and RAM percentage
 * is rounded through the shared decimal formatter and parsed back into a Double. Counts, byte
 * sizes, names and the host address are copied unchanged.
 */
package com.mileren.newwebui.websockets.events.instances;

import com.mileren.manager.rest.model.ProcessingUnitHostUtilization;
import com.mileren.newwebui.utils.WebUiUtils;

public class ServiceHostUtilization {

    private String hostName;
    private String serviceName;
    private String hostAddress;

    private Integer serviceInstancesCount;
    private Integer allServicesInstancesCount;

    private Double serviceUsedCpu;
    private Double hostUsedCpu;
    private Double serviceUsedRamPercent;
    private Double hostUsedRamPercent;

    private Long serviceUsedRamBytes;
    private Long hostUsedRamBytes;
    private Long availableMemory = null;

    public ServiceHostUtilization(ProcessingUnitHostUtilization hostUtilization) {
        this.serviceName = hostUtilization.getPuName();
        this.hostName = hostUtilization.getHostName();
        this.hostAddress = hostUtilization.getHostAddress();

        this.serviceInstancesCount = hostUtilization.getPuInstancesCount();
        this.allServicesInstancesCount = hostUtilization.getAllPusInstancesCount();
        // Formatting and then parsing trims the value to the formatter's precision; parseDouble
        // throws NumberFormatException if the formatted text is not a plain Java decimal number.
        this.serviceUsedCpu = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getPuUsedCpu()));
        this.hostUsedCpu = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getHostUsedCpu()));

        // The service RAM share is rounded as given, with no division, unlike the host figure
        // below.
        this.serviceUsedRamPercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getPuUsedRamPercent()));
        // Only the host RAM percent is divided by 100 before formatting: the OS statistics give a
        // percent and the service's share is already a fraction, so both end on one scale (45
        // becomes 0.45).
        this.hostUsedRamPercent = Double.parseDouble(WebUiUtils.decimalFormatter.format(hostUtilization.getHostUsedRamPercent() / 100.0));

        // Byte figures and available memory are copied as given, with no rounding.
        this.serviceUsedRamBytes = hostUtilization.getPuUsedRamBytes();
        this.hostUsedRamBytes = hostUtilization.getHostUsedRamBytes();
        this.availableMemory = hostUtilization.getAvailableMemory();
    }

}
