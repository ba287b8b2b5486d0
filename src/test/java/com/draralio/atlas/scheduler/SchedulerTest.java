/*
 * Checks the scheduler service of the test application's "scheduler" profile end to end, along
 * with the cron strings AtlasSchedulerUtil derives from each schedule type. Each test gets the
 * service by provider name from SchedulerServiceBuilder and describes jobs through request(),
 * which packs type, next run and days into the request body map. The round-trip and concurrency
 * tests create real jobs and delete them again. The failure test also counts "Gax-" threads to
 * show that failing calls leave no clients running.
 */
package com.draralio.atlas.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.draralio.atlas.AtlasTestApplication;
import com.draralio.atlas.scheduler.builder.SchedulerServiceBuilder;
import com.draralio.atlas.scheduler.enums.ScheduleType;
import com.draralio.atlas.scheduler.request.SchedulerJobRequest;
import com.draralio.atlas.scheduler.response.SchedulerJob;
import com.draralio.atlas.scheduler.service.SchedulerService;
import com.draralio.atlas.scheduler.util.AtlasSchedulerUtil;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(classes = AtlasTestApplication.class)
@ActiveProfiles("scheduler")
class SchedulerTest {

    /**
     * Full resource name the service reports for a job; lookups below accept both the short name
     * and this prefixed form.
     */
    private static final String JOB_PREFIX = "projects/atlas-test/locations/us-central1/jobs/";

    /**
     * The schedule travels in the body map under scheduleType, nextInterval and scheduleDays, with
     * null arguments stored as null entries; the timezone is the JVM default, matching the local
     * LocalDateTime values the tests pass in.
     */
    private static SchedulerJobRequest request(String name, ScheduleType type, Timestamp next, List<Integer> days) {
        Map<String, Object> body = new HashMap<>();
        body.put("scheduleType", type);
        body.put("nextInterval", next);
        body.put("scheduleDays", days);
        return SchedulerJobRequest.builder().jobName(name).jobUri("https://jobs.atlas-test.test/run")
            .timezone(java.util.TimeZone.getDefault().getID()).body(body).headers(Map.of("Content-Type", "application/json")).build();
    }

    @Test
    void createGetUpdateDeleteRoundTrip() throws Exception {
        SchedulerService scheduler = SchedulerServiceBuilder.getSchedulerService("test-scheduler");
        long now = System.currentTimeMillis();
        Timestamp inThreeHours = Timestamp.valueOf(LocalDateTime.now().plusHours(3));

        SchedulerJob created = scheduler.createSchedule(request("nightly", ScheduleType.DAILY, inThreeHours, null));
        assertThat(created.getJobName()).isEqualTo(JOB_PREFIX + "nightly");
        // The upper bound is now plus exactly three hours although inThreeHours is read later, so
        // the next run is expected slightly before the requested moment; the five-field crons
        // below carry no seconds.
        assertThat(created.getScheduledTime()).isBetween(now + 2 * 3_600_000L, now + 3 * 3_600_000L);
        assertThat(scheduler.getSchedule("nightly").getJobName()).isEqualTo(JOB_PREFIX + "nightly");

        SchedulerJob updated = scheduler.updateSchedule(request("nightly", ScheduleType.HOURLY, inThreeHours, null));
        // Under HOURLY the next run is within the hour, e.g. started at 14:20:30 the 17:20 minute
        // gives "20 17-23,0-16 * * *", whose next run 15:20 is under an hour away.
        assertThat(updated.getScheduledTime()).isBetween(now, now + 3_600_000L);
        assertThat(scheduler.getSchedule(JOB_PREFIX + "nightly").getScheduledTime()).isEqualTo(updated.getScheduledTime());

        scheduler.deleteSchedule("nightly");
        // A deleted job is reported as null, not as an exception.
        assertThat(scheduler.getSchedule("nightly")).isNull();
    }

    @Test
    void cronOfEveryScheduleType() {
        AtlasSchedulerUtil util = new AtlasSchedulerUtil();
        // 2026-03-05 is a Thursday, so WEEKLY gives cron weekday 4, with Sunday as 0.
        Timestamp thursday = Timestamp.valueOf("2026-03-05 14:30:00");
        assertThat(util.getScheduleFromType(ScheduleType.ONCE, thursday)).isEqualTo("30 14 5 3 *");
        assertThat(util.getScheduleFromType(ScheduleType.DAILY, thursday)).isEqualTo("30 14 * * *");
        assertThat(util.getScheduleFromType(ScheduleType.MONTHLY, thursday)).isEqualTo("30 14 5 * *");
        assertThat(util.getScheduleFromType(ScheduleType.WEEKLY, thursday)).isEqualTo("30 14 * * 4");
        // HOURLY lists every hour from the given one to 23, then wraps from 0 to the hour before:
        // 14-23,0-13.
        assertThat(util.getScheduleFromType(ScheduleType.HOURLY, thursday)).isEqualTo("30 14-23,0-13 * * *");
        // At 23 the first part shrinks to the single hour 23; at 0 there is nothing to wrap, so
        // only 0-23 is given.
        assertThat(util.getScheduleFromType(ScheduleType.HOURLY, Timestamp.valueOf("2026-03-05 23:05:00")))
            .isEqualTo("5 23,0-22 * * *");
        assertThat(util.getScheduleFromType(ScheduleType.HOURLY, Timestamp.valueOf("2026-03-05 00:05:00")))
            .isEqualTo("5 0-23 * * *");
        // Custom days are written in the given order, with 7 turned into 0, cron's Sunday.
        assertThat(util.getScheduleFromType(ScheduleType.CUSTOM_DAYS, thursday, List.of(1, 3, 7)))
            .isEqualTo("30 14 * * 1,3,0");
        // An empty day list yields an empty cron string.
        assertThat(util.getScheduleFromType(ScheduleType.CUSTOM_DAYS, thursday, List.of())).isEmpty();
    }

    @Test
    void failuresAndMissingJobs() {
        SchedulerService scheduler = SchedulerServiceBuilder.getSchedulerService("test-scheduler");
        // A CUSTOM_DAYS job with no days fails with a message containing INVALID_ARGUMENT.
        assertThatThrownBy(() -> scheduler.createSchedule(request("no-days", ScheduleType.CUSTOM_DAYS,
            Timestamp.valueOf(LocalDateTime.now()), List.of()))).hasMessageContaining("INVALID_ARGUMENT");
        // A provider name not configured in the profile is rejected with IllegalArgumentException.
        assertThatThrownBy(() -> SchedulerServiceBuilder.getSchedulerService("nope"))
            .isInstanceOf(IllegalArgumentException.class);

        long threadsBefore = gaxThreads();
        // A String where a Timestamp is expected makes createSchedule throw ClassCastException;
        // the request is built once and reused for all five tries.
        SchedulerJobRequest untyped = request("untyped", ScheduleType.DAILY, null, null);
        untyped.getBody().put("nextInterval", "tomorrow");
        // Five rounds of two failing calls make ten failures, yet the thread count may grow by
        // fewer than five.
        for (int i = 0; i < 5; i++) {
            assertThatThrownBy(() -> scheduler.createSchedule(untyped))
                .isInstanceOf(ClassCastException.class);
            // A null job name makes updateSchedule throw NullPointerException.
            assertThatThrownBy(() -> scheduler.updateSchedule(request(null, ScheduleType.DAILY, null, null)))
                .isInstanceOf(NullPointerException.class);
        }
        // Each client left open keeps a "Gax-" thread: ten would stay without the closes.
        assertThat(gaxThreads()).isLessThan(threadsBefore + 5);
    }

    /**
     * Counts live threads whose names start with "Gax-", sampled before and after the failing
     * calls.
     */
    private static long gaxThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Gax-")).count();
    }

    @Test
    void concurrentCallsKeepTheirOwnClients() throws Exception {
        SchedulerService scheduler = SchedulerServiceBuilder.getSchedulerService("test-scheduler");
        // The job is created before the pool starts so every lookup can find it.
        scheduler.createSchedule(request("shared", ScheduleType.DAILY, Timestamp.valueOf(LocalDateTime.now()), null));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<SchedulerJob>> lookups = new ArrayList<>();
            // Forty lookups on eight threads make calls overlap; each must return the job, and
            // each result is awaited at most 30 seconds so a stuck call fails instead of hanging
            // the test.
            for (int i = 0; i < 40; i++) {
                lookups.add(pool.submit(() -> scheduler.getSchedule("shared")));
            }
            for (Future<SchedulerJob> lookup : lookups) {
                assertThat(lookup.get(30, TimeUnit.SECONDS)).isNotNull();
            }
        } finally {
            // Deleting in finally removes the job even when a lookup fails, so it does not outlive
            // the test.
            pool.shutdown();
            scheduler.deleteSchedule("shared");
        }
    }
}
