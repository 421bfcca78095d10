/*
 * Serializable job report carrying a status plus either a text detail or a failure cause; each
 * constructor sets one of the two and leaves the other null.
 */
package kd.bos.algox.jobman;

import java.io.Serializable;

public class JobDetail implements Serializable {

    private static final long serialVersionUID = -3321444080442645122L;
    private JobStatus status;
    private String detail;
    /**
     * JobMan reads this when the status is FAILED, to decide whether to rethrow it or wrap it.
     */
    private Throwable exception;

    public JobDetail(JobStatus status, Throwable exception) {
        super();
        this.status = status;
        this.exception = exception;
    }

    public JobDetail(JobStatus status, String detail) {
        super();
        this.status = status;
        this.detail = detail;
    }

    public JobStatus getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }

    public Throwable getException() {
        return exception;
    }

}
