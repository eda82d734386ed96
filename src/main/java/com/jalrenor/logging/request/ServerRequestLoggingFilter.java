package com.jalrenor.logging.request;

import java.time.Duration;

/** Decides whether a finished request is logged, given its path within the application. */
public interface ServerRequestLoggingFilter {
    /**
     * Returns false to veto the log line. Path excludes the context path.
     */
    boolean shouldLog(String path, int status, Duration duration);
}
