/*
 * Starts the manager web app in separate JVM processes, one plain and one with security enabled,
 * and drives it over HTTP and its UI event WebSocket. Its package-level helpers start,
 * awaitStarted, events and body are shared with other tests in the package, such as the Kubernetes
 * routes test. The class setup writes a grid.properties file with two users for the secured
 * instance and waits for both instances to answer before any test runs. Tests cover info, API
 * docs, hosts, a full container life cycle, the UI pages and socket, Swagger UI, and the secured
 * instance's login, role and XSRF-token handling.
 */
package com.mileren.newwebui;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The manager's web app (v2.war) as MyMainJava starts it in Jetty, through its routes. */
public class MyMainJavaTest {
    /**
     * The plain instance; its port must match the 18091 passed to start below.
     */
    private static final String URL = "http://127.0.0.1:18091";
    /**
     * The secured instance, started on 18092 with its own security configuration.
     */
    private static final String SECURED_URL = "http://127.0.0.1:18092";
    private static Process server;
    private static Process securedServer;

    /**
     * Starts the app with no added environment variables.
     */
    static Process start(int port, String... properties) throws IOException {
        return start(Collections.emptyMap(), port, properties);
    }

    /** MyMainJava on the port, with the environment variables and system properties. */
    static Process start(Map<String, String> environment, int port, String... properties) throws IOException {
        // Runs the same java executable and class path as the test JVM; dev-mode.port sets the
        // port the app listens on.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-DprojectDir=" + System.getProperty("user.dir"), "-Dcom.mileren.ops-ui.dev-mode.port=" + port));
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), MyMainJava.class.getName()));
        // stderr is merged into stdout, and both go to target/web-app-<port>.log, so each instance
        // gets its own log.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/web-app-" + port + ".log"));
        // The given variables are added on top of the environment the child inherits from the test
        // JVM.
        builder.environment().putAll(environment);
        return builder.start();
    }

    /** Waits, up to two minutes, until each of the URLs answers. */
    static void awaitStarted(String... urls) throws InterruptedException {
        // 240 rounds 500 ms apart give the two minutes; returnContent throws
        // HttpResponseException, an IOException, on a status of 300 or more, so a URL that answers
        // with an error also counts as not started.
        for (int i = 0; i < 240; i++) {
            try {
                for (String url : urls)
                    Request.Get(url).execute().returnContent();
                // Returns only when every URL answered within the same round.
                return;
            } catch (IOException notYet) {
                Thread.sleep(500);
            }
        }
        throw new AssertionError("the web app did not start");
    }

    /** A client of the UI's event socket that adds each whole message to the collection. */
    static WebSocket events(int port, Collection<String> messages) throws Exception {
        // Waits up to 20 seconds for the handshake and throws if it does not finish.
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ui-events"), new WebSocket.Listener() {
                    // Collects a message's fragments until the one marked last arrives; each
                    // listener has its own builder.
                    private final StringBuilder message = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        message.append(data);
                        if (last) {
                            messages.add(message.toString());
                            message.setLength(0);
                        }
                        // The WebSocket delivers one more message only after it is requested, so
                        // without this line only the first fragment would arrive.
                        webSocket.request(1);
                        // Returning null tells the WebSocket the data may be reused at once, which
                        // is fine because it was already copied into the builder.
                        return null;
                    }
                }).get(20, TimeUnit.SECONDS);
    }

    @BeforeClass
    public static void start() throws Exception {
        // Config directory for the secured instance, passed to it as com.mileren.config.
        Path config = Files.createTempDirectory("config");
        Files.createDirectories(config.resolve("security"));
        // admin has a password and ROLE_ADMIN, while guest has a password and no roles line; the
        // login test relies on this split.
        Files.write(config.resolve("security/grid.properties"), "user.admin=secret\nroles.admin=ROLE_ADMIN\nuser.guest=welcome\n".getBytes(StandardCharsets.UTF_8));
        server = start(18091);
        securedServer = start(18092, "-Dcom.gs.security.enabled=true", "-Dcom.mileren.config=" + config);
        // The secured instance is checked on /login because its /v2/info answers 401 without a
        // login.
        awaitStarted(URL + "/v2/info", SECURED_URL + "/login");
    }

    @AfterClass
    public static void stop() {
        server.destroy();
        securedServer.destroy();
    }

    static String body(HttpResponse response, int status) throws IOException {
        // The body is read before the status is checked, so a failed check shows what the server
        // answered.
        String body = EntityUtils.toString(response.getEntity());
        assertEquals(body, status, response.getStatusLine().getStatusCode());
        return body;
    }

    private static String get(String path) throws IOException {
        return body(Request.Get(URL + path).execute().returnResponse(), 200);
    }

    @Test
    public void infoAnswersVersionAndClusterType() throws Exception {
        // The plain instance is started without a cluster-type property, and the test expects
        // SERVICE_GRID.
        JSONObject info = new JSONObject(get("/v2/info"));
        assertTrue(info.getString("version").length() > 0);
        assertEquals("SERVICE_GRID", info.getString("clusterType"));
    }

    @Test
    public void apiDocsListTheRoutesButNotTheInternalOnesOrSecurity() throws Exception {
        JSONObject docs = new JSONObject(get("/v2/api-docs"));
        // A public route must appear, while the internal dashboard route and a top-level security
        // section must not.
        assertTrue(docs.getJSONObject("paths").getJSONObject("/containers/{id}").has("delete"));
        assertFalse(docs.getJSONObject("paths").has("/internal/dashboard"));
        assertFalse(docs.has("security"));
    }

    @Test
    public void hostsListThisMachine() throws Exception {
        JSONArray hosts = new JSONArray(get("/v2/hosts"));
        // Only the first host is checked, and it must be the machine running the test.
        assertEquals(InetAddress.getLocalHost().getHostName(), hosts.getJSONObject(0).getString("name"));
    }

    @Test
    public void containerIsCreatedThroughARequestInspectedAndRemoved() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        // The 202 response body is the id of the request that the container creation runs under.
        String id = body(Request.Post(URL + "/v2/containers")
                .bodyString("{\"host\": \"" + host + "\", \"memory\": \"256m\"}", ContentType.APPLICATION_JSON)
                .execute().returnResponse(), 202);
        JSONObject request = new JSONObject(get("/v2/requests/" + id));
        // Polls up to 120 times, 500 ms apart; any status other than successful must be running,
        // so a failed request stops the test at once.
        for (int i = 0; i < 120 && !request.getString("status").equals("successful"); i++) {
            assertEquals(request.toString(), "running", request.getString("status"));
            Thread.sleep(500);
            request = new JSONObject(get("/v2/requests/" + id));
        }
        JSONArray containers = new JSONArray(get("/v2/containers"));
        // Exactly one container is expected, so this test relies on no other test leaving one
        // behind.
        assertEquals(1, containers.length());
        String container = containers.getJSONObject(0).getString("id");
        // The 256m asked for is 256 × 1024 × 1024 = 268435456 bytes of maximum heap.
        assertEquals(268435456L, new JSONObject(get("/v2/containers/" + container + "/details/jvm")).getLong("memoryHeapMaxInBytes"));
        assertTrue(new JSONObject(get("/v2/containers/" + container + "/statistics/jvm")).getLong("uptime") > 0);

        body(Request.Delete(URL + "/v2/containers/" + container).execute().returnResponse(), 202);
        // Removal is also asynchronous, so the list is polled up to about 60 seconds until it is
        // empty.
        for (int i = 0; i < 120 && new JSONArray(get("/v2/containers")).length() > 0; i++)
            Thread.sleep(500);
        assertEquals(0, new JSONArray(get("/v2/containers")).length());
    }

    @Test
    public void unknownContainerAnswersNotFound() throws Exception {
        // An id the grid does not know gives 404 with this exact message.
        assertEquals("Did not find container [nope~9]",
                body(Request.Get(URL + "/v2/containers/nope~9").execute().returnResponse(), 404));
    }

    @Test
    public void uiAnswersLoginDetailsAndTheIndexPage() throws Exception {
        JSONObject details = new JSONObject(get("/logindetails"));
        // The plain instance reports itself as not secured.
        assertEquals(false, details.getBoolean("secured"));
        assertTrue(get("/services").contains("Ops Manager"));
    }

    @Test
    public void uiEventsSocketSendsVersionAndServerTime() throws Exception {
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = events(18091, messages);
        // The socket is expected to send the version message first and the server timestamp next,
        // each within 20 seconds.
        assertEquals("version", new JSONObject(messages.poll(20, TimeUnit.SECONDS)).getString("id"));
        JSONObject time = new JSONObject(messages.poll(20, TimeUnit.SECONDS));
        assertEquals("server-timestamp", time.getString("id"));
        // The server's time must be within a minute of this machine's clock.
        assertTrue(Math.abs(System.currentTimeMillis() - time.getJSONObject("content").getLong("timestamp")) < 60000);
        // Closes the socket at once rather than waiting for a close handshake.
        socket.abort();
    }

    /** Posts the login page's form, with the token that the page's XSRF-TOKEN cookie holds. */
    private static HttpResponse login(Executor session, BasicCookieStore cookies, String user, String password) throws IOException {
        // The GET makes the server set the XSRF-TOKEN cookie in the session's store, and
        // discardContent frees the connection for the POST.
        session.execute(Request.Get(SECURED_URL + "/login")).discardContent();
        return session.execute(Request.Post(SECURED_URL + "/login").bodyForm(Form.form().add("username", user).add("password", password)
                .add("_csrf", token(cookies)).build())).returnResponse();
    }

    private static String token(BasicCookieStore cookies) {
        // findFirst().get() throws NoSuchElementException when no XSRF-TOKEN cookie is present.
        return cookies.getCookies().stream().filter(cookie -> cookie.getName().equals("XSRF-TOKEN")).findFirst().get().getValue();
    }

    @Test
    public void securedWebAppAdmitsTheGridsUsersOnly() throws Exception {
        BasicCookieStore cookies = new BasicCookieStore();
        Executor session = Executor.newInstance().use(cookies);
        // Without a login, a browser request for a page gets the login page, while an API request
        // gets 401.
        assertTrue(Request.Get(SECURED_URL + "/services").addHeader("Accept", "text/html").execute().returnContent().asString().contains("Ops Manager login"));
        assertEquals(401, Request.Get(SECURED_URL + "/v2/info").execute().returnResponse().getStatusLine().getStatusCode());
        HttpResponse refused = login(session, cookies, "admin", "wrong");
        // The fluent client does not follow a redirect after a POST, so the refused login's
        // Location header can be read directly.
        assertTrue(refused.getFirstHeader("Location").getValue().endsWith("/login?error"));

        // The entity is consumed to free the connection; from here on the cookie store holds
        // admin's session.
        EntityUtils.consume(login(session, cookies, "admin", "secret").getEntity());
        JSONObject details = new JSONObject(session.execute(Request.Get(SECURED_URL + "/logindetails")).returnContent().asString());
        assertEquals(true, details.getBoolean("secured"));
        assertEquals("ROLE_ADMIN", details.getJSONArray("authorities").getString(0));
        assertEquals("SERVICE_GRID", new JSONObject(session.execute(Request.Get(SECURED_URL + "/v2/info")).returnContent().asString()).getString("clusterType"));
        // HTTP Basic credentials are also accepted without any session.
        assertEquals(200, Request.Get(SECURED_URL + "/v2/hosts").addHeader("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8))).execute().returnResponse().getStatusLine().getStatusCode());
        // A POST without the X-XSRF-TOKEN header is refused with 403; with the token it passes
        // that check and reaches the route, which gives 404 for the unknown processing unit.
        assertEquals(403, session.execute(Request.Post(SECURED_URL + "/v2/pus/nothing/instances")).returnResponse().getStatusLine().getStatusCode());
        assertEquals(404, session.execute(Request.Post(SECURED_URL + "/v2/pus/nothing/instances").addHeader("X-XSRF-TOKEN", token(cookies)))
                .returnResponse().getStatusLine().getStatusCode());

        // A separate cookie store keeps the guest's session apart from admin's.
        BasicCookieStore guestCookies = new BasicCookieStore();
        Executor guest = Executor.newInstance().use(guestCookies);
        EntityUtils.consume(login(guest, guestCookies, "guest", "welcome").getEntity());
        // guest has no roles line, so the test expects no authorities, yet /v2/info still answers
        // 200.
        assertEquals(0, new JSONObject(guest.execute(Request.Get(SECURED_URL + "/logindetails")).returnContent().asString()).getJSONArray("authorities").length());
        assertEquals(200, guest.execute(Request.Get(SECURED_URL + "/v2/info")).returnResponse().getStatusLine().getStatusCode());
    }

    @Test
    public void swaggerUiShowsTheApiDocs() throws Exception {
        // The Swagger UI page under /v2 loads an initializer script pointed at /v2/api-docs, and
        // the bundle script is served from the same path.
        assertTrue(get("/v2").contains("<script src=\"./swagger-initializer.js\""));
        assertTrue(get("/v2/swagger-initializer.js").contains("url: \"/v2/api-docs\""));
        assertTrue(get("/v2/swagger-ui-bundle.js").contains("SwaggerUIBundle"));
    }
}
