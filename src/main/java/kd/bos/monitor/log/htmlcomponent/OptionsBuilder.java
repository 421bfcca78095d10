/*
 * Builds an Options from a flat array of value and alias pairs, marking an item selected when its
 * value equals the given current value, and renders by delegating to it.
 */
package kd.bos.monitor.log.htmlcomponent;

public class OptionsBuilder extends HtmlObject {
    Options options;

    public OptionsBuilder(String title, String name, String value, String[] itemNameAliases) {
        this.options = new Options(title, name, value);
        // Pairs are read two at a time, so INFO, Info, WARN, Warn with value WARN yields two items
        // with only the second selected; value must be non-null and the array needs an even
        // length.
        for (int i = 0; i < itemNameAliases.length; i += 2) {
            OptionItem item = new OptionItem(itemNameAliases[i], itemNameAliases[i + 1],
                    value.equals(itemNameAliases[i]));
            this.options.addItem(item);
        }
    }

    @Override
    public String render() {
        return options.render();
    }
}
