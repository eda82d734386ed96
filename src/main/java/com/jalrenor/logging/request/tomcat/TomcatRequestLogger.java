/*
 * Times each request through the rest of the Tomcat valve pipeline. It then asks every
 * ServerRequestLoggingFilter about the request, passing the path relative to the context, the
 * status and the duration. Only if all of them agree does it write one info line, with the MDC
 * that MdcCapturingFilter stored as a request attribute put back for that line.
 */
package com.jalrenor.logging.request.tomcat;

import com.jalrenor.logging.request.ServerRequestLoggingFilter;
import com.jalrenor.logging.request.servlet.MdcCapturingFilter;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.slf4j.MDC;

/** Logs each finished request unless one of the {@link ServerRequestLoggingFilter}s says no. */
@Slf4j
public class TomcatRequestLogger extends ValveBase {
    /**
     * With an empty list every request is logged, since allMatch is true on an empty stream.
     */
    private final List<ServerRequestLoggingFilter> filters;

    public TomcatRequestLogger(final List<ServerRequestLoggingFilter> filters) {
        // True marks this valve as supporting asynchronous requests.
        super(true);
        this.filters = filters;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(final Request request, final Response response) throws IOException, ServletException {
        final long start = System.nanoTime();
        getNext().invoke(request, response);
        final Duration duration = Duration.ofNanos(System.nanoTime() - start);
        // Example: URI /app/actuator/health with context path /app gives /actuator/health, the
        // form that the filters' patterns are matched against.
        final String path = request.getRequestURI().substring(request.getContextPath().length());
        if (filters.stream().allMatch(filter -> filter.shouldLog(path, response.getStatus(), duration))) {
            final Map<String, String> mdc = (Map<String, String>) request.getAttribute(MdcCapturingFilter.MDC_ATTRIBUTE);
            // The attribute is absent when MdcCapturingFilter did not run for this request, and
            // the line is then logged with whatever MDC the thread already holds.
            if (mdc != null) {
                MDC.setContextMap(mdc);
            }
            log.info("{} {} {} {} ms", request.getMethod(), request.getRequestURI(), response.getStatus(), duration.toMillis());
            // Cleared so the copied context does not stay on the pooled thread for its next
            // request.
            MDC.clear();
        }
    }
}
