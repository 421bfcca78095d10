/*
 * Chooses the executor for an algo Input by the input's runtime class and wraps the input in the
 * matching executor. The checks run in a fixed order: DbInput, OrmInput, DataChannelInput,
 * CollectionInput, CustomizedInput, OqlInput.
 */
package kd.bos.algox.flink.core.inout;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Input;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.DataChannelInput;
import kd.bos.algo.input.DbInput;
import kd.bos.algo.input.OqlInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.InputExecutor;

public class InputExecutorFactory {
    public static <I extends Input> InputExecutor<I> create(I input) {
        // The first matching instanceof wins, so order matters only if one input type extends
        // another.
        if (input instanceof DbInput) {
            return new DbInputExecutor((DbInput) input);
        } else if (input instanceof OrmInput) {
            return new OrmInputExecutor((OrmInput) input);
        } else if (input instanceof DataChannelInput) {
            return new DataChannelInputExecutor((DataChannelInput) input);
        } else if (input instanceof CollectionInput) {
            return new CollectionInputExecutor((CollectionInput) input);
        } else if (input instanceof CustomizedInput) {
            return new CustomizedInputExecutor((CustomizedInput) input);
        } else if (input instanceof OqlInput) {
            return new OqlInputExecutor((OqlInput) input);
        }
        // Any other input type ends here with an AlgoException naming its class. A null input
        // fails every test, and getClass then throws a NullPointerException.
        throw new AlgoException("Not support input " + input.getClass());
    }
}
