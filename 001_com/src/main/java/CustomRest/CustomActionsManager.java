/*
 * Holds one path-keyed action map per HTTP verb and a list of scan warnings. The getters return
 * the live mutable collections, which the scanner fills directly. They are plain HashMap and
 * ArrayList instances with no synchronization.
 */
package CustomRest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomActionsManager {

    private final Map<String, CustomAction> getActions = new HashMap<>();
    private final Map<String, CustomAction> postActions = new HashMap<>();
    private final Map<String, CustomAction> putActions = new HashMap<>();
    private final Map<String, CustomAction> deleteActions = new HashMap<>();
    /**
     * Collects CRCException messages across all scans; nothing here clears it.
     */
    private final List<String> warningsActions = new ArrayList<>();

    public Map<String, CustomAction> getGetActions() {
        return getActions;
    }

    public Map<String, CustomAction> getPostActions() {
        return postActions;
    }

    public Map<String, CustomAction> getPutActions() {
        return putActions;
    }

    public Map<String, CustomAction> getDeleteActions() {
        return deleteActions;
    }

    public List<String> getWarningActions() {
        return warningsActions;
    }

}
