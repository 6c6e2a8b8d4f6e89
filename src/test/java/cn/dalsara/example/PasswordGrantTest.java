/*
 * Drives the password grant over HTTP and checks the issued tokens and the result codes of
 * rejections. Success bodies are checked by decoding the access token with the application's
 * JwtDecoder. The user store is a spy, so the test can confirm that the grant loaded its user
 * there.
 */
package cn.dalsara.example;

import static cn.wi4j.security.core.code.SecurityCode.AUTHENTICATION_FAIL;
import static cn.wi4j.security.core.code.SecurityCode.CLIENT_INVALID;
import static cn.wi4j.security.core.code.SecurityCode.USERNAME_OR_PASSWORD_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.verify;

import cn.dalsara.common.result.ResponseResult;

import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

class PasswordGrantTest extends TokenEndpointTest {

    @Autowired
    JwtDecoder jwtDecoder;

    /**
     * A spy runs the real user store and records its calls for the verify below.
     */
    @MockitoSpyBean
    ExampleUserDetailsService userStore;

    /**
     * The success body's data: a JWT for alice with the scope read, and a refresh token.
     */
    private JSONObject assertTokens(JSONObject body) {
        assertEquals(ResponseResult.OK_CODE, body.getIntValue("code"), body::toString);
        JSONObject data = body.getJSONObject("data");
        Jwt accessToken = jwtDecoder.decode(data.getString("accessToken"));
        assertEquals("alice", accessToken.getSubject());
        // Only read is expected even when read write is requested below, while a request for write
        // alone is rejected in rejectionsAnswerWithResultCodes.
        assertEquals(List.of("read"), accessToken.getClaimAsStringList("scope"));
        assertNotNull(data.getString("refreshToken"));
        return data;
    }

    @Test
    void formPasswordGrantAnswersWithTokens() {
        assertTokens(passwordGrant("example", "alice", "secret123", "read"));
        assertTokens(passwordGrant("example", "alice", "secret123", "read write"));
        // A grant that issues no refresh token is answered with the access token only.
        JSONObject clientCredentials = form("other", "grant_type", "client_credentials", "scope", "read");
        assertEquals(ResponseResult.OK_CODE, clientCredentials.getIntValue("code"), clientCredentials::toString);
        assertNull(clientCredentials.getJSONObject("data").getString("refreshToken"));
    }

    @Test
    void jsonPasswordGrantAnswersWithTokens() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String body = "{\"username\": \"alice\", \"password\": \"secret123\"}";
        // grant_type and scope go in the query string, username and password in a JSON body; the
        // second call expects a charset parameter on the content type to be accepted too.
        assertTokens(post("example", TOKEN_URI + "?grant_type=password&scope=read", new HttpEntity<>(body, headers)));
        headers.setContentType(MediaType.parseMediaType("application/json;charset=UTF-8"));
        assertTokens(post("example", TOKEN_URI + "?grant_type=password&scope=read", new HttpEntity<>(body, headers)));
    }

    @Test
    void refreshTokenOfPasswordGrantIsRedeemed() {
        JSONObject issued = assertTokens(passwordGrant("example", "alice", "secret123", "read"));
        // The refresh_token grant runs through the server's own converter, and its answer is
        // expected to carry a fresh JWT for alice with the same scope read.
        JSONObject refreshed = assertTokens(form("example", "grant_type", "refresh_token", "refresh_token", issued.getString("refreshToken")));
        assertNotEquals(issued.getString("accessToken"), refreshed.getString("accessToken"));
    }

    @Test
    void rejectionsAnswerWithResultCodes() {
        // A blank username and a five-character password fail the parameter check, a wrong
        // password fails authentication, client other is refused, and write alone, unlike read,
        // fails authentication.
        assertFail(USERNAME_OR_PASSWORD_ERROR, passwordGrant("example", " ", "secret123", "read"));
        assertFail(USERNAME_OR_PASSWORD_ERROR, passwordGrant("example", "alice", "short", "read"));
        assertFail(AUTHENTICATION_FAIL, passwordGrant("example", "alice", "wrong-password", "read"));
        assertFail(CLIENT_INVALID, passwordGrant("other", "alice", "secret123", "read"));
        assertFail(AUTHENTICATION_FAIL, passwordGrant("example", "alice", "secret123", "write"));
    }

    @Test
    void passwordGrantUsersComeFromTheCallersStore() {
        assertTokens(passwordGrant("example", "alice", "secret123", "read"));
        // verify defaults to exactly one call, so a second load of alice for one grant fails the
        // test.
        verify(userStore).loadUserByUsername("alice");
    }
}
