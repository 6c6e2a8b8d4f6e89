/*
 * Shared authentication flow for custom grants that issue OAuth2 tokens after a user login.
 * authenticate checks that the calling client is authenticated, supports the grant and has
 * registered at least one requested scope. It then asks the subclass for a
 * UsernamePasswordAuthenticationToken built from the request's additional parameters and passes it
 * to the AuthenticationManager. For the authenticated user it generates an access token, plus a
 * refresh token when the client may have one, records both in an OAuth2Authorization saved through
 * the OAuth2AuthorizationService, and returns them as an OAuth2AccessTokenAuthenticationToken.
 * Subclasses supply the grant-type check and the user token.
 */
package cn.dalsara.seurity.authorization.provider;

import cn.wi4j.security.core.code.SecurityCode;
import cn.dalsara.seurity.authorization.enums.GrantTypeEnum;
import cn.dalsara.seurity.authorization.exception.DalsaraAuthenticationExceptionHandler;
import cn.dalsara.seurity.authorization.exception.DalsaraOauth2AuthenticationException;
import cn.dalsara.seurity.authorization.token.DalsaraAbstractAuthenticationToken;

import java.security.Principal;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClaimAccessor;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AccessTokenAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2ClientAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.context.AuthorizationServerContextHolder;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenGenerator;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;

public abstract class AbstractAuthenticationProvider<T extends DalsaraAbstractAuthenticationToken> implements AuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(AbstractAuthenticationProvider.class);

    /**
     * Verifies the user credentials built by buildToken; its failures are converted by the
     * exception handler.
     */
    private final AuthenticationManager authenticationManager;

    /**
     * Receives the finished OAuth2Authorization for every successful authentication.
     */
    private final OAuth2AuthorizationService authorizationService;

    /**
     * Called once for the access token and, when a refresh token is issued, once more with the
     * same context builder.
     */
    private final OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator;

    /**
     * Maps unexpected exceptions from the user login and token issuing into a Result for a custom
     * exception.
     */
    private final DalsaraAuthenticationExceptionHandler dalsaraAuthenticationExceptionHandler;

    protected AbstractAuthenticationProvider(AuthenticationManager authenticationManager,
                                             OAuth2AuthorizationService authorizationService,
                                             OAuth2TokenGenerator<? extends OAuth2Token> tokenGenerator,
                                             DalsaraAuthenticationExceptionHandler dalsaraAuthenticationExceptionHandler) {
        Assert.notNull(authenticationManager, "authenticationManager not null");
        Assert.notNull(tokenGenerator, "tokenGenerator not null");
        Assert.notNull(dalsaraAuthenticationExceptionHandler, "dalsaraAuthenticationExceptionHandler not null");
        this.authenticationManager = authenticationManager;
        this.authorizationService = authorizationService;
        this.tokenGenerator = tokenGenerator;
        this.dalsaraAuthenticationExceptionHandler = dalsaraAuthenticationExceptionHandler;
    }


    /**
     * Checked against the client's registered grant types; because it is package-private, only
     * subclasses in this package can implement it.
     */
    abstract boolean supports(Set<AuthorizationGrantType> grantTypes);

    /**
     * Receives the request's additional parameters; the returned token is passed unchanged to the
     * AuthenticationManager.
     */
    public abstract  UsernamePasswordAuthenticationToken  buildToken(Map<String,Object> reqParameters);

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on the subclass's supports(Class) having admitted only its own token
        // type.
        T authenticationToken = (T) authentication;
        //1. 校验客户端
        OAuth2ClientAuthenticationToken clientPrincipal = getAuthenticatedClientElseThrowInvalidClient(authentication);
        RegisteredClient registeredClient = clientPrincipal.getRegisteredClient();
        assert registeredClient != null;
        // A client with no registered grant types, or without the one this subclass needs, fails
        // as an invalid client.
        if (ObjectUtils.isEmpty(registeredClient.getAuthorizationGrantTypes()) ||
                !supports(registeredClient.getAuthorizationGrantTypes())) {
            log.error("认证失败,客户端信息");
            throw new DalsaraOauth2AuthenticationException(SecurityCode.CLIENT_INVALID);
        }
        // Passes if any requested scope is registered: requested {read, admin} against registered
        // {read, write} passes, and the authorized set below becomes {read}. It throws outside the
        // try block, so its exception does not go through the exception handler.
        checkedScopes(registeredClient,authenticationToken.getScopes());
        // The token is authorized for the requested scopes that the client has registered.
        Set<String> authorizedScopes = new HashSet<>(authenticationToken.getScopes());
        authorizedScopes.retainAll(registeredClient.getScopes());

        // These are handed to buildToken; for the password grant they carry the username and
        // password keys that buildToken reads.
        Map<String, Object> reqParameters = authenticationToken.getAdditionalParameters();

        // The custom exceptions thrown in this block, such as the token-generation ones, keep their
        // codes; every other exception is converted by the exception handler into a custom one.
        try {
            //2. 使用 userDetailsService 认证
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken =
                    buildToken(reqParameters);
            // Bad credentials or an unknown user throw here and reach the generic catch below,
            // which maps them through the exception handler with a null request.
            Authentication usernamePasswordAuthentication = authenticationManager.authenticate(usernamePasswordAuthenticationToken);

            //3. 使用 tokenGenerator 认证
            JwtEncodingContext.Builder tokenContextBuilder = JwtEncodingContext
                    // 待签名jwt的 header 和 payload
                    .with(JwsHeader.with(SignatureAlgorithm.RS256).header("type", "JWT"),
                            JwtClaimsSet.builder().subject("dalsara"))
                    // 客户端注册信息
                    .registeredClient(registeredClient)
                    // 客户信息
                    .principal(usernamePasswordAuthentication)
                    .authorizedScopes(authorizedScopes)
                    // 授权服务器相关信息
                    .authorizationServerContext(AuthorizationServerContextHolder.getContext());

            // 授权服务对象
            OAuth2Authorization.Builder authorizationBuilder = OAuth2Authorization.withRegisteredClient(registeredClient)
                    // 客户信息主体
                    .principalName(usernamePasswordAuthentication.getName())
                    .authorizedScopes(authorizedScopes);


            // The same builder is reused for the refresh token with only the token type changed,
            // so both tokens share the client, the principal, the authorized scopes and the fixed
            // subject set above.
            OAuth2TokenContext tokenContext = tokenContextBuilder.tokenType(OAuth2TokenType.ACCESS_TOKEN).build();

            // A null result means the generator produced no access token; the custom exception is
            // rethrown with its code by the first catch below.
            OAuth2Token generatedAccessToken = this.tokenGenerator.generate(tokenContext);
            if (generatedAccessToken == null) {
                throw new DalsaraOauth2AuthenticationException(SecurityCode.GENERATOR_ACCESS_TOKEN_ERROR);
            }

            // The scopes are the authorized scopes set on the token context.
            OAuth2AccessToken accessToken = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER,
                    generatedAccessToken.getTokenValue(), generatedAccessToken.getIssuedAt(),
                    generatedAccessToken.getExpiresAt(), tokenContext.getAuthorizedScopes());
            // A generated token that exposes claims has them stored as access-token metadata, with
            // the authenticated user as a Principal attribute; any other token is stored as a
            // plain access token.
            if (generatedAccessToken instanceof ClaimAccessor) {
                // The authorization id is the access token value itself.
                authorizationBuilder.id(accessToken.getTokenValue())
                        .token(accessToken,
                                (metadata) -> metadata.put(
                                        OAuth2Authorization.Token.CLAIMS_METADATA_NAME,
                                        ((ClaimAccessor)generatedAccessToken).getClaims()))
                        .attribute(Principal.class.getName(), usernamePasswordAuthentication);
            } else {
                authorizationBuilder.id(accessToken.getTokenValue())
                        .accessToken(accessToken);
            }
            // ----- Refresh token -----
            OAuth2RefreshToken refreshToken = null;
            // Both conditions must hold: the client must list the refresh_token grant and must not
            // authenticate with method none.
            if (registeredClient.getAuthorizationGrantTypes().contains(AuthorizationGrantType.REFRESH_TOKEN) &&
                    // Do not issue refresh token to public client
                    !clientPrincipal.getClientAuthenticationMethod().equals(ClientAuthenticationMethod.NONE)) {
                tokenContext = tokenContextBuilder.tokenType(OAuth2TokenType.REFRESH_TOKEN).build();
                Instant issuedAt = Instant.now();
                // The expiry is measured from this moment using the client's refresh token TTL.
                Instant expiresAt = issuedAt.plus(tokenContext.getRegisteredClient().getTokenSettings().getRefreshTokenTimeToLive());
                OAuth2Token generatedRefreshToken = this.tokenGenerator.generate(tokenContext);
                // Same null check as for the access token, with its own error code.
                if (generatedRefreshToken == null) {
                    throw new DalsaraOauth2AuthenticationException(SecurityCode.GENERATOR_REFRESH_TOKEN_ERROR);
                }
                // Only the generated value is kept; its own issue and expiry times are replaced by
                // the issuedAt and expiresAt computed above.
                refreshToken = new OAuth2RefreshToken(generatedRefreshToken.getTokenValue(), issuedAt, expiresAt);
                authorizationBuilder.refreshToken(refreshToken);
            }

            // The grant type is recorded as the password grant.
            authorizationBuilder.authorizationGrantType( new AuthorizationGrantType(GrantTypeEnum.PASSWORD.getCode()));
            OAuth2Authorization authorization = authorizationBuilder.build();
            // Saved before the result is built, so a failure while saving goes through the
            // exception handler and no token is returned.
            authorizationService.save(authorization);

            // The claims passed here are the ones stored as metadata in the ClaimAccessor branch
            // above.
            return new OAuth2AccessTokenAuthenticationToken(registeredClient, clientPrincipal, accessToken, refreshToken, Objects.requireNonNull(authorization.getAccessToken().getClaims()));
        } catch (DalsaraOauth2AuthenticationException exception) {
            // Rethrown as is, so codes such as the token-generation errors reach the failure
            // handler unchanged.
            throw exception;
        } catch (Exception exception) {
            // No request is available here, so the handler receives null.
            throw new DalsaraOauth2AuthenticationException(dalsaraAuthenticationExceptionHandler.handler(null, exception));
        }
    }



    /**
     * Returns at the first requested scope found among the client's scopes; a null or empty
     * request, or one with no registered scope, throws INVALID_SCOPE.
     */
    private void checkedScopes(RegisteredClient registeredClient, Set<String> scopes) {
        if (!ObjectUtils.isEmpty(scopes)) {
            for (String scope : scopes) {
                if (registeredClient.getScopes().contains(scope)) {
                    return;
                }
            }
        }
        throw new OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_SCOPE);
    }

    // 获取认证客户端
    private OAuth2ClientAuthenticationToken getAuthenticatedClientElseThrowInvalidClient(Authentication authentication) {
        OAuth2ClientAuthenticationToken clientPrincipal = null;
        // The client token is expected as this authentication's principal; any other principal
        // type leaves clientPrincipal null.
        if (OAuth2ClientAuthenticationToken.class.isAssignableFrom(authentication.getPrincipal().getClass())) {
            clientPrincipal = (OAuth2ClientAuthenticationToken) authentication.getPrincipal();
        }
        // A client token that is present but not authenticated fails the same way as a missing
        // one.
        if (clientPrincipal != null && clientPrincipal.isAuthenticated()) {
            return clientPrincipal;
        }
        log.error("获取客户端信息为空,认证失败");
        throw new DalsaraOauth2AuthenticationException(SecurityCode.CLIENT_INVALID);
    }


}
