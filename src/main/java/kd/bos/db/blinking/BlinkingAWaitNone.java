/*
 * Uses only the interface defaults, so isLastAt is false whenever any table is given.
 */
package kd.bos.db.blinking;

public class BlinkingAWaitNone implements BlinkingAWait {

}
