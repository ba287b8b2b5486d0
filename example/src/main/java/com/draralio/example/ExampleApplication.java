package com.draralio.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts a context with the Atlas services configured in application.yml, then ends.
 */
@SpringBootApplication(scanBasePackages = {"com.draralio.atlas", "com.draralio.example"})
public class ExampleApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        context.close();
    }
}
