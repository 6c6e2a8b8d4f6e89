/*
 * Turns a servlet request's parameter map into a MultiValueMap, one entry per value.
 */
package cn.dalsara.seurity.authorization.utils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public final class OAuth2EndpointUtils {

    private OAuth2EndpointUtils() {
    }

    /**
     * The request's query and form parameters.
     */
    public static MultiValueMap<String, String> getParameters(HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>(parameterMap.size());
        // Each value of a repeated name is added in order, so scope=read&scope=write gives two
        // values under scope.
        parameterMap.forEach((key, values) -> {
            for (String value : values) {
                parameters.add(key, value);
            }
        });
        return parameters;
    }
}
