/*
 * Starts the example application on a random port and sends real HTTP requests to it with the JDK
 * client. Each check reads the TomcatRequestLogger line from the captured standard output.
 */
package com.jalrenor;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import org.assertj.core.api.AbstractStringAssert;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "management.tracing.legacy.enabled=true")
class RequestLoggingTest {
    @LocalServerPort
    int port;

    /** Sends a GET, then asserts that the test logged one request line. */
    private AbstractStringAssert<?> requestLine(CapturedOutput output, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // Header names and values alternate in headers, and the response body is thrown away.
        HttpClient.newHttpClient().send((headers.length > 0 ? request.headers(headers) : request).build(), BodyHandlers.discarding());
        // Output is captured for the whole test, so lines from earlier calls in the same test
        // still count toward the single element.
        return assertThat(output.getOut().lines().filter(line -> line.contains("TomcatRequestLogger"))).singleElement().asString();
    }

    @Test
    void logsEachRequest(CapturedOutput output) throws Exception {
        // An unmapped path still produces a line, with status 404.
        requestLine(output, "/nothing").containsPattern("GET /nothing 404 \\d+ ms");
    }

    @Test
    void logsTheRequestTraceId(CapturedOutput output) throws Exception {
        // The header follows the W3C traceparent format, whose second field is the trace id, and
        // the log line is expected to show that id right after an opening bracket.
        requestLine(output, "/a", "traceparent", "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01")
                .contains("[4bf92f3577b34da6a3ce929d0e0e4736-");
    }

    @Test
    void logsActuatorRequestsOnlyOnError(CapturedOutput output) throws Exception {
        requestLine(output, "/actuator/nothing").contains("GET /actuator/nothing 404");
        // Health is not logged: the only line is still the earlier 404 one, so the single-element
        // check would fail if a second line appeared.
        requestLine(output, "/actuator/health").contains("GET /actuator/nothing 404");
    }

    @Test
    void continuesJaegerTraceWithShortenedTraceId(CapturedOutput output) throws Exception {
        // The Jaeger header carries a 16-hex-digit trace id, which is expected in the log as is,
        // followed by a space.
        requestLine(output, "/x", "uber-trace-id", "463ac35c9f6413ad:463ac35c9f6413ad:0:1").contains("[463ac35c9f6413ad ");
    }
}
