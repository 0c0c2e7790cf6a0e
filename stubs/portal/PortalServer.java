/*
 * Stand-in for the workspace server at portal.example, which can't be had here: a small HTTPS
 * server on this machine for the download paths that Links accepts. It serves the files of the
 * folder it is given: a public download (/downloads/NAME, /static/Zentra-Code-Android-x.y.z.apk)
 * is the folder's file NAME, and /api/files/ID is the one file in the folder files/ID, sent only
 * with the hub_session cookie it is given (401 otherwise). Non-APK files go as attachments. Its
 * certificate is the build's javax.net.ssl.keyStore, and the hosts file in this folder points
 * portal.example here.
 */
package portal;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

public final class PortalServer {
    private PortalServer() {}

    public static HttpsServer start(Path folder, String session) throws IOException, GeneralSecurityException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
            boolean file = path.startsWith("/api/files/");
            if (file && !("hub_session=" + session).equals(exchange.getRequestHeaders().getFirst("Cookie"))) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            Path source = file ? only(folder.resolve("files").resolve(name)) : folder.resolve(name);
            if (!Files.isRegularFile(source)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String type = URLConnection.guessContentTypeFromName(source.getFileName().toString());
            if (path.endsWith(".apk")) type = "application/vnd.android.package-archive";
            else exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + source.getFileName() + "\"");
            exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            exchange.sendResponseHeaders(200, Files.size(source));
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(source, body);
            }
        });
        server.start();
        return server;
    }

    // The one file that a stored file's folder holds, or the folder itself when it has none.
    private static Path only(Path folder) {
        try (Stream<Path> files = Files.list(folder)) {
            return files.findFirst().orElse(folder);
        } catch (IOException missing) {
            return folder;
        }
    }
}
