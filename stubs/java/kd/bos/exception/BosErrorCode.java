// Stand-in for the host platform: the platform's error codes that the module uses.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: {0}");

    private BosErrorCode() {
    }
}
