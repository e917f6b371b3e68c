/*
 * Stand-in for Twitter's streaming API, which cannot be reached from here; not Twitter's code.
 * Serves GET /1/statuses/sample.json to a request with an OAuth Authorization header (401
 * otherwise): each line of FILE as one status, and the lines appended to FILE later, once a
 * second, with a blank keep-alive line, until the client goes.
 * Run: java stubs/SampleStream.java FILE PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;

public class SampleStream {

	public static void main(String[] args) throws IOException {
		final Path feed = Paths.get(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/1/statuses/sample.json", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Any header starting with "OAuth " passes in this stub; Twitter verifies the
			// signature and answers 401 to bad credentials.
			if (!"GET".equals(exchange.getRequestMethod()) || authorization == null
					|| !authorization.startsWith("OAuth ")) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				for (int sent = 0; ; Thread.sleep(1000)) {
					List<String> statuses = Files.readAllLines(feed, StandardCharsets.UTF_8);
					for (; sent < statuses.size(); sent++) {
						body.write((statuses.get(sent) + "\r\n").getBytes(StandardCharsets.UTF_8));
					}
					body.write("\r\n".getBytes(StandardCharsets.UTF_8));
					body.flush();
				}
			} catch (IOException | InterruptedException clientGone) {
				exchange.close();
			}
		});
		server.start();
		System.out.println("Sample stream stand-in on http://localhost:" + args[1] + "/1/");
	}
}
