/*
 * Starts a local HTTP server and checks that HttpHunter.get and postString decode replies in the
 * charset the server names. Both must return null on a 404 or when no server answers. The handler
 * echoes the POST body, answers /gbk in GBK with the request's User-Agent, answers /missing with
 * 404 and otherwise echoes the query string. After the server stops, the same calls must return
 * null.
 */
package com.lanlemex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.lanlemex.util.IOUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class HttpHunterTest {

	@Test
	public void repliesTextAndNullWhenTheCallFails() throws Exception {
		// Port 0 lets the system pick a free loopback port; the real port is read back to build
		// the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String reply;
				String charset = "UTF-8";
				int status = 200;
				if ("POST".equals(exchange.getRequestMethod())) {
					reply = "posted " + new String(IOUtil.convertInputStreamToBytes(exchange.getRequestBody()), "UTF-8");
				} else if ("/gbk".equals(path)) {
					reply = "封面 " + exchange.getRequestHeaders().getFirst("User-Agent");
					charset = "GBK";
				} else if ("/missing".equals(path)) {
					reply = "not here";
					status = 404;
				} else {
					reply = "书名 " + exchange.getRequestURI().getQuery();
				}
				// The reply is encoded in the charset the Content-Type header names, so the client
				// has to read that header to decode it.
				byte[] bytes = reply.getBytes(charset);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset);
				// The length is given in bytes, which differs from the char count for Chinese
				// text.
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
		try {
			assertEquals("书名 key=1", HttpHunter.get(base + "/search?key=1"));
			// The GBK reply carries back the User-Agent that HttpHunter sends.
			assertEquals("封面 PacificHttpClient", HttpHunter.get(base + "/gbk"));
			assertEquals("posted {\"action\":\"login\",\"name\":\"小明\"}",
					HttpHunter.postString(base + "/app.php", "{\"action\":\"login\",\"name\":\"小明\"}"));
			// A 404 status yields null rather than the body.
			assertNull(HttpHunter.get(base + "/missing"));
		} finally {
			server.stop(0);
		}
		// With the server stopped, the connection fails and both calls return null.
		assertNull(HttpHunter.get(base + "/search?key=1"));
		assertNull(HttpHunter.postString(base + "/app.php", "{}"));
	}
}
