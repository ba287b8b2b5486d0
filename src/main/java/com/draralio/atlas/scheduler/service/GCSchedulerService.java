/*
 * Manages Google Cloud Scheduler jobs through four operations: create, update, get and delete.
 * Each operation opens a new CloudSchedulerClient from the stored settings and closes it in a
 * finally block. Short job names are first qualified with the configured project and location.
 * Create and update build a Job whose cron schedule comes from AtlasSchedulerUtil and whose HTTP
 * target POSTs the request body as JSON, then convert the returned Job with
 * GCSchedulerUtil.parseJob. Create and update rethrow failures, get returns null on any failure,
 * and delete only logs.
 */
package com.draralio.atlas.scheduler.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.scheduler.v1.CloudSchedulerClient;
import com.google.cloud.scheduler.v1.CloudSchedulerSettings;
import com.google.cloud.scheduler.v1.HttpMethod;
import com.google.cloud.scheduler.v1.HttpTarget;
import com.google.cloud.scheduler.v1.Job;
import com.google.cloud.scheduler.v1.LocationName;
import com.google.cloud.scheduler.v1.UpdateJobRequest;
import com.google.protobuf.ByteString;
import com.google.protobuf.FieldMask;
import com.draralio.atlas.scheduler.config.GCSchedulerConfig;
import com.draralio.atlas.scheduler.enums.ScheduleType;
import com.draralio.atlas.scheduler.request.SchedulerJobRequest;
import com.draralio.atlas.scheduler.response.SchedulerJob;
import com.draralio.atlas.scheduler.util.AtlasSchedulerUtil;
import com.draralio.atlas.scheduler.util.GCSchedulerUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCSchedulerService implements SchedulerService {

  private static final Logger log = LogManager.getLogger(GCSchedulerService.class);

  private final GCSchedulerConfig gcSchedulerConfig;
  private final CloudSchedulerSettings schedulerSettings;

  /**
   * Only stores its collaborators; no client is opened until an operation runs.
   */
  public GCSchedulerService(CloudSchedulerSettings schedulerSettings, GCSchedulerConfig gcSchedulerConfig) throws IOException {
    this.schedulerSettings = schedulerSettings;
    this.gcSchedulerConfig = gcSchedulerConfig;
  }

  /**
   * Returns a new client on every call, so each caller owns it and must release it through
   * closeClient.
   */
  private CloudSchedulerClient createClient() throws IOException {
    return CloudSchedulerClient.create(this.schedulerSettings);
  }

  @Override
  public SchedulerJob createSchedule(SchedulerJobRequest jobRequest) throws Exception {
    // The qualified name is written back into the caller's request because constructJob reads the
    // name from the request. A second call with the same request is harmless because qualified
    // names pass through prependJobName unchanged.
    String jobName = prependJobName(jobRequest.getJobName());
    jobRequest.setJobName(jobName);
    log.info("Creating job with name {}", jobName);

    // The parent resource under which the new job is created, such as
    // projects/p1/locations/us-central1.
    LocationName locationName = LocationName.of(this.gcSchedulerConfig.getProjectId(), this.gcSchedulerConfig.getLocation());

    Job job = constructJob(jobRequest);
    // The client is opened only after constructJob succeeds, so a cast or JSON error does not
    // leave a client open.
    CloudSchedulerClient cloudSchedulerClient = this.createClient();
    try {
      job = cloudSchedulerClient.createJob(locationName, job);
    } catch (Exception e) {
      log.error("Exception while creating Job {}", e);
      throw e;
    } finally {
      // Runs on both success and failure, so the client is closed before the exception propagates.
      this.closeClient(cloudSchedulerClient);
    }

    log.info("Created job {}", job);
    return GCSchedulerUtil.parseJob(job);
  }

  @Override
  public SchedulerJob updateSchedule(SchedulerJobRequest jobRequest) throws Exception {
    String jobName = prependJobName(jobRequest.getJobName());
    jobRequest.setJobName(jobName);
    log.info("Updating a job with Job name {}", jobRequest.getJobName());

    Job job = constructJob(jobRequest);
    CloudSchedulerClient cloudSchedulerClient = this.createClient();
    try {
      // Only the schedule and HTTP target are overwritten. Other fields on the built Job, such as
      // its time zone, are left as stored by the service.
      FieldMask fieldMask =
        FieldMask.newBuilder()
          .addPaths("schedule")
          .addPaths("http_target")
          .build();

      UpdateJobRequest updateJobRequest =
        UpdateJobRequest.newBuilder()
          .setJob(job)
          .setUpdateMask(fieldMask)
          .build();
      // The server finds the job to update by the qualified name set in constructJob.
      job = cloudSchedulerClient.updateJob(updateJobRequest);
    } catch (Exception e) {
      log.error("Exception while updating Job {}", e);
      throw e;
    } finally {
      this.closeClient(cloudSchedulerClient);
    }

    return GCSchedulerUtil.parseJob(job);
  }

  @Override
  public SchedulerJob getSchedule(String jobName) {
    log.info("Fetching the job for the name {}", jobName);
    // This call sits outside the try block, so a null name throws NullPointerException instead of
    // returning null.
    jobName = prependJobName(jobName);
    SchedulerJob schedulerJob = null;
    // Starts as null so that closeClient in finally is skipped if createClient itself throws.
    CloudSchedulerClient cloudSchedulerClient = null;
    try {
      cloudSchedulerClient = this.createClient();

      Job job = cloudSchedulerClient.getJob(jobName);
      schedulerJob = GCSchedulerUtil.parseJob(job);
    } catch (Exception e) {
      // Any failure, including a job that does not exist, is logged and turned into a null result.
      log.info("Exception while getting Job {}", e);
      return null;
    } finally {
      this.closeClient(cloudSchedulerClient);
    }

    return schedulerJob;
  }

  @Override
  public void deleteSchedule(String jobName) {
    CloudSchedulerClient cloudSchedulerClient = null;
    try {
      cloudSchedulerClient = this.createClient();
      // Qualification happens inside the try block, so a null name is logged like any other
      // failure. Nothing is thrown, and the caller cannot tell whether the delete happened.
      jobName = prependJobName(jobName);
      log.info("Deleting a job with Job name {}", jobName);
      cloudSchedulerClient.deleteJob(jobName);
    } catch (Exception e) {
      log.error("Exception while deleting Job {}", e);
    } finally {
      this.closeClient(cloudSchedulerClient);
    }
  }

  /**
   * Tolerates null because get and delete can reach finally before a client exists.
   */
  private void closeClient(CloudSchedulerClient cloudSchedulerClient) {
    if (cloudSchedulerClient != null) {
      cloudSchedulerClient.close();
    }
  }

  /**
   * A name that starts with "projects/<project id>/" is treated as already qualified and returned
   * unchanged.
   * Otherwise, for project "p1", location "us-central1" and "nightly", the result is
   * "projects/p1/locations/us-central1/jobs/nightly". A null name throws NullPointerException.
   */
  private String prependJobName(String jobName) {
    String parent =
      LocationName.of(this.gcSchedulerConfig.getProjectId(), this.gcSchedulerConfig.getLocation()).toString();
    // Only the project id is compared. For example, "projects/p1/locations/europe-west1/jobs/x" is
    // returned as is, even when the configured location differs.
    if (jobName.startsWith("projects/" + this.gcSchedulerConfig.getProjectId() + "/")) {
      return jobName;
    }
    return parent + "/jobs/" + jobName;
  }

  /**
   * The body map must hold "scheduleType" as a ScheduleType, "nextInterval" as a
   * java.sql.Timestamp and, for custom days, "scheduleDays" as a List<Integer>. A value of another
   * type fails with ClassCastException, and a missing scheduleType makes the switch in
   * getScheduleFromType throw NullPointerException.
   */
  private Job constructJob(SchedulerJobRequest schedulerJobRequest) throws JsonProcessingException {
    Map<String, Object> requestBody = schedulerJobRequest.getBody();

    ScheduleType scheduleType = (ScheduleType) requestBody.get("scheduleType");
    Timestamp nextInterval = (Timestamp) requestBody.get("nextInterval");
    // The element type is not checked here; a non-Integer element fails only when the list is
    // read.
    List<Integer> scheduleDays = (List<Integer>) requestBody.get("scheduleDays");

    String schedule = new AtlasSchedulerUtil().getScheduleFromType(scheduleType, nextInterval, scheduleDays);

    // The whole body map, including the scheduling entries read above, is serialized as the POST
    // payload.
    HttpTarget target = HttpTarget.newBuilder()
      .setHttpMethod(HttpMethod.POST)
      .setBody(ByteString.copyFromUtf8(new ObjectMapper().writeValueAsString(schedulerJobRequest.getBody())))
      .setUri(schedulerJobRequest.getJobUri())
      .putAllHeaders(schedulerJobRequest.getHeaders())
      .build();

    // The name is expected to be already qualified by the calling operation.
    return Job.newBuilder()
      .setName(schedulerJobRequest.getJobName()).setSchedule(schedule)
      .setTimeZone(schedulerJobRequest.getTimezone())
      .setHttpTarget(target)
      .build();
  }
}
