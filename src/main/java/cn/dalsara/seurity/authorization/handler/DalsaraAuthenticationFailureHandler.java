/*
 * Writes a failure response for a failed authentication: the exception is mapped to a Result,
 * wrapped by ResponseResult.fail and written to the response as UTF-8 by ResponseUtils. Custom
 * exceptions keep their own code, and UsernameNotFoundException becomes the credentials error.
 * Every other exception is delegated to the injected DalsaraAuthenticationExceptionHandler.
 */
package cn.dalsara.seurity.authorization.handler;

import cn.wi4j.security.core.code.SecurityCode;
import cn.wi4j.security.core.utils.ResponseUtils;
import cn.dalsara.common.result.ResponseResult;
import cn.dalsara.common.result.Result;
import cn.dalsara.seurity.authorization.exception.DalsaraAuthenticationExceptionHandler;
import cn.dalsara.seurity.authorization.exception.DalsaraOauth2AuthenticationException;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

/**
 * 自定义校验失败处理器
 */
@Component("wic4jAuthenticationFailureHandler")
@ConditionalOnMissingBean
public class DalsaraAuthenticationFailureHandler implements AuthenticationFailureHandler {

    @Resource
    private DalsaraAuthenticationExceptionHandler dalsaraAuthenticationExceptionHandler;

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
        Result result = null;
        if (exception instanceof DalsaraOauth2AuthenticationException) {
            // 获取异常信息
            result = ((DalsaraOauth2AuthenticationException) exception).getResult();
        } else if (exception instanceof UsernameNotFoundException) {
            // An unknown user is reported with the same code as a wrong password.
            result = SecurityCode.USERNAME_OR_PASSWORD_ERROR;
        } else {
            // The real request is passed here, unlike the provider's call, which passes a null
            // request.
            result = dalsaraAuthenticationExceptionHandler.handler(request, exception);
        }
        ResponseUtils.responseUtf8(response, ResponseResult.fail(result));
    }
}
