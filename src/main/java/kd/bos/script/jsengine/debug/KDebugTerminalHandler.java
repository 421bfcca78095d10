/*
 * Callback type with one no-argument, void method, terminaled().
 */
package kd.bos.script.jsengine.debug;

interface KDebugTerminalHandler {
    void terminaled();
}
