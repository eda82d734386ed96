/*
 * Boots the Spring Boot application that the tests start as the server whose requests get logged.
 */
package com.jalrenor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {
    public static void main(final String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
