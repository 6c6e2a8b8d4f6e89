/*
 * Turns a token-endpoint request for the password grant into a DalsaraPasswordAuthenticationToken.
 * supportGrantType selects this converter for the password grant code. checkedParams reads the
 * username and password from either form parameters or a JSON body, validates them and copies them
 * into the shared additionalParameters map. bindToken then wraps the client principal, the scopes
 * and that map into the token. Any failed read or check throws
 * DalsaraOauth2AuthenticationException carrying a SecurityCode.
 */
package cn.dalsara.seurity.authorization.converter;

import cn.wi4j.security.core.code.SecurityCode;
import cn.dalsara.common.utils.RegExUtils;
import cn.dalsara.seurity.authorization.enums.GrantTypeEnum;
import cn.dalsara.seurity.authorization.exception.DalsaraOauth2AuthenticationException;
import cn.dalsara.seurity.authorization.token.DalsaraPasswordAuthenticationToken;
import cn.dalsara.seurity.authorization.utils.OAuth2EndpointUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;
import com.alibaba.fastjson2.JSONObject;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class DalsaraPasswordAuthenticationConverter extends AbstractAuthenticationConverter<DalsaraPasswordAuthenticationToken> {


    @Override
    public boolean supportGrantType(String grantType) {
        // A null or blank grant type is rejected before the comparison, and only an exact,
        // case-sensitive match of the password code selects this converter.
        return StringUtils.hasText(grantType) && GrantTypeEnum.PASSWORD.getCode().equals(grantType) ;
    }

    @Override
    public DalsaraPasswordAuthenticationToken bindToken(Authentication clientPrincipal, Set<String> requestedScopes, Map<String,Object> additionalParameters) {
        return new DalsaraPasswordAuthenticationToken(
                new AuthorizationGrantType(GrantTypeEnum.PASSWORD.getCode()), clientPrincipal, requestedScopes,
                additionalParameters);
    }

    @Override
    public void checkedParams(HttpServletRequest request, Map<String,Object> additionalParameters) {
        String username;
        String password;
        // An "application/json" header, with or without parameters such as a charset, selects the
        // JSON branch.
        String header = request.getHeader("Content-Type");
        // For example "application/json;charset=UTF-8" reduces to "application/json" and takes the
        // JSON branch, while a missing header or "application/x-www-form-urlencoded" falls through
        // to form parameters.
        if(header == null || !MediaType.APPLICATION_JSON_VALUE.equalsIgnoreCase(header.split(";")[0].trim())){
            MultiValueMap<String, String> parameters = OAuth2EndpointUtils.getParameters(request);
            // When a parameter is repeated, only its first value is used; an absent one leaves the
            // variable null for the checks below.
            username = parameters.getFirst(OAuth2ParameterNames.USERNAME);
            password = parameters.getFirst(OAuth2ParameterNames.PASSWORD);
        }else {
            try {
                ServletInputStream inputStream = request.getInputStream();
                // The body stream is read here, so form parameters are not consulted for a JSON
                // request.
                JSONObject signInfo = JSON.parseObject(inputStream);
                if (signInfo == null) {
                    throw new DalsaraOauth2AuthenticationException(SecurityCode.INVALID_REQUEST_PARAMS_CHECKED_FAIL);
                }
                // A key missing from the JSON leaves the value null, which the hasText checks
                // below reject.
                username = signInfo.getString(OAuth2ParameterNames.USERNAME);
                password = signInfo.getString(OAuth2ParameterNames.PASSWORD);
            } catch (IOException | JSONException e) {
                // An unreadable, empty or malformed body is reported as a parameter check failure,
                // not as bad credentials.
                throw new DalsaraOauth2AuthenticationException(SecurityCode.INVALID_REQUEST_PARAMS_CHECKED_FAIL);
            }
        }
        if (!StringUtils.hasText(username)) {
            // A blank username gets the same code as a wrong password, so the response does not
            // tell which field failed.
            throw new DalsaraOauth2AuthenticationException(SecurityCode.USERNAME_OR_PASSWORD_ERROR);
        }
        // 校验密码
        if (!StringUtils.hasText(password) || !RegExUtils.isPassword(password)) {
            // A password that fails RegExUtils.isPassword also gets the credentials error rather
            // than a parameter error.
            throw new DalsaraOauth2AuthenticationException(SecurityCode.USERNAME_OR_PASSWORD_ERROR);
        }
        // DalsaraPasswordAuthenticationProvider.buildToken reads these same two keys from the
        // token's additional parameters.
        additionalParameters.put(OAuth2ParameterNames.USERNAME, username);
        additionalParameters.put(OAuth2ParameterNames.PASSWORD, password);
    }
}
