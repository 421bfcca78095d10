/*
 * Holds one choice of an HTML select list and renders it as an option element built from its
 * value, its visible alias text and its selected flag.
 */
package kd.bos.monitor.log.htmlcomponent;

public class OptionItem extends HtmlObject {
    public String value;
    public String alias;
    public boolean selected;

    /**
     * Package-private, so items are created inside this package, as OptionsBuilder does.
     */
    OptionItem(String value, String alias, boolean selected) {
        this.value = value;
        this.alias = alias;
        this.selected = selected;
    }

    public String getValue() {
        return this.value;
    }

    public String getAlias() {
        return this.alias;
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public String render() {
        // The selected attribute appears only when the flag is true; for example value ERROR,
        // alias Error and selected true give <option value='ERROR' selected>Error</option>.
        return "<option value='" + this.value + "' " + (this.selected ? "selected" : "")
                + ">"
                + this.alias + "</option>";
    }
}
