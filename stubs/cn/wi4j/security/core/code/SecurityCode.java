// Stand-in for the maker's library cn.wi4j.security.core, which no registry serves.
package cn.wi4j.security.core.code;

import cn.dalsara.common.result.Result;

public enum SecurityCode implements Result {
    AUTHENTICATION_FAIL(40100, "authentication failed"),
    USERNAME_OR_PASSWORD_ERROR(40101, "wrong username or password"),
    CLIENT_INVALID(40102, "invalid client"),
    INVALID_REQUEST_PARAMS_CHECKED_FAIL(40001, "invalid request parameters"),
    GENERATOR_ACCESS_TOKEN_ERROR(50001, "access token could not be generated"),
    GENERATOR_REFRESH_TOKEN_ERROR(50002, "refresh token could not be generated");

    private final int code;

    private final String message;

    SecurityCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String message() {
        return message;
    }
}
