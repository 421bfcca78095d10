/*
 * Mutable holder for the sampling fraction, with a default of 0.1; the setter does no range check.
 */
package kd.bos.trace.sampler;

/**
 * 百分比配置，位于0.0-1.0之间,如0.1
 */
public class SamplerProperties {

    private float percentage = 0.1f;

    public float getPercentage() {
        return percentage;
    }

    public void setPercentage(float percentage) {
        this.percentage = percentage;
    }

}
