// Stand-in for the maker's library cn.dalsara.common, which no registry serves.
package cn.dalsara.common.result;

/**
 * The body that goes to the client: code, message and data.
 */
public class ResponseResult {

    public static final int OK_CODE = 200;

    private final int code;

    private final String message;

    private final Object data;

    private ResponseResult(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static ResponseResult ok(Object data) {
        return new ResponseResult(OK_CODE, "success", data);
    }

    public static ResponseResult fail(Result result) {
        return new ResponseResult(result.code(), result.message(), null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
