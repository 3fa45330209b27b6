/*
 * Stand-in for CoPilot's update server, which is not part of this project. It serves the
 * files of a folder over HTTPS on 127.0.0.1, by the request's path, and answers 404 for a
 * file that is not there; a body ends where the connection closes, with no Content-Length.
 * It is reached as a proxy: Java's https.proxyHost and https.proxyPort, pointed at it, send
 * FileUpdateHandler's requests for https://update.example/... here with no change to that
 * URL, and it answers inside the tunnel with a certificate for update.example that keytool
 * makes in a key store of its own. A client that trusts that store (tls()'s socket factory,
 * or -Djavax.net.ssl.trustStore=STORE -Djavax.net.ssl.trustStorePassword=update) checks the
 * server as it checks the real one.
 *
 * Run: java -cp target/test-classes stubs.UpdateServer FOLDER PORT STORE
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer {
	private static final char[] PASSWORD = "update".toCharArray();

	/**
	 * Makes the key store with update.example's certificate, unless it is there, and returns a
	 * TLS context that holds that key and trusts that certificate.
	 */
	public static SSLContext tls(File store) throws IOException, GeneralSecurityException, InterruptedException {
		if (!store.exists()) {
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-alias", "update",
					"-keyalg", "RSA", "-dname", "CN=update.example", "-ext", "SAN=dns:update.example")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make " + store);
			}
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return tls;
	}

	/**
	 * Starts serving folder on the given port (0 for any free one), one connection at a time,
	 * and returns the listening socket; closing it stops the server.
	 */
	public static ServerSocket start(final File folder, int port, final SSLContext tls) throws IOException {
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			while (!listener.isClosed()) {
				try (Socket plain = listener.accept()) {
					// "CONNECT update.example:443 HTTP/1.1", then the tunnel holds TLS
					readHead(plain.getInputStream());
					plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false)) {
						secure.setUseClientMode(false);
						File file = new File(folder, readHead(secure.getInputStream()).split(" ")[1]);
						OutputStream out = secure.getOutputStream();
						if (file.isFile()) {
							out.write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes());
							out.write(Files.readAllBytes(file.toPath()));
						} else {
							out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
						}
					}
				} catch (IOException e) {
					// the listener was closed, or the client went away: serve the next one
				}
			}
		});
		server.setDaemon(true);
		server.start();
		return listener;
	}

	/** Reads a request's head and returns its first line */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("request ended early");
			}
			head.write(b);
		}
		return head.toString().split("\r\n")[0];
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server = start(new File(args[0]), Integer.parseInt(args[1]), tls(new File(args[2])));
		System.out.println("Serving " + args[0] + " as https://update.example/ through the proxy 127.0.0.1:"
				+ server.getLocalPort() + ", trusting " + args[2]);
		Thread.currentThread().join();
	}
}
