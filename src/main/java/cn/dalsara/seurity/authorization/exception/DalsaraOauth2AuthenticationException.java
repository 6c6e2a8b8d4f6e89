/*
 * Carries a Result through an OAuth2 authentication failure, and uses the Result's message as the
 * exception message.
 */
package cn.dalsara.seurity.authorization.exception;

import cn.dalsara.common.result.Result;

import org.springframework.security.oauth2.core.OAuth2AuthenticationException;

/**
 * @desc 授权异常
 */
public class DalsaraOauth2AuthenticationException extends OAuth2AuthenticationException {

    /**
     * Marked transient, so Java serialization of the exception leaves out the Result.
     */
    private final transient Result result;

    public DalsaraOauth2AuthenticationException(Result result) {
        super(result.message());
        this.result = result;
    }

    public Result getResult() {
        return result;
    }
}
