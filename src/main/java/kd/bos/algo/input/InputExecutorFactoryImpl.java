/*
 * Chooses the executor that reads each kind of Input by testing the concrete type with instanceof
 * and wrapping the input in the matching executor. A new input type needs a branch here before it
 * can be executed.
 */
package kd.bos.algo.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.dataset.input.InputExecutorFactory;
import kd.bos.algo.input.executor.CollectionInputExecutor;
import kd.bos.algo.input.executor.CustomizedInputExecutor;
import kd.bos.algo.input.executor.DbInputExecutor;
import kd.bos.algo.input.executor.OqlInputExecutor;
import kd.bos.algo.input.executor.OrmInputExecutor;

public class InputExecutorFactoryImpl extends InputExecutorFactory {

    /**
     * The unchecked casts are needed because each executor is typed to one concrete input class
     * while the method returns InputExecutor<I>. The instanceof test just before each cast
     * guarantees that they match.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <I extends Input> InputExecutor<I> _create(I input) {
        if (input instanceof DbInput) {
            return (InputExecutor<I>) new DbInputExecutor((DbInput) input);
        } else if (input instanceof OrmInput) {
            return (InputExecutor<I>) new OrmInputExecutor((OrmInput) input);
        } else if (input instanceof CollectionInput) {
            return (InputExecutor<I>) new CollectionInputExecutor((CollectionInput) input);
        } else if (input instanceof CustomizedInput) {
            return (InputExecutor<I>) new CustomizedInputExecutor((CustomizedInput) input);
        } else if (input instanceof OqlInput) {
            return (InputExecutor<I>) new OqlInputExecutor((OqlInput) input);
        } else {
            // Branches are tested in order, so an object matching several types gets the first
            // executor. Anything else ends here; a null input fails every instanceof test and then
            // getClass() throws NullPointerException.
            throw new AlgoException("Not support input " + input.getClass());
        }
    }

}
