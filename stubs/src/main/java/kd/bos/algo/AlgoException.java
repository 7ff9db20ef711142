/* Stand-in for the host platform: a failure of the data-set engine (e.g. an expired cached data set). */
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
