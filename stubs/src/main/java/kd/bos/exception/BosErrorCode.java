/* Stand-in for the host platform: the platform's error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "%s");
}
