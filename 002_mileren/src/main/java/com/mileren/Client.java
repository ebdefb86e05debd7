/*
 * Wraps a remote HTTP API. Each public method builds a URI from the base url and sends a GET or
 * POST through one shared fluent Executor. Most calls then hand the response to decodeResponse,
 * which turns a 200 body into the requested type with Gson and other statuses into exceptions.
 * POST methods send their request object as JSON, while the use* and upload methods return
 * nothing. The two polling methods repeat status(), and downloadConfig or export return a
 * ZipInputStream that unzip can write to disk.
 */
package com.mileren;

import com.mileren.gsctl.server.Status;
import com.mileren.gsctl.server.config.artifact.ListArtifactResponse;
import com.mileren.gsctl.server.config.artifact.UseArtifacttRequest;
import com.mileren.gsctl.server.config.product.ListProductResponse;
import com.mileren.gsctl.server.config.product.UseProductRequest;
import com.mileren.gsctl.server.config.version.ListVersionResponse;
import com.mileren.gsctl.server.config.version.UseVersionRequest;
import com.mileren.gsctl.server.exceptions.BadRequestException;
import com.mileren.gsctl.server.exceptions.HttpStatusException;
import com.mileren.gsctl.server.info.InfoResponse;
import com.mileren.gsctl.server.node.AddNodeRequest;
import com.mileren.gsctl.server.node.ListNodesResponse;
import com.mileren.gsctl.server.node.RemoveNodeRequest;
import com.mileren.gsctl.server.service.ListServicesResponse;
import com.mileren.gsctl.server.service.ResourcesResponse;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client implements Closeable {

    private final static Logger logger = LoggerFactory.getLogger(Client.class);

    private final String url;
    private final Gson gson;
    /**
     * Bound to httpclient, so every request sent through it carries the token header and SSL
     * settings configured in the constructor.
     */
    private final Executor executor;
    private final CloseableHttpClient httpclient;

    public Client(String url, String token) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        this.url = url;
        this.gson = new Gson();
        // The token becomes a default header on every request, so no method here sets it itself; a
        // null token still produces the header object.
        // gsctl-api makes a new self-signed certificate on each start, so that certificate is
        // trusted, whatever address it was reached at.
        this.httpclient = HttpClients.custom()
                .setDefaultHeaders(Collections.singletonList(new BasicHeader("X-Nomad-Token", token)))
                .setSSLContext(SSLContexts.custom().loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE).build())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .build();
        this.executor = Executor.newInstance(this.httpclient);
    }

    /**
     * The filter query parameter is added only when filter is non-null; a null filter sends the
     * request with no query string at all.
     */
    public ListServicesResponse listServices(String filter) throws IOException, URISyntaxException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/list-services", url));
        if (filter != null) {
            builder.addParameter("filter", filter);
        }
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        return decodeResponse(httpResponse, "list-services", ListServicesResponse.class);
    }

    public InfoResponse info() throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/info", url));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        return decodeResponse(httpResponse, "info", InfoResponse.class);
    }

    /**
     * id is pasted into the path as-is by String.format before URIBuilder parses the whole string,
     * so an id such as "a b" makes the URIBuilder constructor throw URISyntaxException.
     */
    public ResourcesResponse resources(String id) throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/resources/%s", url, id));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        logger.info(" after HttpResponse httpResponse "+httpResponse.getStatusLine());
        return decodeResponse(httpResponse, "resources", ResourcesResponse.class);
    }

    /**
     * The request object is serialized with Gson into an application/json body; on a 400 reply the
     * label "add node" prefixes the server's message in the thrown BadRequestException.
     */
    public Status addNode(AddNodeRequest req) throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/node/add", url));
        HttpResponse httpResponse = executor
                .execute(Request.Post(builder.build())
                        .bodyString(gson.toJson(req), ContentType.APPLICATION_JSON))
                .returnResponse();
        return decodeResponse(httpResponse, "add node", Status.class);
    }

    public Status removeNode(RemoveNodeRequest req) throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/node/remove", url));
        HttpResponse httpResponse = executor
                .execute(Request.Post(builder.build())
                        .bodyString(gson.toJson(req), ContentType.APPLICATION_JSON))
                .returnResponse();
        return decodeResponse(httpResponse, "remove node", Status.class);
    }

    public ListNodesResponse listNodes() throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/node/list", url));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        return decodeResponse(httpResponse, "list nodes", ListNodesResponse.class);
    }

    /**
     * ea=true is set only for early access; when earlyAccess is false the parameter is left out
     * rather than sent as false.
     */
    public ListVersionResponse listVersions(boolean earlyAccess) throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/version/list", url));
        if (earlyAccess) {
            builder.setParameter("ea", "true");
        }
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        return decodeResponse(httpResponse, "list versions", ListVersionResponse.class);
    }

    /**
     * The response is fetched and discarded without checking its status, so only URI and transport
     * errors reach the caller; useProduct and useArtifact follow the same pattern.
     */
    public void useVersion(UseVersionRequest req) throws URISyntaxException, IOException {
        URIBuilder builder = new URIBuilder(String.format("%s/version/use", url));
        executor
                .execute(Request.Post(builder.build())
                        .bodyString(gson.toJson(req), ContentType.APPLICATION_JSON))
                .returnResponse();
    }

    public void useProduct(UseProductRequest req) throws URISyntaxException, IOException {
        URIBuilder builder = new URIBuilder(String.format("%s/product/use", url));
        executor
                .execute(Request.Post(builder.build())
                        .bodyString(gson.toJson(req), ContentType.APPLICATION_JSON))
                .returnResponse();
    }

    public ListArtifactResponse listArtifacts() throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/artifact/list", url));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        return decodeResponse(httpResponse, "list artifacts", ListArtifactResponse.class);
    }

    public ListProductResponse listProducts() throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/product/list", url));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        return decodeResponse(httpResponse, "list product", ListProductResponse.class);
    }

    public void useArtifact(UseArtifacttRequest req) throws URISyntaxException, IOException {
        URIBuilder builder = new URIBuilder(String.format("%s/artifact/use", url));
        executor
                .execute(Request.Post(builder.build())
                        .bodyString(gson.toJson(req), ContentType.APPLICATION_JSON))
                .returnResponse();
    }

    /**
     * Returns the current Status for a request id; waitForNextStatus and waitForDone call it
     * repeatedly to poll.
     */
    public Status status(String id) throws URISyntaxException, IOException, BadRequestException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/status/%s", url, id));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        return decodeResponse(httpResponse, "status", Status.class);
    }

    /**
     * Sends the file as a multipart form field named "data" in browser-compatible mode; as with
     * the use* methods, the reply status is not inspected.
     */
    public void uploadConfiguration(File configurationFile) throws URISyntaxException, IOException {
        URIBuilder builder = new URIBuilder(String.format("%s/create/upload", url));
        HttpEntity entity = MultipartEntityBuilder.create()
                .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addBinaryBody("data", configurationFile)
                .build();
        executor
                .execute(Request.Post(builder.build())
                        .body(entity))
                .returnResponse();
    }

    /**
     * On 200 the response body stream is returned unread inside a ZipInputStream, so the caller
     * owns it and must close it, for example by passing it to unzip. Any other status throws with
     * the code and reason phrase, and the body is not read.
     */
    public ZipInputStream downloadConfig() throws URISyntaxException, IOException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/download/config", url));
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() == 200) {
            return new ZipInputStream(httpResponse.getEntity().getContent());
        } else {
            throw new HttpStatusException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
    }

    /**
     * Same contract as downloadConfig; location goes in a query parameter, which URIBuilder
     * encodes when building the URI.
     */
    public ZipInputStream export(String location) throws URISyntaxException, IOException, HttpStatusException {
        URIBuilder builder = new URIBuilder(String.format("%s/download/export", url))
                .setParameter("location", location);
        HttpResponse httpResponse = executor
                .execute(Request.Get(builder.build()))
                .returnResponse();
        StatusLine statusLine = httpResponse.getStatusLine();
        if (statusLine.getStatusCode() == 200) {
            return new ZipInputStream(httpResponse.getEntity().getContent());
        } else {
            throw new HttpStatusException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
    }

    /**
     * Polls status every 3 seconds until the version differs from prev's. A null prev counts as
     * version 0, so the first status with a nonzero version returns at once. For example, with
     * prev at version 4, replies of 4, 4, 5 return the third after about 6 seconds. There is no
     * timeout, so only an exception or an interrupt ends the wait early.
     */
    public Status waitForNextStatus(
            Status prev,
            String requestId) throws HttpStatusException, IOException, BadRequestException, URISyntaxException, InterruptedException {
        int lastVersion = prev == null ? 0 : prev.getVersion();
        while (true) {
            Status st = status(requestId);
            if (st.getVersion() != lastVersion) {
                return st;
            } else {
                Thread.sleep(3000);
            }
        }

    }

    /**
     * Polls every 3 seconds until the state is SUCCESS or ERROR.
     */
    public Status waitForDone(String requestId) throws HttpStatusException, IOException, BadRequestException, URISyntaxException, InterruptedException {
        while (true) {
            Status st = status(requestId);
            switch (st.getState()) {
                case RUNNING:
                case REVERTING:
                    Thread.sleep(3000);
                    break;
                case SUCCESS:
                case ERROR:
                    return st;
            }
        }
    }

    /**
     * Maps the status code to a result. A 200 parses the entire body as JSON into cls. A 400
     * throws BadRequestException with op and the body text, e.g. "add node failed: <body>". Any
     * other code, including other 2xx codes such as 204, throws HttpStatusException with the code
     * and reason phrase. The body is consumed only in the 200 and 400 cases.
     */
    private <T> T decodeResponse(HttpResponse httpResponse, String op, Class<T> cls) throws IOException, BadRequestException, HttpStatusException {
        StatusLine statusLine = httpResponse.getStatusLine();
        switch (statusLine.getStatusCode()) {
            case 200:
                return gson.fromJson(EntityUtils.toString(httpResponse.getEntity()), cls);
            case 400:
                throw new BadRequestException(String.format("%s failed: %s",
                        op,
                        EntityUtils.toString(httpResponse.getEntity())));
            default:
                throw new HttpStatusException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
    }

    /**
     * Writes each entry's bytes under targetDir, creating parent directories as needed, and closes
     * the stream at the end. An exception partway still closes the stream and the current output
     * file.
     */
    public void unzip(ZipInputStream zis, File targetDir) throws IOException {
        // One 1024-byte buffer is reused for every entry, and each read fills at most that many
        // bytes.
        byte[] buffer = new byte[1024];
        try {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // newFile resolves the entry name against targetDir and throws before anything is
                // created if the result lands outside that directory.
                File newFile = newFile(targetDir, zipEntry);
                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Parents are created here because an archive may list a file before its
                    // directory entry, or without one at all.
                    newFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so this loop copies exactly one entry before getNextEntry advances.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } finally {
            zis.close();
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * Requiring a separator after destDirPath means "/tmp/out2/x" is rejected for target
     * "/tmp/out". An entry that resolves to the target directory itself, such as "./", also
     * throws.
     */
    private File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    /**
     * Closes the shared HTTP client and swallows any IOException, so callers using
     * try-with-resources never see an exception from close.
     */
    @Override
    public void close() {
        if (httpclient != null) {
            try {
                httpclient.close();
            } catch (IOException ignored) {
            }
        }
    }
}
