package kd.bos.algox;

/**
 * The cluster does not know the job (yet); JobMan keeps polling on it.
 */
public class JobNotFoundException extends AlgoXException {

    private static final long serialVersionUID = 1L;

    public JobNotFoundException(String message) {
        super(message);
    }
}
