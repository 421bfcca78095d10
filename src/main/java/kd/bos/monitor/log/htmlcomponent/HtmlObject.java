/*
 * Base for HTML pieces; each subclass must supply its markup through render().
 */
package kd.bos.monitor.log.htmlcomponent;

public abstract class HtmlObject implements Renderable {

	@Override
	public abstract String render();
}
