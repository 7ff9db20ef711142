/* Stand-in for the host platform: the result of saving app parameters. */
package kd.bos.entity.param;

public class ParamOperationResult {
    private final boolean success;

    public ParamOperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
