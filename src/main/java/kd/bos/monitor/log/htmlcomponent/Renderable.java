/*
 * Declares the single method that turns an object into its HTML markup as a string.
 */
package kd.bos.monitor.log.htmlcomponent;

public interface Renderable {

    String render();

}
