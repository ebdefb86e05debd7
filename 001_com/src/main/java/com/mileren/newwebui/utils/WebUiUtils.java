package com.mileren.newwebui.utils;

import com.mileren.manager.rest.model.ProcessingUnitInstanceUtilization;
import com.mileren.manager.rest.model.SpaceInstance;

import java.text.DecimalFormat;

public class WebUiUtils {

    /**
     * Shared DecimalFormat instances are not thread-safe; concurrent format calls from different
     * threads can corrupt output.
     */
    public static final DecimalFormat decimalFormatter = new FormatterBuilder().withTwoPoints().create();

    public static final DecimalFormat decimalFormatterWith4DigitsAfterFloatingPoint = new FormatterBuilder().withFourPoints().create();

    /**
     * The id has the form puName~instanceName, so the prefix length is skipped; for "pu~pu.1" with
     * name "pu" the result is "pu.1". An id shorter than the prefix throws
     * StringIndexOutOfBoundsException.
     */
    public static String createHsqlDbInstanceId(ProcessingUnitInstanceUtilization instance) {
        //currently extracts instance's id from its ID (remove processing unit name + "~" from id) since instance's ID is: puName~instanceName"
        return instance.getId().substring((instance.getProcessingUnitName() + "~").length());
    }

    /**
     * Same rule as above, using the given space name as the prefix; the id is not checked to start
     * with it.
     */
    public static String createHsqlDbInstanceId(String spaceName, SpaceInstance spaceInstance) {
        //currently extracts instance's id from its ID (remove space name + "~" from id) since instance's ID is: spaceName~instanceName"
        return spaceInstance.getId().substring((spaceName + "~").length());
    }

}
