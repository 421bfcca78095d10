package kd.bos.algo;

/**
 * 行的特征，用于自描述功能. <br>
 */
public interface RowFeature {
    /**
     * The minimal accessor a row must expose, by position.
     */
    Object get(int index);
}
