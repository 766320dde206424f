package com.zenvetia.lite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence server that PPLicenseChecker and BillingModel post to, which cannot be
 * had here. It refuses every request with the protocol's error answer, "ng:" and a code: -3, the
 * serial code is not valid. The app's own URLs reach it through the JVM's HTTP proxy setting:
 * start() binds it to 127.0.0.1 on a free port and points http.proxyHost and http.proxyPort at it.
 */
public class LicenseServer {
    public static final String REFUSAL = "ng:-3";
    private static HttpServer sServer;

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange aExchange) throws IOException {
                    aExchange.getRequestBody().readAllBytes();
                    byte[] answer = REFUSAL.getBytes(StandardCharsets.US_ASCII);
                    aExchange.sendResponseHeaders(200, answer.length);
                    try (OutputStream out = aExchange.getResponseBody()) {
                        out.write(answer);
                    }
                }
            });
            sServer.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
    }
}
