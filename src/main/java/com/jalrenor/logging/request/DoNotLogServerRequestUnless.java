package com.jalrenor.logging.request;

import java.time.Duration;

import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.util.AntPathMatcher;

/** Logs a request whose path matches only if its status or duration reaches the minimum. */
@Setter
@Accessors(fluent = true)
public class DoNotLogServerRequestUnless implements ServerRequestLoggingFilter {
    private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

    /** Ant-style path pattern. */
    private String matches;
    private int minStatusToLog;
    /** Null: no duration rule. */
    private Duration minDurationToLog;

    @Override
    public boolean shouldLog(final String path, final int status, final Duration duration) {
        // Status is inclusive (400 logs when the minimum is 400) but duration must exceed the
        // minimum: at 100 ms, a 100 ms request is not logged and a 101 ms one is. Unset
        // minStatusToLog is 0, so every status logs.
        return !PATH_MATCHER.match(matches, path) || status >= minStatusToLog
                || (minDurationToLog != null && duration.compareTo(minDurationToLog) > 0);
    }
}
