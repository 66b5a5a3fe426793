/*
 * Mutable snapshot of a key rotation job: its id, status, old and new kids, and three timestamps.
 * Unlike the request specs, setters return void and cannot be chained. Nothing here ties the
 * timestamps to the status or enforces their order, and every field is null until set.
 */
package co.alvovio.ankasecure.sdk.model;

import java.time.ZonedDateTime;

/**
 * State of a key rotation job.
 */
public final class RotationJob {
    private String jobId;
    private Status status;     // QUEUED, RUNNING, SUCCEEDED, FAILED
    private String oldKid;
    private String newKid;
    private ZonedDateTime scheduledAt;
    private ZonedDateTime startedAt;
    private ZonedDateTime finishedAt;

    /**
     * Four constants; the status field is null until setStatus is called.
     */
    public enum Status { QUEUED, RUNNING, SUCCEEDED, FAILED }

    public String getJobId() { return jobId; }
    public Status getStatus() { return status; }
    public String getOldKid() { return oldKid; }
    public String getNewKid() { return newKid; }
    public ZonedDateTime getScheduledAt() { return scheduledAt; }
    public ZonedDateTime getStartedAt() { return startedAt; }
    public ZonedDateTime getFinishedAt() { return finishedAt; }

    public void setJobId(String jobId) { this.jobId = jobId; }
    public void setStatus(Status status) { this.status = status; }
    public void setOldKid(String oldKid) { this.oldKid = oldKid; }
    public void setNewKid(String newKid) { this.newKid = newKid; }
    public void setScheduledAt(ZonedDateTime scheduledAt) { this.scheduledAt = scheduledAt; }
    public void setStartedAt(ZonedDateTime startedAt) { this.startedAt = startedAt; }
    public void setFinishedAt(ZonedDateTime finishedAt) { this.finishedAt = finishedAt; }
}
