/*
 * Stand-in for Google Cloud Scheduler, served by LocalGrpcChannelProvider. Jobs are kept in memory
 * by full name; each gets as schedule_time the next time of its five-field cron in its time zone.
 */
package com.draralio.atlas.stubs;

import com.google.cloud.scheduler.v1.CloudSchedulerGrpc;
import com.google.cloud.scheduler.v1.CreateJobRequest;
import com.google.cloud.scheduler.v1.DeleteJobRequest;
import com.google.cloud.scheduler.v1.GetJobRequest;
import com.google.cloud.scheduler.v1.Job;
import com.google.cloud.scheduler.v1.UpdateJobRequest;
import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.FieldMaskUtil;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.scheduling.support.CronExpression;

public class SchedulerStub extends CloudSchedulerGrpc.CloudSchedulerImplBase {
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    /**
     * Only schedule_time is computed, at create or update, and jobs are never run, unlike Cloud
     * Scheduler, which fires each job on its schedule and fills further fields such as state.
     */
    private static Job scheduled(Job job) {
        String[] fields = job.getSchedule().trim().split("\\s+");
        if (fields.length != 5 || !CronExpression.isValidExpression("0 " + job.getSchedule())) {
            throw Status.INVALID_ARGUMENT.withDescription("Invalid schedule: '" + job.getSchedule() + "'").asRuntimeException();
        }
        ZoneId zone = job.getTimeZone().isEmpty() ? ZoneId.of("UTC") : ZoneId.of(job.getTimeZone());
        ZonedDateTime next = CronExpression.parse("0 " + job.getSchedule()).next(ZonedDateTime.now(zone));
        return job.toBuilder()
            .setScheduleTime(Timestamp.newBuilder().setSeconds(next.toEpochSecond()))
            .build();
    }

    private Job existing(String name) {
        Job job = jobs.get(name);
        if (job == null) {
            throw Status.NOT_FOUND.withDescription("Job not found: " + name).asRuntimeException();
        }
        return job;
    }

    private static <T> void answer(StreamObserver<T> response, Supplier<T> result) {
        try {
            response.onNext(result.get());
            response.onCompleted();
        } catch (RuntimeException e) {
            response.onError(e);
        }
    }

    @Override
    public void createJob(CreateJobRequest request, StreamObserver<Job> response) {
        answer(response, () -> {
            Job job = scheduled(request.getJob());
            if (jobs.putIfAbsent(job.getName(), job) != null) {
                throw Status.ALREADY_EXISTS.withDescription("Job already exists: " + job.getName()).asRuntimeException();
            }
            return job;
        });
    }

    @Override
    public void getJob(GetJobRequest request, StreamObserver<Job> response) {
        answer(response, () -> existing(request.getName()));
    }

    @Override
    public void updateJob(UpdateJobRequest request, StreamObserver<Job> response) {
        answer(response, () -> {
            Job.Builder updated = existing(request.getJob().getName()).toBuilder();
            FieldMaskUtil.merge(request.getUpdateMask(), request.getJob(), updated,
                new FieldMaskUtil.MergeOptions().setReplaceMessageFields(true).setReplaceRepeatedFields(true));
            Job job = scheduled(updated.build());
            jobs.put(job.getName(), job);
            return job;
        });
    }

    @Override
    public void deleteJob(DeleteJobRequest request, StreamObserver<Empty> response) {
        answer(response, () -> {
            existing(request.getName());
            jobs.remove(request.getName());
            return Empty.getDefaultInstance();
        });
    }
}
