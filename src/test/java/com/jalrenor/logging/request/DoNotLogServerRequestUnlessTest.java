/*
 * Checks when the filter says yes or no, using one instance whose settings change between asserts.
 */
package com.jalrenor.logging.request;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DoNotLogServerRequestUnlessTest {
    @Test
    void logsMatchingRequestsOnlyWhenFailedOrSlow() {
        final DoNotLogServerRequestUnless filter = new DoNotLogServerRequestUnless().matches("/actuator/**").minStatusToLog(400);
        // Without a duration rule, even an hour-long successful request on a matching path is not
        // logged.
        assertThat(filter.shouldLog("/actuator/health", 200, Duration.ofHours(1))).isFalse();
        filter.minDurationToLog(Duration.ofMillis(100));
        assertThat(filter.shouldLog("/actuator", 399, Duration.ofMillis(100))).isFalse();
        assertThat(filter.shouldLog("/actuator/health", 400, Duration.ZERO)).isTrue();
        // 101 ms exceeds the 100 ms minimum.
        assertThat(filter.shouldLog("/actuator/health", 200, Duration.ofMillis(101))).isTrue();
        // Paths outside the pattern are always logged.
        assertThat(filter.shouldLog("/orders", 200, Duration.ZERO)).isTrue();
    }
}
