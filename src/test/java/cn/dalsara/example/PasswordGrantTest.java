package cn.dalsara.example;

import static cn.wi4j.security.core.code.SecurityCode.AUTHENTICATION_FAIL;
import static cn.wi4j.security.core.code.SecurityCode.CLIENT_INVALID;
import static cn.wi4j.security.core.code.SecurityCode.USERNAME_OR_PASSWORD_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.verify;

import cn.dalsara.common.result.ResponseResult;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

class PasswordGrantTest extends TokenEndpointTest {

    @Autowired
    JwtDecoder jwtDecoder;

    @MockitoSpyBean
    ExampleUserDetailsService userStore;

    /**
     * The success body's data: a JWT for alice and a refresh token.
     */
    private JSONObject assertTokens(JSONObject body) {
        assertEquals(ResponseResult.OK_CODE, body.getIntValue("code"), body::toString);
        JSONObject data = body.getJSONObject("data");
        assertEquals("alice", jwtDecoder.decode(data.getString("accessToken")).getSubject());
        assertNotNull(data.getString("refreshToken"));
        return data;
    }

    @Test
    void formPasswordGrantAnswersWithTokens() {
        assertTokens(passwordGrant("example", "alice", "secret123", "read"));
    }

    @Test
    void jsonPasswordGrantAnswersWithTokens() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String body = "{\"username\": \"alice\", \"password\": \"secret123\"}";
        assertTokens(post("example", TOKEN_URI + "?grant_type=password&scope=read", new HttpEntity<>(body, headers)));
    }

    @Test
    void refreshTokenOfPasswordGrantIsRedeemed() {
        JSONObject issued = assertTokens(passwordGrant("example", "alice", "secret123", "read"));
        JSONObject refreshed = assertTokens(form("example", "grant_type", "refresh_token", "refresh_token", issued.getString("refreshToken")));
        assertNotEquals(issued.getString("accessToken"), refreshed.getString("accessToken"));
    }

    @Test
    void rejectionsAnswerWithResultCodes() {
        assertFail(USERNAME_OR_PASSWORD_ERROR, passwordGrant("example", " ", "secret123", "read"));
        assertFail(USERNAME_OR_PASSWORD_ERROR, passwordGrant("example", "alice", "short", "read"));
        assertFail(AUTHENTICATION_FAIL, passwordGrant("example", "alice", "wrong-password", "read"));
        assertFail(CLIENT_INVALID, passwordGrant("other", "alice", "secret123", "read"));
        assertFail(AUTHENTICATION_FAIL, passwordGrant("example", "alice", "secret123", "write"));
    }

    @Test
    void passwordGrantUsersComeFromTheCallersStore() {
        assertTokens(passwordGrant("example", "alice", "secret123", "read"));
        verify(userStore).loadUserByUsername("alice");
    }
}
