/*
 * Deletes, exports and imports Grafana dashboards through its HTTP API, handing each request to
 * HTTPUtils. Export runs one search, skips hits whose titles start with ElasticGrid or Telegraf,
 * and fetches the full JSON of each remaining dashboard by uid. Import posts one prepared JSON
 * document. The only shared state is the credentials constant, from which each method rebuilds its
 * header on every call.
 */
package com.mileren.cli.utils.gsctl;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Helpers for the Grafana HTTP API; every call sends a Basic authorization header built from the
 * admin's credentials.
 */
public class GrafanaUtils {

    /** "user:password" of Grafana's admin: the system property com.mileren.grafana.credentials, else the admin that grafana.stg starts. */
    private static final String CREDENTIALS = System.getProperty("com.mileren.grafana.credentials", "admin:admin");

    /**
     * Sends one DELETE to the by-uid endpoint; the uid must already carry its prefix, as
     * deleteDashboardFromGrafana adds it.
     */
    private static void deleteDashboardByUid(String grafanaUrl, String uid) throws IOException {
        String basicAuthentication =  Base64.getEncoder().encodeToString(CREDENTIALS.getBytes());
        String grafanaApiKey = "Basic " + basicAuthentication ;
        String urlStr = grafanaUrl + "/api/dashboards/uid/" + uid;
        HTTPUtils.delete(urlStr, grafanaApiKey);
    }

    /**
     * Deletes the dashboards that deploy added for the service and its spaces (uids "pu-<name>" and
     * "space-<name>", as dashboards.stg gives them).
     */
    public static void deleteDashboardFromGrafana(String grafanaUrl, String puName, List<String> spaces) throws IOException {
        deleteDashboardByUid(grafanaUrl, "pu-" + puName);
        // A null space list deletes only the service dashboard.
        if (spaces != null)
            for (String space : spaces)
                deleteDashboardByUid(grafanaUrl, "space-" + space);
    }

    /**
     * Returns null when the search gives no response. Otherwise it returns one entry per kept hit,
     * which is the full dashboard JSON or null where that fetch gave none.
     */
    public static List<JsonElement> getServicesDashboards(String grafanaUrl) throws IOException {
        String basicAuthentication =  Base64.getEncoder().encodeToString(CREDENTIALS.getBytes());
        String grafanaApiKey = "Basic " + basicAuthentication ;
        // Searches folder id 0 with an empty query and starred=false; the response is read as a
        // JSON array of hits that carry title and uid.
        String urlStr = grafanaUrl + "/api/search?folderIds=0&query=&starred=false";
        JsonElement response = HTTPUtils.get(urlStr, grafanaApiKey);
        if (response != null) {
            List<JsonElement> dashboards = new ArrayList<>();
            for (JsonElement element : response.getAsJsonArray()) {
                // Only the prefix is tested, so "Telegraf System" is skipped while "My Telegraf"
                // is kept.
                if ( !element.getAsJsonObject().get("title").getAsString().startsWith("ElasticGrid") &&
                        !element.getAsJsonObject().get("title").getAsString().startsWith("Telegraf")) {
                    dashboards.add(getDashboardJson(grafanaUrl, element.getAsJsonObject().get("uid").getAsString()));
                }
            }
            return dashboards;
        }
        return null;
    }

    private static JsonElement getDashboardJson(String grafanaUrl, String uid) throws IOException{
        String basicAuthentication = Base64.getEncoder().encodeToString(CREDENTIALS.getBytes());
        String grafanaApiKey = "Basic " + basicAuthentication;
        JsonElement response = HTTPUtils.get(grafanaUrl + "/api/dashboards/uid/" + uid, grafanaApiKey);
        if (response != null) {
            // Strips the meta member from the response object in place before returning it.
            response.getAsJsonObject().remove("meta");
            return response;
        }
        return null;
    }

    /**
     * Failures never propagate: a status other than 200 or an IOException only prints a message,
     * so callers cannot tell whether the dashboard was stored.
     */
    public static void addDashboardToGrafanaDb(String grafanaUrl, String jsonDoc) {
        String basicAuthentication = Base64.getEncoder().encodeToString(CREDENTIALS.getBytes());
        String grafanaApiKey = "Basic " + basicAuthentication;
        try {
            int retCode = HTTPUtils.post(grafanaUrl + "/api/dashboards/db/", jsonDoc, grafanaApiKey);
            if (retCode != 200) System.out.println("could not submit grafana dashboard");
        }  catch (IOException e) {
            System.out.println("could not submit grafana dashboard");
        }
    }
}
