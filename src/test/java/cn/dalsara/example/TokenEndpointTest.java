/*
 * Base for the example's HTTP tests: it starts the whole application on a random port and provides
 * helpers. These post to the token endpoint as a client and parse the JSON body, and a further
 * helper checks a failure's code and message.
 */
package cn.dalsara.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.dalsara.common.result.Result;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Calls the example server's token endpoint over HTTP with the example's clients.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class TokenEndpointTest {

    static final String TOKEN_URI = "/oauth2/token";

    @Autowired
    TestRestTemplate restTemplate;

    JSONObject post(String clientId, String uri, Object request) {
        // Each client authenticates with HTTP Basic, using its id plus -secret as the password, so
        // example sends example-secret. TestRestTemplate does not throw on error statuses, so
        // failure bodies are parsed and reach assertFail too.
        return JSON.parseObject(restTemplate.withBasicAuth(clientId, clientId + "-secret").postForObject(uri, request, String.class));
    }

    /**
     * A form request; the fields come as name, value pairs.
     */
    JSONObject form(String clientId, String... fields) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // Fields are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException;
        // the MultiValueMap body is sent as a form.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return post(clientId, TOKEN_URI, form);
    }

    JSONObject passwordGrant(String clientId, String username, String password, String scope) {
        return form(clientId, "grant_type", "password", "username", username, "password", password, "scope", scope);
    }

    static void assertFail(Result expected, JSONObject body) {
        assertEquals(expected.code(), body.getIntValue("code"), body::toString);
        assertEquals(expected.message(), body.getString("message"));
    }
}
