/*
 * Holds one configured service: its name, its class, the dependency names it declares, its links
 * to parent and child items, its created instance and the flags the lifecycle code sets.
 * isAllInputFinished reports whether every parent has started.
 */
package kd.bos.framework.lifecycle;

import java.util.ArrayList;

class ServiceItem
{
    public String name;
    public String className;
    public String[] depends;
    public Service instance;
    public ArrayList<ServiceItem> children = new ArrayList();
    public ArrayList<ServiceItem> parents = new ArrayList();
    public boolean disable;
    public boolean started;
    public boolean ended;

    public ServiceItem(String name, String value) { this.name = name;

        // "com.x.A;b, c" gives className "com.x.A" and depends ["b", "c"]; text after a second
        // semicolon is ignored.
        String[] parts = value.split(";");

        this.className = parts[0];

        if (parts.length > 1) {
            this.depends = parts[1].split(",");

            for (int i = 0; i < this.depends.length; i++)
                this.depends[i] = this.depends[i].trim();
        }
    }

    public boolean isAllInputFinished()
    {
        if (this.parents == null) {
            return true;
        }
        // An empty parent list, as for roots, yields true.
        for (ServiceItem item : this.parents) {
            if (!item.started) {
                return false;
            }
        }
        return true;
    }

    public String toString()
    {
        return this.name + "@" + this.className;
    }
}
