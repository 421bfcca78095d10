/*
 * Tracks resources owned by a named holder in two lists, main and sub, and sweeps either list at
 * cleanup. Each resource still open at sweep time is closed with a warning; if references remain
 * afterwards, realClose is forced and an error logged. The swept list is emptied at the end.
 */
package kd.bos.algo.util.resource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResourceHolder {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private ArrayList<Resource> list = new ArrayList<>(2);
    private ArrayList<Resource> subList = new ArrayList<>(2);

    public abstract String getName();

    public void holdResource(Resource resource) {
        list.add(resource);
    }

    public void holdSubResource(Resource resource) {
        subList.add(resource);
    }

    /**
     * Removes from the main list only, the first entry equal to the argument.
     */
    public void removeResource(Resource resource) {
        list.remove(resource);
    }

    public void closeAllSubResources() {
        _closeAllResources(subList, false);
    }

    public void closeAllSubResources(boolean throwException) {
        _closeAllResources(subList, throwException);
    }

    public void closeAllResources() {
        _closeAllResources(list, false);
    }

    public void closeAllResources(boolean throwException) {
        _closeAllResources(list, throwException);
    }

    /**
     * With throwException true, the first still-open resource throws right after its warning, so
     * later resources are not visited, the list is not cleared and the forced realClose step is
     * never reached.
     */
    private void _closeAllResources(List<Resource> list, boolean throwException) {
        for (Resource resource : list) {
            if (!resource.closed()) {
                resource.close();

                String message = "Resource " + resource.getClass() + " in " + getName()
                        + " not closed normally.";
                logger.warn(message);
                if (throwException) {
                    throw new AlgoException(message);
                }
                // close lowers the count by one at most, so a resource referred several times is
                // still above zero here.
                if (resource.getReferCount() > 0) {
                    resource.realClose();
                    message = "Resource " + resource.getClass() + " in " + getName()
                            + " not closed normally, close it automatically!";
                    logger.error(message);
                    if (throwException) {
                        throw new AlgoException(message);
                    }
                }
            }
        }
        list.clear();
    }
}
