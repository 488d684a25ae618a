/*
 * Built through the static factories. success stores code "0" with its data; fail stores the given
 * code and message while success stays false and data stays null; ex wraps an exception as a fail
 * with code "500".
 */
package kd.fi.arapcommon.vo;

/**
 * Outcome of a service call: success with optional data, or an error code and message.
 */
public class Result {

    private static final String SUCCESS_CODE = "0";
    private static final String EXCEPTION_CODE = "500";

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public Result() {
    }

    public static Result success() {
        // Same as success with null data, so getData returns null.
        return success(null);
    }

    public static Result success(Object data) {
        Result result = new Result();
        result.setSuccess(true);
        result.setErrorCode(SUCCESS_CODE);
        result.setData(data);
        return result;
    }

    public static Result fail(String errorCode, String message) {
        Result result = new Result();
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public static Result ex(Exception e) {
        // The message comes from Exception.getMessage, which can be null, so a failed result may
        // carry no message.
        return fail(EXCEPTION_CODE, e.getMessage());
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
