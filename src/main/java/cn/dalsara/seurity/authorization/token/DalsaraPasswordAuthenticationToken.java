/*
 * Marks a request as the password grant; it adds nothing to its base but a public constructor.
 */
package cn.dalsara.seurity.authorization.token;

import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;

/**
 * The password grant's token; username and password travel in the additional parameters.
 */
public class DalsaraPasswordAuthenticationToken extends DalsaraAbstractAuthenticationToken {

    /**
     * The grant type is taken as given, not fixed to password, so the caller decides which type
     * the token reports.
     */
    public DalsaraPasswordAuthenticationToken(AuthorizationGrantType authorizationGrantType, Authentication clientPrincipal,
                                              Set<String> scopes, Map<String, Object> additionalParameters) {
        super(authorizationGrantType, clientPrincipal, scopes, additionalParameters);
    }
}
