package com.draralio.atlas;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The application the tests start: it scans the library as an application using it would.
 */
@SpringBootApplication(scanBasePackages = "com.draralio.atlas")
public class AtlasTestApplication {
}
