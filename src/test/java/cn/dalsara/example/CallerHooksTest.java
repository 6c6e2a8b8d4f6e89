/*
 * Starts the example server with two extra host beans and checks how each shows in the token
 * endpoint's answers. One is a ResponseTokenExtend that builds the success data from the
 * additional parameters; the other is an exception handler that displaces the library's default.
 */
package cn.dalsara.example;

import static cn.wi4j.security.core.code.SecurityCode.INVALID_REQUEST_PARAMS_CHECKED_FAIL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.dalsara.seurity.authorization.exception.DalsaraAuthenticationExceptionHandler;
import cn.dalsara.seurity.authorization.token.DalsaraToken;
import cn.dalsara.seurity.authorization.token.ResponseTokenExtend;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

class CallerHooksTest extends TokenEndpointTest {

    public static class SubjectToken extends DalsaraToken {

        private String sub;

        public String getSub() {
            return sub;
        }

        public void setSub(String sub) {
            this.sub = sub;
        }
    }

    @TestConfiguration
    static class CallerHooks {

        @Bean
        ResponseTokenExtend<DalsaraToken> responseTokenExtend() {
            return additionalParameters -> {
                SubjectToken token = new SubjectToken();
                token.setSub((String) additionalParameters.get("sub"));
                token.setAccessToken("set by the hook");
                return token;
            };
        }

        @Bean
        DalsaraAuthenticationExceptionHandler callerExceptionHandler() {
            // Ignores both the request and the exception, so every failure gets this one code.
            return (request, exception) -> INVALID_REQUEST_PARAMS_CHECKED_FAIL;
        }
    }

    @Test
    void responseTokenExtendMakesTheSuccessData() {
        JSONObject data = passwordGrant("example", "alice", "secret123", "read").getJSONObject("data");
        assertEquals("alice", data.getString("sub"));
        // The test expects the issued access token to override the value the hook set, and a
        // refresh token to be filled although the hook leaves it unset.
        assertNotEquals("set by the hook", data.getString("accessToken"));
        assertNotNull(data.getString("refreshToken"));
    }

    @Test
    void callersExceptionHandlerReplacesTheDefault() {
        // A wrong password, which PasswordGrantTest expects as AUTHENTICATION_FAIL under the
        // default handler, now comes back with the caller's code.
        assertFail(INVALID_REQUEST_PARAMS_CHECKED_FAIL, passwordGrant("example", "alice", "wrong-password", "read"));
    }
}
