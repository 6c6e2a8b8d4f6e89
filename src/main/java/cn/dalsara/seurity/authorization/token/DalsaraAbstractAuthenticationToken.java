/*
 * Holds what a grant request carries: the grant type and client go to the Spring grant token, and
 * the scopes are kept here as a fixed copy.
 */
package cn.dalsara.seurity.authorization.token;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationGrantAuthenticationToken;

/**
 * Base of the grant tokens: the grant type, the authenticated client as principal, the additional
 * parameters and the requested scopes.
 */
public abstract class DalsaraAbstractAuthenticationToken extends OAuth2AuthorizationGrantAuthenticationToken {

    private final Set<String> scopes;

    protected DalsaraAbstractAuthenticationToken(AuthorizationGrantType authorizationGrantType, Authentication clientPrincipal,
                                                 Set<String> scopes, Map<String, Object> additionalParameters) {
        super(authorizationGrantType, clientPrincipal, additionalParameters);
        // Copying into a new set and wrapping it keeps later changes to the caller's set out of
        // the token and stops callers changing it through getScopes; a null set throws a
        // NullPointerException here.
        this.scopes = Collections.unmodifiableSet(new HashSet<>(scopes));
    }

    public Set<String> getScopes() {
        return scopes;
    }
}
