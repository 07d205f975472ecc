/*
 * Stand-in for the resource origins https://resources.example and https://app.resources.example,
 * which do not exist here: a static HTTPS file server on 127.0.0.1:443 that answers a request for
 * <path> on host <host> with the file <root>/<host>/<path>, and 404 when there is none.
 * Its certificate, for both names, is stubs/resources.p12 (password "petgarden").
 * Run from the project folder: java stubs/ResourceServer.java <root>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ResourceServer {

	public static void main(String[] args) throws Exception {
		char[] password = "petgarden".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream input = Files.newInputStream(Path.of("stubs", "resources.p12"))) {
			keys.load(input, password);
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(managers.getKeyManagers(), null, null);
		Path root = Path.of(args[0]);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			Path file = root.resolve(host).resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream output = exchange.getResponseBody()) {
					Files.copy(file, output);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + root + " on https://127.0.0.1:443");
	}
}
