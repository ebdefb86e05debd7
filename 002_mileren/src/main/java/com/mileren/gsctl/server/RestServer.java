/*
 * Starts an embedded Spark HTTP server that exposes the gsctl REST API under /api/v1, and shuts it
 * down on close. The constructor does all route setup on a pooled thread and waits on a barrier
 * until that thread has called Spark.init, then waits for Spark to finish starting. Every request
 * passes a debug log filter and SecurityFilter before its handler, and objects returned by
 * handlers are turned into JSON by the shared Gson. The same cached pool also runs
 * Context.executeAsync tasks and the StatusManager cleanup loop, and close stops them by
 * interrupting the pool.
 */
package com.mileren.gsctl.server;

import com.mileren.gsctl.server.config.DownloadConfigHandler;
import com.mileren.gsctl.server.config.artifact.ListArtifactHandler;
import com.mileren.gsctl.server.config.artifact.UseArtifactHandler;
import com.mileren.gsctl.server.config.product.ListProductHandler;
import com.mileren.gsctl.server.config.product.UseProductHandler;
import com.mileren.gsctl.server.config.version.ListVersionHandler;
import com.mileren.gsctl.server.config.version.UseVersionHandler;
import com.mileren.gsctl.server.export.DownloadExportHandler;
import com.mileren.gsctl.server.info.InfoHandler;
import com.mileren.gsctl.server.node.AddNodeHandler;
import com.mileren.gsctl.server.node.ListNodesHandler;
import com.mileren.gsctl.server.node.RemoveNodeHandler;
import com.mileren.gsctl.server.service.CreateHandler;
import com.mileren.gsctl.server.service.DeployServiceHandler;
import com.mileren.gsctl.server.service.ListServiceHandler;
import com.mileren.gsctl.server.service.ResourcesHandler;
import com.mileren.gsctl.server.service.ScaleServiceHorizontalHandler;
import com.mileren.gsctl.server.service.ScaleServiceVerticalHandler;
import com.mileren.gsctl.server.service.ServiceExistHandler;
import com.mileren.gsctl.server.service.UnDeployServiceHandler;
import com.mileren.gsctl.server.servicedump.DumpStateLogHandler;
import com.mileren.lrmi.nio.filters.SelfSignedCertificate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.Spark;

public class RestServer implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(RestServer.class);
    private static final int DEFAULT_PORT = 8080;
    private boolean secured;
    /**
     * The cached pool creates threads as needed and reuses idle ones; it hosts the setup thread,
     * the cleanup loop and async request work.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static void main(String[] args) throws BrokenBarrierException, InterruptedException {
        BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c %m%n")));
        int port = readPort(args);
        new RestServer(port);
    }

    public RestServer(int port) throws BrokenBarrierException, InterruptedException {
        this.secured = false;
        // Dates are serialized with this fixed pattern in every JSON response that goes through
        // gson::toJson.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
        final StatusManager statusManager = new StatusManager();
        final Context context = new Context(gson, statusManager, executor);
        // Two parties: the starter thread and the constructor. If setup throws before the await,
        // the exception is logged and the barrier is reset, so the constructor fails instead of waiting.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        executor.execute(() -> {
            try {
                Spark.port(port);
                // A null location means no keystore could be produced, so the server then runs
                // over plain HTTP with secured left false.
                String keystoreLocation = createKeyStore();
                if (keystoreLocation != null) {
                    Spark.secure(keystoreLocation, "foo", null, null);
                    secured = true;
                }
                Spark.path("/api/v1", () -> {
                    // Filters registered on the same path run in order, so the call is logged
                    // before the token check can halt it.
                    Spark.before("/*", (q, a) -> logger.debug("Received api call {}", q.pathInfo()));
                    Spark.before("/*", new SecurityFilter());
                    // Status
                    Spark.get("/status/:id", statusManager, gson::toJson);
                    Spark.get("/list-services", new ListServiceHandler(), gson::toJson);
                    Spark.get("/resources/:id", new ResourcesHandler(), gson::toJson);
                    Spark.get("/info", new InfoHandler(), gson::toJson);
                    Spark.get("/state-dump", new DumpStateLogHandler(), gson::toJson);
                    //services
                    Spark.post("/deploy", new DeployServiceHandler(context), gson::toJson);
                    Spark.post("/undeploy", new UnDeployServiceHandler(context), gson::toJson);
                    Spark.post("/node/add", new AddNodeHandler(context), gson::toJson);
                    Spark.post("/node/remove", new RemoveNodeHandler(context), gson::toJson);
                    Spark.get("/node/list", new ListNodesHandler(context), gson::toJson);
                    Spark.get("/version/list", new ListVersionHandler(), gson::toJson);
                    Spark.post("/version/use", new UseVersionHandler(context), gson::toJson);
                    Spark.get("/product/list", new ListProductHandler(), gson::toJson);
                    Spark.post("/product/use", new UseProductHandler(context), gson::toJson);
                    Spark.get("/artifact/list", new ListArtifactHandler(), gson::toJson);
                    Spark.post("/artifact/use", new UseArtifactHandler(context), gson::toJson);
                    // No transformer here: this handler writes a zip straight into the raw
                    // response.
                    Spark.get("/download/config", new DownloadConfigHandler());
                    Spark.get("/download/export", new DownloadExportHandler(), gson::toJson);
                    Spark.post("/create/upload", new CreateHandler());
                    Spark.post("/scale-v", new ScaleServiceVerticalHandler(context), gson::toJson);
                    Spark.post("/scale-h", new ScaleServiceHorizontalHandler(context), gson::toJson);
                    Spark.get("/service/:id", new ServiceExistHandler(), gson::toJson);
                });
                Spark.init();
                // The await is reached only after init, so the constructor resumes only once the
                // routes are registered.
                barrier.await();
            } catch (Exception e) {
                logger.error(e.toString(), e);
                barrier.reset();
            }
        });
        barrier.await();
        // Blocks until Spark has finished starting the embedded server.
        Spark.awaitInitialization();
        logger.info("running on port {}", getPort());
        // 1000 * 60 * 10 = 600000 ms: statuses older than ten minutes are dropped, checked every
        // ten minutes, on a pool thread until it is interrupted.
        executor.execute(() -> context.statusManager.clean(1000 * 60 * 10));
    }

    private String createKeyStore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        String keyStoreName = "gsctl-rest.keystore";
        final File keystoreFile = new File(keyStoreName);
        // Deleting first makes the exists check false unless the delete fails, so a new
        // self-signed certificate is normally generated on each start.
        keystoreFile.delete();
        if (!keystoreFile.exists()) {
            logger.debug("generating self signed certificate");
            KeyStore keystore = SelfSignedCertificate.keystore();
            // A null keystore reaches the constructor as a null location, which means no TLS.
            if (keystore == null) {
                return null;
            }
            try (FileOutputStream out = new FileOutputStream(keystoreFile)) {
                // The store password must match the one passed to Spark.secure, or Spark cannot
                // open the keystore.
                keystore.store(out, "foo".toCharArray());
            }
        }
        return keyStoreName;
    }

    public boolean isSecured() {
        return secured;
    }

    public int getPort() {
        return Spark.port();
    }

    /**
     * Only the first argument counts; a missing or non-numeric one such as "abc" falls back to
     * 8080.
     */
    private static int readPort(String[] args) {
        if (args == null || args.length == 0) {
            return DEFAULT_PORT;
        }
        try {
            return Integer.parseInt(args[0]);
        } catch (Exception ignored) {

        }
        return DEFAULT_PORT;
    }

    @Override
    public void close() {
        // Spark is stopped first, then shutdownNow interrupts the pool threads, which ends the
        // cleanup loop through its interrupt check.
        Spark.stop();
        executor.shutdownNow();
    }
}
