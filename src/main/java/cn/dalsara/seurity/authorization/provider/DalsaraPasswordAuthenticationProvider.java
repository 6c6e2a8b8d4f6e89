/*
 * Password-grant form of AbstractAuthenticationProvider. It accepts
 * DalsaraPasswordAuthenticationToken, requires the client to have the password grant registered,
 * and builds the user login token from the username and password additional parameters.
 */
package cn.dalsara.seurity.authorization.provider;

import cn.dalsara.seurity.authorization.enums.GrantTypeEnum;
import cn.dalsara.seurity.authorization.exception.DalsaraAuthenticationExceptionHandler;
import cn.dalsara.seurity.authorization.token.DalsaraPasswordAuthenticationToken;

import java.util.Map;
import java.util.Set;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;

public class DalsaraPasswordAuthenticationProvider extends AbstractAuthenticationProvider<DalsaraPasswordAuthenticationToken> {


    public DalsaraPasswordAuthenticationProvider(AuthenticationManager authenticationManager,
                                                  OAuth2AuthorizationService authorizationService,
                                                  OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator,
                                                  DalsaraAuthenticationExceptionHandler dalsaraAuthenticationExceptionHandler) {
        super(authenticationManager, authorizationService, tokenGenerator,dalsaraAuthenticationExceptionHandler);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // The AuthenticationManager routes only DalsaraPasswordAuthenticationToken to this provider.
        return DalsaraPasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    @Override
    boolean supports(Set<AuthorizationGrantType> grantTypes) {
        // AuthorizationGrantType compares by value, so a new instance with the password code
        // matches the one the client registered.
        return  grantTypes.contains(new AuthorizationGrantType(GrantTypeEnum.PASSWORD.getCode()));
    }

    @Override
    public UsernamePasswordAuthenticationToken buildToken(Map<String, Object> reqParameters) {
        // The two-argument constructor yields an unauthenticated token with the username as
        // principal and the password as credentials; the raw map values are passed, so a missing
        // key gives null.
        return new UsernamePasswordAuthenticationToken(reqParameters.get(OAuth2ParameterNames.USERNAME),
                reqParameters.get(OAuth2ParameterNames.PASSWORD));
    }
}
