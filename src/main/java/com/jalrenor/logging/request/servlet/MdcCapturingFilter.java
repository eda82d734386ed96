package com.jalrenor.logging.request.servlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.slf4j.MDC;

/** Keeps the MDC for the request logger, which runs once the tracing scope is closed. */
public class MdcCapturingFilter implements Filter {
    /**
     * Prefixed with the class name so it cannot clash with other request attributes.
     */
    public static final String MDC_ATTRIBUTE = MdcCapturingFilter.class.getName() + ".MDC";

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(request, response);
        // Copied after the chain returns, so it keeps what was put in the MDC during the request.
        // The copy may be null, and the logger checks for that.
        request.setAttribute(MDC_ATTRIBUTE, MDC.getCopyOfContextMap());
    }
}
