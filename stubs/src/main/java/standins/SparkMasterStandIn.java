// Stand-in for a Spark master's REST submission server (plain HTTP, port 6066 by default): it
// keeps the submissions it is given, with their state (SUBMITTED, then KILLED when a kill is
// asked), and answers their status. It runs no driver.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Submissions stay SUBMITTED until killed, since nothing moves them on, whereas a real master
 * reports states such as RUNNING and FINISHED.
 */
public class SparkMasterStandIn extends HttpsStandIn {
    private final Gson gson = new Gson();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final AtomicInteger submissions = new AtomicInteger();
    private String sparkVersion = "";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6066;
        new SparkMasterStandIn().startHttp(port);
        System.out.println("Spark master REST submission server http://127.0.0.1:" + port);
    }

    private Reply answer(String action, String submissionId, boolean success, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("action", action);
        body.put("serverSparkVersion", sparkVersion);
        body.put("submissionId", submissionId);
        body.put("success", success);
        body.put("message", message);
        if (action.equals("SubmissionStatusResponse"))
            body.put("driverState", states.getOrDefault(submissionId, "NOT_FOUND"));
        return Reply.json(gson.toJson(body));
    }

    @Override
    protected Reply handle(Call call) {
        if (call.method.equals("POST") && call.path.equals("/v1/submissions/create")) {
            JsonObject request = gson.fromJson(call.body, JsonObject.class);
            if (request == null || !request.has("mainClass") || !request.has("appResource"))
                return answer("ErrorResponse", null, false, "Malformed request: mainClass and appResource are required");
            // serverSparkVersion echoes the last client's clientSparkVersion and is empty before
            // the first create, unlike Spark, which reports the server's own version.
            sparkVersion = request.has("clientSparkVersion") ? request.get("clientSparkVersion").getAsString() : sparkVersion;
            String id = String.format("driver-%tY%<tm%<td%<tH%<tM%<tS-%04d", System.currentTimeMillis(), submissions.getAndIncrement());
            states.put(id, "SUBMITTED");
            return answer("CreateSubmissionResponse", id, true, "Driver successfully submitted as " + id);
        }
        if (call.method.equals("POST") && call.path.startsWith("/v1/submissions/kill/")) {
            String id = call.path.substring("/v1/submissions/kill/".length());
            if (!states.replace(id, "SUBMITTED", "KILLED"))
                return answer("KillSubmissionResponse", id, false, "Driver " + id + " has already finished or does not exist");
            return answer("KillSubmissionResponse", id, true, "Kill request for " + id + " submitted");
        }
        if (call.method.equals("GET") && call.path.startsWith("/v1/submissions/status/")) {
            String id = call.path.substring("/v1/submissions/status/".length());
            return answer("SubmissionStatusResponse", id, states.containsKey(id), states.containsKey(id) ? null : "Driver " + id + " not found");
        }
        return Reply.error(404, "Invalid URL " + call.path);
    }
}
