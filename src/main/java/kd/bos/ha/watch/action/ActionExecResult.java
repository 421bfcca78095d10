/*
 * Holds the outcome of one action run: a result enum and a text description, both public and also
 * reachable through getters and setters. Action implementations build it with the static
 * WithResult factory, which just calls the two-argument constructor.
 */
package kd.bos.ha.watch.action;

/**
 * spi执行结果
 */
public class ActionExecResult {
    /**
     * 执行结果
     */
    public ActionResultEnum actionResult;
    /**
     * 执行描述
     */
    public String actionDesc;

    public ActionResultEnum getActionResult() {
        return actionResult;
    }

    public void setActionResult(ActionResultEnum actionResult) {
        this.actionResult = actionResult;
    }

    public String getActionDesc() {
        return actionDesc;
    }

    public void setActionDesc(String actionDesc) {
        this.actionDesc = actionDesc;
    }

    public ActionExecResult(ActionResultEnum actionResult, String actionDesc) {
        this.actionResult = actionResult;
        this.actionDesc = actionDesc;
    }

    public static ActionExecResult WithResult(ActionResultEnum actionResult, String actionDesc) {
        return new ActionExecResult(actionResult, actionDesc);
    }

}
