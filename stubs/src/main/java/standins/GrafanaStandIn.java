// Stand-in for Grafana's HTTP API (plain HTTP, port 3000, the user admin:admin): the dashboards
// it is given (POST /api/dashboards/db), their search, reading and deletion by uid.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GrafanaStandIn extends HttpsStandIn {
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> dashboards = new LinkedHashMap<>();

    @Override
    protected synchronized Reply handle(Call call) {
        if (!ADMIN.equals(call.header("Authorization")))
            return new Reply(401, "{\"message\":\"Unauthorized\"}", "application/json");
        String path = call.path.replaceAll("/+$", "");
        // Unlike Grafana, no uid is generated when the dashboard lacks one, and a dashboard with
        // an existing uid is replaced whatever the overwrite flag says.
        if (call.method.equals("POST") && path.equals("/api/dashboards/db")) {
            JsonObject dashboard = gson.fromJson(call.body, JsonObject.class).getAsJsonObject("dashboard");
            String uid = dashboard.get("uid").getAsString();
            dashboards.put(uid, dashboard);
            return Reply.json("{\"status\":\"success\",\"uid\":" + gson.toJson(uid) + ",\"url\":\"/d/" + uid + "\"}");
        }
        // Search ignores its query, tag and folder filters and lists every dashboard.
        if (call.method.equals("GET") && path.equals("/api/search")) {
            List<Map<String, String>> found = new ArrayList<>();
            for (JsonObject dashboard : dashboards.values()) {
                Map<String, String> hit = new LinkedHashMap<>();
                hit.put("uid", dashboard.get("uid").getAsString());
                hit.put("title", dashboard.get("title").getAsString());
                hit.put("type", "dash-db");
                found.add(hit);
            }
            return Reply.json(gson.toJson(found));
        }
        if (path.startsWith("/api/dashboards/uid/")) {
            String uid = path.substring("/api/dashboards/uid/".length());
            JsonObject dashboard = call.method.equals("DELETE") ? dashboards.remove(uid) : dashboards.get(uid);
            if (dashboard == null)
                return new Reply(404, "{\"message\":\"Dashboard not found\"}", "application/json");
            return Reply.json(call.method.equals("DELETE") ? "{\"title\":" + gson.toJson(dashboard.get("title")) + ",\"message\":\"Dashboard deleted\"}"
                    : "{\"dashboard\":" + dashboard + ",\"meta\":{\"slug\":" + gson.toJson(uid) + "}}");
        }
        return new Reply(404, "{\"message\":\"Not found\"}", "application/json");
    }
}
