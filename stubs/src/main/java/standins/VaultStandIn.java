// Stand-in for a Vault server: init (one unseal key and a root token), unseal, health, ACL
// policies, token roles and tokens, secret engines, and the KV version 2 engine's data (write,
// read, delete), in memory. Every call but init, unseal and health needs a token it made, and
// an unsealed Vault.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A mount of any engine type gets KV version 2 handling on its data paths, where Vault would serve
 * the engine its type names.
 */
public class VaultStandIn extends HttpsStandIn {
    private final Gson gson = new Gson();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> policies = new HashMap<>();
    private final Map<String, String> roles = new HashMap<>();
    private final Map<String, String> engines = new HashMap<>();
    private final Map<String, Map<String, Object>> secrets = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private String unsealKey;
    private boolean sealed = true;

    @Override
    protected synchronized Reply handle(Call call) throws Exception {
        String path = call.path.replaceFirst("^/v1/", "");
        JsonObject body = call.body.isEmpty() ? new JsonObject() : JsonParser.parseString(call.body).getAsJsonObject();
        switch (path) {
            case "sys/health":
                return new Reply(unsealKey == null ? 501 : sealed ? 503 : 200,
                        gson.toJson(map("initialized", unsealKey != null, "sealed", sealed)), "application/json");
            case "sys/init":
                if (call.method.equals("GET"))
                    return json(map("initialized", unsealKey != null));
                if (unsealKey != null)
                    return error(400, "Vault is already initialized");
                unsealKey = UUID.randomUUID().toString().replace("-", "");
                String root = token("root");
                // keys_base64 repeats the same hex string as keys, unlike Vault, which gives each
                // key base64-encoded there.
                return json(map("keys", new String[]{unsealKey}, "keys_base64", new String[]{unsealKey}, "root_token", root));
            case "sys/unseal":
                if (unsealKey == null)
                    return error(400, "Vault is not initialized");
                if (!unsealKey.equals(body.has("key") ? body.get("key").getAsString() : null))
                    return error(400, "invalid key");
                sealed = false;
                return json(map("sealed", false, "t", 1, "n", 1, "progress", 0));
        }
        if (sealed)
            return error(503, "Vault is sealed");
        // Any token it issued passes every later check; the policies stored with it are never
        // enforced, unlike Vault.
        if (!tokens.containsKey(call.header("X-Vault-Token")))
            return error(403, "permission denied");
        if (path.startsWith("sys/policies/acl/") || path.startsWith("sys/policy/")) {
            policies.put(path.substring(path.lastIndexOf('/') + 1), body.has("policy") ? body.get("policy").getAsString() : "");
            return new Reply(204, null, "application/json");
        }
        if (path.startsWith("auth/token/roles/")) {
            roles.put(path.substring("auth/token/roles/".length()), call.body);
            return new Reply(204, null, "application/json");
        }
        if (path.equals("auth/token/create")) {
            String token = token(String.valueOf(body.get("policies")));
            return json(map("auth", map("client_token", token, "accessor", UUID.randomUUID().toString(), "policies", body.get("policies"))));
        }
        if (path.startsWith("sys/mounts/")) {
            String mount = path.substring("sys/mounts/".length());
            if (engines.containsKey(mount))
                return error(400, "path is already in use at " + mount + "/");
            engines.put(mount, call.body);
            return new Reply(204, null, "application/json");
        }
        int data = path.indexOf("/data/");
        if (data > 0 && engines.containsKey(path.substring(0, data))) {
            String key = path;
            switch (call.method) {
                case "GET":
                    if (!secrets.containsKey(key))
                        return error(404, "");
                    return json(map("data", map("data", secrets.get(key), "metadata", map("version", versions.get(key)))));
                case "DELETE":
                    // DELETE drops the data outright but keeps the version count, where Vault's KV
                    // version 2 only marks the latest version deleted.
                    secrets.remove(key);
                    return new Reply(204, null, "application/json");
                default:
                    Map<String, Object> value = gson.fromJson(body.get("data"), Map.class);
                    secrets.put(key, value);
                    versions.merge(key, 1, Integer::sum);
                    return json(map("data", map("version", versions.get(key))));
            }
        }
        return error(404, "no handler for route '" + path + "'");
    }

    private String token(String policies) {
        String token = "s." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, policies);
        return token;
    }

    private Reply json(Object value) {
        return Reply.json(gson.toJson(value));
    }

    private Reply error(int status, String message) {
        return new Reply(status, gson.toJson(map("errors", message.isEmpty() ? new String[0] : new String[]{message})), "application/json");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
