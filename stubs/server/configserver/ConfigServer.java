// Stand-in for the config server (config-server.example), which can't be had here. It serves a JSON
// file on /data/config.json over HTTPS to one username and password, and answers 401 with a Basic
// challenge otherwise. Its key is stubs/config-server.jks, whose certificate is for
// config-server.example; stubs/hosts maps that name to this machine.
// Run from the project's root: java stubs/server/configserver/ConfigServer.java <json> <user> <password>
package configserver;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {

	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	public static HttpsServer start(int port, final byte[] json, final String user, final String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/config-server.jks")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/data/config.json", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("config") {
			@Override
			public boolean checkCredentials(String givenUser, String givenPassword) {
				return user.equals(givenUser) && password.equals(givenPassword);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(443, Files.readAllBytes(Paths.get(args[0])), args[1], args[2]);
		System.out.println("Config server on https://config-server.example/data/config.json (127.0.0.1:443)");
	}

}
