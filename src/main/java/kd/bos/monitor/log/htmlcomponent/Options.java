/*
 * Collects option items in insertion order and renders them as a labelled select element: the
 * title, a colon, then a select element named by the name field, with one rendered item per line.
 */
package kd.bos.monitor.log.htmlcomponent;

import java.util.ArrayList;

public class Options extends HtmlObject {

    private String title;
    private ArrayList<OptionItem> list = new ArrayList<OptionItem>();
    private String value;
    private String name;

    public Options(String title, String name, String value) {
        this.title = title;
        this.name = name;
        this.value = value;
    }

    public void addItem(OptionItem item) {
        this.list.add(item);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the live list, so items added or removed through it show up in the next render.
     */
    public ArrayList<OptionItem> getList() {
        return this.list;
    }

    /**
     * Example: title Level, name level and two items give Level:<select name='level'> on one line,
     * each option on its own line, then </select> with no trailing newline.
     */
    public String render() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.title + ":<select name='" + name + "'>\n");
        for (OptionItem item : this.list) {
            builder.append(item.render() + "\n");
        }
        builder.append("</select>");
        return builder.toString();
    }
}
