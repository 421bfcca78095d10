/*
 * States a job reports; JobMan's wait ends on FININISHED or FAILED and continues on RUNNING.
 */
package kd.bos.algox.jobman;

public enum JobStatus {

    FININISHED, FAILED, RUNNING

}
