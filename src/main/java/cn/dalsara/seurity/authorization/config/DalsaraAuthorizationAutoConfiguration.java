/*
 * Builds the authorization server's token endpoint filter chain around the password grant, and is
 * ordered ahead of Boot's authorization server auto-configuration. It registers the success and
 * failure handlers. It also registers a default exception handler and an in-memory authorization
 * service, each of which a host bean of the same type displaces. The filter chain method takes
 * those beans with an injected JWKSource, builds the password provider from them and the shared
 * authentication manager, then sets the converter, provider and both handlers on the token
 * endpoint.
 */
package cn.dalsara.seurity.authorization.config;

import cn.dalsara.seurity.authorization.converter.DalsaraPasswordAuthenticationConverter;
import cn.dalsara.seurity.authorization.exception.DalsaraAuthenticationExceptionHandler;
import cn.dalsara.seurity.authorization.exception.DefaultWic4hOauth2AuthenticationExceptionHandler;
import cn.dalsara.seurity.authorization.handler.DalsaraAuthenticationFailureHandler;
import cn.dalsara.seurity.authorization.handler.DalsaraAuthenticationSuccessHandler;
import cn.dalsara.seurity.authorization.provider.DalsaraPasswordAuthenticationProvider;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.security.oauth2.server.servlet.OAuth2AuthorizationServerAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.security.oauth2.server.authorization.InMemoryOAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configuration.OAuth2AuthorizationServerConfiguration;
import org.springframework.security.oauth2.server.authorization.config.annotation.web.configurers.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.oauth2.server.authorization.token.DelegatingOAuth2TokenGenerator;
import org.springframework.security.oauth2.server.authorization.token.JwtGenerator;
import org.springframework.security.oauth2.server.authorization.token.OAuth2RefreshTokenGenerator;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Joins the password grant's converter, provider and handlers to the authorization server's token
 * endpoint, in place of Boot's default authorization server filter chain.
 */
@AutoConfiguration(before = OAuth2AuthorizationServerAutoConfiguration.class)
public class DalsaraAuthorizationAutoConfiguration {

    @Bean
    public DalsaraAuthenticationSuccessHandler dalsaraAuthenticationSuccessHandler() {
        return new DalsaraAuthenticationSuccessHandler();
    }

    /**
     * The bean is named wic4jAuthenticationFailureHandler, but the filter chain takes it by type,
     * so the name counts only for lookups by name.
     */
    @Bean("wic4jAuthenticationFailureHandler")
    public DalsaraAuthenticationFailureHandler wic4jAuthenticationFailureHandler() {
        return new DalsaraAuthenticationFailureHandler();
    }

    /**
     * A host bean of type DalsaraAuthenticationExceptionHandler displaces this default;
     * CallerHooksTest relies on that to turn every failure into one code.
     */
    @Bean
    @ConditionalOnMissingBean
    public DalsaraAuthenticationExceptionHandler dalsaraAuthenticationExceptionHandler() {
        return new DefaultWic4hOauth2AuthenticationExceptionHandler();
    }

    /**
     * Where the provider saves the authorization and the server's refresh_token grant finds it.
     */
    @Bean
    @ConditionalOnMissingBean
    public OAuth2AuthorizationService authorizationService() {
        // Authorizations are kept in this process's memory only, so an issued refresh token can be
        // redeemed only by the same running instance and is gone after a restart.
        return new InMemoryOAuth2AuthorizationService();
    }

    /**
     * Highest precedence puts this chain ahead of every other SecurityFilterChain bean when
     * requests are matched to chains.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public SecurityFilterChain authorizationServerSecurityFilterChain(HttpSecurity http,
                                                                      AuthenticationConfiguration authenticationConfiguration,
                                                                      OAuth2AuthorizationService authorizationService,
                                                                      JWKSource<SecurityContext> jwkSource,
                                                                      DalsaraAuthenticationExceptionHandler dalsaraAuthenticationExceptionHandler,
                                                                      DalsaraAuthenticationSuccessHandler successHandler,
                                                                      DalsaraAuthenticationFailureHandler failureHandler) throws Exception {
        // Must come first: it applies the OAuth2AuthorizationServerConfigurer that getConfigurer
        // fetches below, and without it getConfigurer returns null and the token endpoint setup
        // throws.
        OAuth2AuthorizationServerConfiguration.applyDefaultSecurity(http);
        // The delegating generator asks the JWT generator and then the refresh token generator,
        // and uses the first token that is not null; the JWT generator signs with a key from
        // jwkSource.
        DalsaraPasswordAuthenticationProvider passwordAuthenticationProvider = new DalsaraPasswordAuthenticationProvider(
                authenticationConfiguration.getAuthenticationManager(), authorizationService,
                new DelegatingOAuth2TokenGenerator(new JwtGenerator(new NimbusJwtEncoder(jwkSource)), new OAuth2RefreshTokenGenerator()),
                dalsaraAuthenticationExceptionHandler);
        // The converter returns null for other grants, so the server's own converters still handle
        // client_credentials and refresh_token. The two handlers, however, write the response for
        // every grant at this endpoint, which is why PasswordGrantTest reads the same code and
        // data body for those grants.
        http.getConfigurer(OAuth2AuthorizationServerConfigurer.class)
                .tokenEndpoint(tokenEndpoint -> tokenEndpoint
                        .accessTokenRequestConverter(new DalsaraPasswordAuthenticationConverter())
                        .authenticationProvider(passwordAuthenticationProvider)
                        .accessTokenResponseHandler(successHandler)
                        .errorResponseHandler(failureHandler));
        return http.build();
    }
}
