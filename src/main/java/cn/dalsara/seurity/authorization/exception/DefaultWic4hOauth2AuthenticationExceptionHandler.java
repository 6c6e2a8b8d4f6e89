/*
 * Fallback exception handler that maps every exception to SecurityCode.AUTHENTICATION_FAIL,
 * whatever the request or exception.
 */
package cn.dalsara.seurity.authorization.exception;

import cn.wi4j.security.core.code.SecurityCode;
import cn.dalsara.common.result.Result;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;

/**
 * 默认的认证异常处理器
 *
 */
@ConditionalOnMissingBean
public class DefaultWic4hOauth2AuthenticationExceptionHandler implements DalsaraAuthenticationExceptionHandler {


    @Override
    public Result handler(HttpServletRequest request, Exception exception) {
        // The request is never read, so the null request passed by the provider causes no problem
        // here.
        return SecurityCode.AUTHENTICATION_FAIL;
    }
}
