/*
 * Active only when management.tracing.legacy.enabled is "true". It supplies the Jaeger propagator
 * for trace context. Unless shorten-trace-id is set to something other than "true", it also
 * replaces the SLF4J event listener with one that trims zero-padded trace ids in the MDC.
 */
package com.jalrenor.autoconfigure.tracing;

import io.micrometer.tracing.otel.bridge.EventPublishingContextWrapper;
import io.micrometer.tracing.otel.bridge.Slf4JEventListener;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.extension.trace.propagation.JaegerPropagator;

import jakarta.annotation.Nonnull;

import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "management.tracing.legacy.enabled", havingValue = "true")
public class LegacyTracingAutoConfiguration {

    /** For legacy tracing support we use the Jaeger propagator. */
    @Bean
    public TextMapPropagator jaegerTextMapPropagatorNoBaggage() {
        // Returns the library's shared propagator instance rather than building a new one.
        return JaegerPropagator.getInstance();
    }

    /** Shortens 128-bit trace ids whose upper half is zero to 64 bits in the MDC. */
    @Bean
    @ConditionalOnProperty(name="management.tracing.legacy.shorten-trace-id", havingValue = "true",matchIfMissing = true)
    Slf4JEventListener otelSlf4JEventListener() {
        return new Slf4JEventListenerShortened();
    }

    static class Slf4JEventListenerShortened extends Slf4JEventListener {
        @Override
        public void onEvent(@Nonnull Object event) {
            // The parent call runs first, so the MDC already holds the trace id of the newly
            // active scope. Trimming before it would be overwritten by the parent's full-length
            // value.
            super.onEvent(event);
            // Only scope attach and restore events set a new trace id. Other events are left to
            // the parent alone.
            if (event instanceof EventPublishingContextWrapper.ScopeAttachedEvent || event instanceof EventPublishingContextWrapper.ScopeRestoredEvent) {
                String traceId = MDC.get("traceId");
                // A 32-character id with 16 leading zeros, such as
                // "0000000000000000a1b2c3d4e5f60718", keeps only its last 16 characters,
                // "a1b2c3d4e5f60718". Ids of any other length, or with a non-zero upper half, stay
                // as they are.
                if (traceId != null && traceId.length() == 32 && traceId.startsWith("0000000000000000") ) {
                    MDC.put("traceId", traceId.substring(16));
                }
            }
        }
    }
}
