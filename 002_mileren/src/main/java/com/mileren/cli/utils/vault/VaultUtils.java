/*
 * Talks to a Vault server over HTTPS through static methods that share the server address and
 * client token. setup runs the first-time sequence: initialize and unseal Vault, switch to the
 * returned root token, create the Nomad policy, role and token, then mount a version 2 key-value
 * engine at gsctl-admin with a policy for it. storeClusterData and getClusterData then write and
 * read named entries under that mount. Every call goes through execute, which layers HTTP client
 * retries under its own retry loop, and each private wrapper turns any failure into a
 * GSCtlException naming the operation.
 */
package com.mileren.cli.utils.vault;

import com.mileren.cli.model.GSCtlException;
import com.mileren.cli.model.vault.VaultData;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultServiceUnavailableRetryStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class VaultUtils {
    /**
     * One Gson instance serializes every request body and parses every reply.
     */
    private static final Gson gson = new Gson();
    /**
     * Sent as X-Vault-Token on every call; starts from the VAULT_TOKEN environment variable and is
     * replaced by setClientToken or by setup.
     */
    private static String clientToken = System.getenv("VAULT_TOKEN");
    /**
     * Host name used by getVaultUrl() until setIp or setup replaces it.
     */
    private static String ip = "vault.service.consul";

    public static void setClientToken(String clientToken) {
        VaultUtils.clientToken = clientToken;
    }

    public static void setIp(String ip) {
        VaultUtils.ip = ip;
    }

    private static void init(String vaultIP){
        ip = vaultIP;
    }

    /**
     * Runs one request and turns the body into a T with responseHandler, building a fresh HTTP
     * client per call and closing it afterwards.
     */
    private static <T> T execute(Request request, ResponseHandler<T> responseHandler) {
        SSLContext sc;
        try {
            TrustManager[] trustAllCerts = {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                public void checkServerTrusted(X509Certificate[] certs, String authType) { }
            }};

            sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, trustAllCerts, new java.security.SecureRandom());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }


        // HttpClient itself repeats a 503 reply up to 30 times and an I/O failure up to 20 times,
        // each after a 1000 ms pause, before execute sees the outcome.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setServiceUnavailableRetryStrategy(
                        new DefaultServiceUnavailableRetryStrategy(30, 1000))
                .setRetryHandler(new HttpRequestRetryIntervalHandler(20, 1000) {

                })
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .setSslcontext(sc);
        try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
            // Both timeouts are 10000 ms; the token header carries whatever clientToken holds at
            // this moment.
            request = request.connectTimeout(10000).socketTimeout(10000).addHeader(new BasicHeader("X-Vault-Token", clientToken));
            Executor client = Executor.newInstance(httpClient);
            // Outer retry loop: the body runs at most 10 times, since retries-- > 0 checks the
            // values 10 down to 1.
            int retries = 10;
            Exception lastException = null;
            while (retries-- > 0) {
                try {
                    return client.execute(request).handleResponse(responseHandler);
                } catch (HttpResponseException e) {
                    lastException = e;
                    // Only a 500 whose reason says the active node is not yet found is retried,
                    // after 1 s; any other HTTP error status fails at once.
                    if (e.getStatusCode() == 500
                            && e.getReasonPhrase().contains("local node not active but active cluster node not found")) { // Node not ready yet, retry
                        try {
                            Thread.sleep(1000);
                            continue;
                        } catch (InterruptedException interruptedException) {
                            Thread.currentThread().interrupt();
                            throw new IllegalArgumentException("Interrupted", e);
                        }
                    }
                    throw new IllegalArgumentException("Failed to execute call to Vault", e);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Failed to execute call to Vault", e);
                }
            }
            // Reached only when all 10 attempts hit the not-active 500, so lastException is that
            // last error.
            throw new IllegalArgumentException("Failed to execute call to Vault after retries", lastException);
        } catch (IOException e) {
            throw new IllegalArgumentException("Got IO exception", e);
        }
    }

    /**
     * Writes the map as the fields of secret name under the gsctl-admin mount; for example, name
     * prod goes to /v1/gsctl-admin/data/prod.
     */
    public static void storeClusterData(String name, Map<String, Object> data) throws GSCtlException {
        createSecret("gsctl-admin", name, new VaultCreateSecretRequest().setData(data));
    }

    /**
     * Wraps the string as the single field data, the key getClusterDataString reads back.
     */
    public static void storeClusterData(String name, String data) throws GSCtlException {
        createSecret("gsctl-admin", name, new VaultCreateSecretRequest().setData(Collections.singletonMap("data", data)));
    }

    /**
     * Unwraps the two-level reply and returns the inner map of stored fields.
     */
    public static Map<String, Object> getClusterData(String name) throws GSCtlException {
        VaultReadSecretResponse secret = readSecret("gsctl-admin", name);
        return secret.getData().getData();
    }

    /**
     * Only fits entries written by the string overload of storeClusterData, which stores the value
     * under data.
     */
    public static String getClusterDataString(String name) throws GSCtlException {
        return getClusterData(name).get("data").toString();
    }

    private static String getVaultUrl() {
        return getVaultUrl(ip);
    }

    public static String getVaultUrl(String ip) {
        return "https://" + ip + ":8200";
    }

    public static VaultData setup(String vaultPublicIP) throws GSCtlException {
        // Must run first, since every later call builds its URL from ip.
        init(vaultPublicIP);

        VaultData vaultData = new VaultData();
        // This call and unseal still send the earlier clientToken; the root token is only known
        // from this reply.
        VaultInitResponse initializeData = initialize();
        vaultData.setVaultToken(initializeData.getRoot_token());
        // One share was requested, so the first key alone is enough to unseal.
        vaultData.setUnsealKey(initializeData.getKeys().get(0));
        unseal(vaultData.getUnsealKey());

        // Switches the shared token, so the policy, role, token and mount calls below, and any
        // later call, send the root token.
        clientToken = vaultData.getVaultToken();

        // Init Nomad access required for Nomad server to get tokens from Vault for secure cluster
        createPolicy("nomad-server",
                "path \"auth/token/create/nomad-cluster\" {  capabilities = [\"update\"] }",
                "path \"auth/token/roles/nomad-cluster\" { capabilities = [\"read\"] }",
                "path \"auth/token/lookup-self\" { capabilities = [\"read\"] }",
                "path \"auth/token/lookup\" { capabilities = [\"update\"] }",
                "path \"auth/token/revoke-accessor\" { capabilities = [\"update\"] }",
                "path \"sys/capabilities-self\" { capabilities = [\"update\"] }",
                "path \"auth/token/renew-self\" { capabilities = [\"update\"] }");

        // Role nomad-cluster with nomad-server disallowed, explicit max TTL 0, orphan and
        // renewable set, and a period of 72 * 60 * 60 = 259200 seconds.
        createRole("nomad-cluster", new VaultCreateRoleRequest("nomad-server", 0, true, 72 * 60 * 60, true));

        // Orphan, renewable token with the default and nomad-server policies and a 72h ttl; its
        // client_token is returned to the caller as the Nomad token.
        VaultCreateTokenResponse nomadToken = createToken(new VaultCreateTokenRequest(
                Arrays.asList("default", "nomad-server"),
                Collections.singletonMap("user", "nomad-server"),true, true, "72h"
        ));

        vaultData.setNomadToken(nomadToken.getAuth().getClient_token());

        // Mounts the kv engine at gsctl-admin as version 2 with force_no_cache set, the mount used
        // by createSecret and readSecret.
        enableSecretEngine("gsctl-admin", new VaultEnableSecretEngineRequest("kv")
                .setConfig(new VaultEnableSecretEngineRequest.Config().setForce_no_cache(true))
                .setOptions(new VaultEnableSecretEngineRequest.Options().setVersion(2)));

        // Grants create, update and read on the data paths of that mount.
        createPolicy("gsctl-admin",
                "path \"gsctl-admin/data/*\" { capabilities = [\"create\", \"update\", \"read\"] }");

        return vaultData;
    }

    /**
     * Asks for one share with threshold one and parses the reply into VaultInitResponse.
     */
    private static VaultInitResponse initialize() throws GSCtlException {
        VaultInitRequest request = new VaultInitRequest(1, 1);
        try {
            return execute(Request.Put(getVaultUrl() + "/v1/sys/init")
                    .bodyString(gson.toJson(request), ContentType.APPLICATION_JSON),
                new ResponseHandler<VaultInitResponse>() {
                    @Override
                    public VaultInitResponse handleEntity(HttpEntity entity) throws IOException {
                        return gson.fromJson(EntityUtils.toString(entity), VaultInitResponse.class);
                    }
                }
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to initialize Vault", e);
        }
    }

    /**
     * The reply body is read as a string and ignored; success means the call returned without
     * error.
     */
    private static void unseal(String key) throws GSCtlException {
        VaultUnsealRequest request = new VaultUnsealRequest(key);
        try {
            execute(Request.Put(getVaultUrl() + "/v1/sys/unseal")
                    .bodyString(gson.toJson(request), ContentType.APPLICATION_JSON),
                new NoopResponseHandler()
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to unseal Vault", e);
        }
    }

    private static void createPolicy(String policyName, String... policyBody) throws GSCtlException {
        // Rule strings are joined with newlines, so two arguments become a two-line policy.
        VaultCreatePolicyRequest request = new VaultCreatePolicyRequest(String.join("\n", policyBody));
        try {
            execute(Request.Put(getVaultUrl() + "/v1/sys/policies/acl/" + policyName)
                    .bodyString(gson.toJson(request), ContentType.APPLICATION_JSON),
                new NoopResponseHandler()
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to create Vault policy [" + policyName + "]", e);
        }
    }

    private static void createRole(String roleName, VaultCreateRoleRequest request) throws GSCtlException {
        try {
            execute(Request.Put(getVaultUrl() + "/v1/auth/token/roles/" + roleName)
                            .bodyString(gson.toJson(request), ContentType.APPLICATION_JSON),
                    new NoopResponseHandler()
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to create Vault role [" + roleName + "]", e);
        }
    }

    /**
     * Parses the reply into VaultCreateTokenResponse so the caller can read auth.client_token.
     */
    private static VaultCreateTokenResponse createToken(VaultCreateTokenRequest request) throws GSCtlException {
        try {
            return execute(Request.Put(getVaultUrl() + "/v1/auth/token/create")
                            .bodyString(gson.toJson(request), ContentType.APPLICATION_JSON),
                    new ResponseHandler<VaultCreateTokenResponse>() {
                        @Override
                        public VaultCreateTokenResponse handleEntity(HttpEntity entity) throws IOException {
                            return gson.fromJson(EntityUtils.toString(entity), VaultCreateTokenResponse.class);
                        }
                    }
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to create token", e);
        }
    }

    private static void enableSecretEngine(String path, VaultEnableSecretEngineRequest request) throws GSCtlException {
        try {
            // Uses POST to sys/mounts/path, unlike the PUT calls above.
            execute(Request.Post(getVaultUrl() + "/v1/sys/mounts/" + path)
                            .bodyString(gson.toJson(request), ContentType.APPLICATION_JSON),
                    new NoopResponseHandler()
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to enable secret engine with path [" + path + "]", e);
        }
    }

    /**
     * secret is the mount name and path the entry name, giving /v1/secret/data/path; the error
     * message names only path.
     */
    private static void createSecret(String secret, String path, VaultCreateSecretRequest request) throws GSCtlException {
        try {
            execute(Request.Post(getVaultUrl() + "/v1/" + secret + "/data/" + path)
                            .bodyString(gson.toJson(request), ContentType.APPLICATION_JSON),
                    new NoopResponseHandler()
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to create/update secret with path [" + path + "]", e);
        }
    }

    private static VaultReadSecretResponse readSecret(String secret, String path) throws GSCtlException {
        try {
            return execute(Request.Get(getVaultUrl() + "/v1/" + secret + "/data/" + path),
                new ResponseHandler<VaultReadSecretResponse>() {
                    @Override
                    public VaultReadSecretResponse handleEntity(HttpEntity httpEntity) throws IOException {
                        return gson.fromJson(EntityUtils.toString(httpEntity), VaultReadSecretResponse.class);
                    }
                }
            );
        } catch (Exception e) {
            throw new GSCtlException("Failed to read secret with path [" + path + "]", e);
        }
    }
}
