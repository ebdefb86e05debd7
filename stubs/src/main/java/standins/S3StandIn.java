// Stand-in for Amazon S3's listing of a bucket's objects (ListObjects, with prefix and delimiter),
// reached as an HTTPS proxy: a client whose JDK proxy settings (-Dhttps.proxyHost,
// -Dhttps.proxyPort) point here opens a tunnel (CONNECT) to the bucket's host, and the stand-in
// answers in it over TLS with a self-signed certificate, which the AWS SDK accepts with
// -Dcom.amazonaws.sdk.disableCertChecking=true. The objects are the files and folders of a local
// folder, <folder>/<bucket>/<key>.
package standins;

import com.mileren.lrmi.nio.filters.SelfSignedCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class S3StandIn {
    private final Path folder;
    private ServerSocket server;
    private SSLContext ssl;

    public S3StandIn(Path folder) {
        this.folder = folder;
    }

    /** Arguments: the port, and the folder of the buckets. */
    public static void main(String[] args) throws Exception {
        new S3StandIn(Paths.get(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("S3 https://127.0.0.1:" + args[0] + " (as a proxy) over the buckets of " + args[1]);
    }

    public void start(int port) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(SelfSignedCertificate.keystore(), "foo".toCharArray());
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "s3-stand-in").start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "s3-stand-in-accept");
        accept.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            List<String> head = readHead(in);
            if (!head.isEmpty() && head.get(0).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(client, null, client.getPort(), false);
                tls.setUseClientMode(false);
                in = tls.getInputStream();
                out = tls.getOutputStream();
                head = readHead(in);
            }
            for (; !head.isEmpty(); head = readHead(in)) {
                // Every request gets a bucket listing, whatever its method or the path after the
                // bucket. Unlike Amazon S3, no object's content is served and no request signature
                // is checked.
                String answer = answer(head);
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 " + (answer.startsWith("<Error>") ? "404 Not Found" : "200 OK") + "\r\nContent-Type: application/xml\r\nContent-Length: "
                        + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            }
        } catch (IOException ended) {
        }
    }

    /** The request line and headers, or nothing at the end of the stream. */
    private static List<String> readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            head.write(b);
            if (head.size() >= 4 && new String(head.toByteArray(), head.size() - 4, 4, StandardCharsets.US_ASCII).equals("\r\n\r\n"))
                return new ArrayList<>(Arrays.asList(head.toString("US-ASCII").trim().split("\r\n")));
        }
        return new ArrayList<>();
    }

    /** The listing of the bucket (named by the virtual host, or by the path) for the prefix and delimiter. */
    private String answer(List<String> head) throws IOException {
        String target = head.get(0).split(" ")[1];
        String host = head.stream().filter(h -> h.toLowerCase().startsWith("host:")).map(h -> h.substring(5).trim()).findFirst().orElse("");
        String path = target.replaceFirst("^https?://[^/]+", "");
        Map<String, String> query = new HashMap<>();
        if (path.contains("?"))
            for (String pair : path.substring(path.indexOf('?') + 1).split("&"))
                query.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], "UTF-8") : "");
        path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        String bucket = host.contains(".s3") && !host.startsWith("s3") ? host.substring(0, host.indexOf(".s3")) : path.replaceFirst("^/", "").split("/")[0];
        Path root = folder.resolve(bucket).normalize();
        if (bucket.isEmpty() || !root.startsWith(folder) || !Files.isDirectory(root))
            return "<Error><Code>NoSuchBucket</Code><BucketName>" + escape(bucket) + "</BucketName></Error>";
        String prefix = query.getOrDefault("prefix", ""), delimiter = query.getOrDefault("delimiter", "");
        TreeSet<String> keys = new TreeSet<>(), prefixes = new TreeSet<>();
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(f -> !f.equals(root)).collect(Collectors.toList())) {
                // Each folder becomes a key ending in "/" with size 0. In S3, such a key appears
                // only if an object of that name was stored.
                String key = root.relativize(file).toString().replace('\\', '/') + (Files.isDirectory(file) ? "/" : "");
                // A key equal to the prefix is left out here, unlike S3, which lists an object
                // whose key equals the prefix.
                if (!key.startsWith(prefix) || key.equals(prefix))
                    continue;
                int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
                if (cut >= 0)
                    prefixes.add(key.substring(0, cut + delimiter.length()));
                else
                    keys.add(key);
            }
        }
        // MaxKeys is fixed, IsTruncated is always false, and the max-keys and marker parameters
        // are ignored, so every match comes back in one page. S3 pages at 1000 keys.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
                .append("<Name>").append(escape(bucket)).append("</Name><Prefix>").append(escape(prefix)).append("</Prefix><Marker></Marker>")
                .append("<MaxKeys>1000</MaxKeys><Delimiter>").append(escape(delimiter)).append("</Delimiter><IsTruncated>false</IsTruncated>");
        // Each Contents holds only Key, Size and StorageClass, without the LastModified and ETag
        // that S3 returns.
        for (String key : keys)
            xml.append("<Contents><Key>").append(escape(key)).append("</Key><Size>").append(Files.isDirectory(root.resolve(key)) ? 0 : Files.size(root.resolve(key)))
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        for (String common : prefixes)
            xml.append("<CommonPrefixes><Prefix>").append(escape(common)).append("</Prefix></CommonPrefixes>");
        return xml.append("</ListBucketResult>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
