/*
 * Writes the success response after a token request. When the authentication is an
 * OAuth2AccessTokenAuthenticationToken, a DalsaraToken is built, optionally pre-filled from the
 * token's additional parameters by a ResponseTokenExtend bean. The token then gets the access
 * token value and, when present, the refresh token value, and is written as ResponseResult.ok in
 * UTF-8. Any other Authentication type leaves the response untouched.
 */
package cn.dalsara.seurity.authorization.handler;

import cn.wi4j.security.core.utils.ResponseUtils;
import cn.dalsara.common.result.ResponseResult;
import cn.dalsara.seurity.authorization.token.ResponseTokenExtend;
import cn.dalsara.seurity.authorization.token.DalsaraToken;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

/**
 * 自定义认证成功处理器
 */
public class DalsaraAuthenticationSuccessHandler implements AuthenticationSuccessHandler {


    /**
     * Optional bean; when it is absent, or when it returns null, a bare DalsaraToken is used.
     */
    @Autowired(required = false)
    private ResponseTokenExtend<DalsaraToken> responseTokenExtend;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // Only the type returned by AbstractAuthenticationProvider.authenticate is handled.
        if (authentication instanceof OAuth2AccessTokenAuthenticationToken accessTokenAuthenticationToken) {
            DalsaraToken token;
            if(null != responseTokenExtend){
                // 扩展信息
                Map<String, Object> additionalParameters = accessTokenAuthenticationToken.getAdditionalParameters();
                token = responseTokenExtend.additionalParametersToTokenDto(additionalParameters);
                if(token == null){
                    token = new DalsaraToken();
                }
            }else {
                token = new DalsaraToken();
            }
            // The access and refresh values are set after the extension runs, so they overwrite
            // anything it may have put in those fields.
            token.setAccessToken(accessTokenAuthenticationToken.getAccessToken().getTokenValue());
            // No refresh token is issued to a public client or a client without the refresh_token
            // grant; the response then holds the access token only.
            OAuth2RefreshToken refreshToken = accessTokenAuthenticationToken.getRefreshToken();
            if (refreshToken != null) {
                token.setRefreshToken(refreshToken.getTokenValue());
            }
            ResponseUtils.responseUtf8(response, ResponseResult.ok(token));
        }
    }
}
