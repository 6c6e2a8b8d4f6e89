/*
 * Contract for turning an exception raised during authentication into a Result; the request
 * argument may be null.
 */
package cn.dalsara.seurity.authorization.exception;

import cn.dalsara.common.result.Result;

import jakarta.servlet.http.HttpServletRequest;

public interface DalsaraAuthenticationExceptionHandler {


    /**
     * 异常结果处理
     */
    Result handler(HttpServletRequest request, Exception exception);
}
