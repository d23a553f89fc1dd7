/*
 * Checks that a Feign client from the configuration sends a B3 trace id and calls the server
 * exactly once. A local HTTP server records each request's trace header and always answers 503.
 * The Spring context supplies a plain client, tracing and the configuration. The failing call's
 * exception is expected, and the recorded headers are asserted afterwards.
 */
package com.mellano.msnext.sleuth.hystrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import brave.Tracing;
import brave.http.HttpTracing;
import com.sun.net.httpserver.HttpServer;
import feign.Client;
import feign.Feign;
import feign.RequestLine;
import java.net.InetSocketAddress;
import java.util.Vector;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SleuthHystrixFeignConfigurationTest {

    interface Api {
        @RequestLine("GET /")
        String get();
    }

    @Test
    public void tracesEachCallAndNeverRetries() throws Exception {
        // Disables the Hystrix timeout for the whole JVM, so a slow first call still reaches the
        // server.
        System.setProperty("hystrix.command.default.execution.timeout.enabled", "false");
        Vector<String> traceIds = new Vector<>();
        // Port 0 lets the OS choose a free port, which is read back when building the target URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            traceIds.add(exchange.getRequestHeaders().getFirst("X-B3-TraceId"));
            // Feign's default error decoder turns a 503 with Retry-After into a retryable error,
            // so a second request would show that a retry happened.
            exchange.getResponseHeaders().add("Retry-After", "0");
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Plain HTTP needs no SSL socket factory or hostname verifier, hence both nulls.
            context.registerBean(Client.class, () -> new Client.Default(null, null));
            context.registerBean(HttpTracing.class, () -> HttpTracing.create(Tracing.newBuilder().build()));
            context.register(SleuthHystrixFeignConfiguration.class);
            context.refresh();
            context.getBean(Feign.Builder.class)
                    .target(Api.class, "http://127.0.0.1:" + server.getAddress().getPort()).get();
        } catch (RuntimeException expected) {
        } finally {
            server.stop(0);
        }
        // One recorded entry means no retry was sent.
        assertEquals(1, traceIds.size());
        assertNotNull(traceIds.get(0));
    }
}
