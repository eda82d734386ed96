/*
 * Registers the beans that shape request logging: a filter that captures the MDC, and a Tomcat
 * context valve that receives every ServerRequestLoggingFilter bean in the context, as a list. The
 * valve is added only when Tomcat classes are on the classpath. The actuator filter defined here
 * is itself a ServerRequestLoggingFilter, so when its conditions hold it is among the filters the
 * valve is given.
 */
package com.jalrenor.autoconfigure.logging;

import com.jalrenor.logging.request.DoNotLogServerRequestUnless;
import com.jalrenor.logging.request.ServerRequestLoggingFilter;
import com.jalrenor.logging.request.servlet.MdcCapturingFilter;
import com.jalrenor.logging.request.tomcat.TomcatRequestLogger;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.autoconfigure.endpoint.web.WebEndpointProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;

/**
 * Logging dedicated to the requests
 * {@link ServerRequestLoggingFilter}
 */
@Slf4j
@Configuration
public class JfrogLoggingAutoConfiguration {
    public static final String IS_MANAGEMENT_REQUEST_ATTRIBUTE = "IS_MANAGEMENT_REQUEST";

    @Bean
    public MdcCapturingFilter mdcCapturingFilter() {
        return new MdcCapturingFilter();
    }

    /**
     * Adds a Tomcat context valve that logs each request through the
     * registered {@link ServerRequestLoggingFilter}s.
     */
    @Configuration
    @ConditionalOnClass({Tomcat.class, TomcatServletWebServerFactory.class})
    public static class TomcatRequestLoggingConfiguration {
        // Spring injects all ServerRequestLoggingFilter beans as the list. The customizer then
        // adds one valve per web context that wraps the whole list.
        @Bean
        public WebServerFactoryCustomizer<TomcatServletWebServerFactory> tomcatRequestLogger(final List<ServerRequestLoggingFilter> filters) {
            return (factory) -> factory.addContextValves(new TomcatRequestLogger(filters));
        }
    }

    /**
     * Creates a filter for the /actuator bases endpoints defined in {@link
     * WebEndpointProperties#getBasePath()} that will only log requests where
     * response status is >= 400 or the response duration is greater than N
     * milliseconds.
     */
    @Bean
    @ConditionalOnWebApplication
    @ConditionalOnClass(WebEndpointProperties.class)
    @ConditionalOnProperty(prefix = "logging.requests.filter.management",
            name = "enabled", havingValue = "true", matchIfMissing = true)
    public ServerRequestLoggingFilter managementRequestLoggingFilter(
            final WebEndpointProperties config,
            @Value("${logging.requests.filter.management.if-slower-than:0}")
            final long ifSlowerThanMsec
    ) {
        // Logged once, at bean creation, so the startup log shows the actuator limits in effect.
        log.info("Logging of actuator requests (health, metrics, etc.) will be limited.");
        log.info("Actuator filter details: base-path={}, min-status-to-log={}, min-duration-to-log={} msec",
                config.getBasePath(), HttpStatus.BAD_REQUEST.value(), ifSlowerThanMsec);

        return new DoNotLogServerRequestUnless().matches(config.getBasePath() + "/**")
                .minStatusToLog(HttpStatus.BAD_REQUEST.value())
                .minDurationToLog(ifSlowerThanMsec > 0 ? Duration.ofMillis(ifSlowerThanMsec) : null);
    }
}
