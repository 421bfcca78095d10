/*
 * Serializable base of user functions, so their fields must serialize as well.
 */
package kd.bos.algox;

import java.io.Serializable;

public abstract class Function implements Serializable {
}
