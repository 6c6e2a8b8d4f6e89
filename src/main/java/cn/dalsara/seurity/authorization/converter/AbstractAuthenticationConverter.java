package cn.dalsara.seurity.authorization.converter;

import cn.dalsara.seurity.authorization.token.DalsaraAbstractAuthenticationToken;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.web.authentication.AuthenticationConverter;
import org.springframework.util.StringUtils;

/**
 * Base converter of a grant: it reads only grant_type and scope from the request's parameters, so
 * that checkedParams may read the body.
 */
public abstract class AbstractAuthenticationConverter<T extends DalsaraAbstractAuthenticationToken> implements AuthenticationConverter {

    /**
     * grantType is null when the request carries no grant_type parameter.
     */
    public abstract boolean supportGrantType(String grantType);

    public abstract T bindToken(Authentication clientPrincipal, Set<String> requestedScopes, Map<String,Object> additionalParameters);

    /**
     * Fills the map, empty on entry, that bindToken then receives; it runs after the scope has
     * been read.
     */
    public abstract void checkedParams(HttpServletRequest request, Map<String,Object> additionalParameters);

    @Override
    public Authentication convert(HttpServletRequest request) {
        // Another grant is left to the server's own converters.
        if (!supportGrantType(request.getParameter(OAuth2ParameterNames.GRANT_TYPE))) {
            return null;
        }
        // The server's client authentication has put the client here.
        Authentication clientPrincipal = SecurityContextHolder.getContext().getAuthentication();
        Set<String> requestedScopes = new HashSet<>();
        String scope = request.getParameter(OAuth2ParameterNames.SCOPE);
        // Scopes are split on spaces, so "read write" gives {read, write}. A repeated scope counts
        // once, and no scope leaves the set empty.
        if (StringUtils.hasText(scope)) {
            requestedScopes.addAll(Arrays.asList(StringUtils.delimitedListToStringArray(scope, " ")));
        }
        Map<String, Object> additionalParameters = new HashMap<>();
        checkedParams(request, additionalParameters);
        return bindToken(clientPrincipal, requestedScopes, additionalParameters);
    }
}
