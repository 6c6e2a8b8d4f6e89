// Stand-in for the maker's library cn.wi4j.security.core, which no registry serves.
package cn.wi4j.security.core.utils;

import com.alibaba.fastjson2.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

public final class ResponseUtils {

    private ResponseUtils() {
    }

    /**
     * Writes the object as a UTF-8 JSON body.
     */
    public static void responseUtf8(HttpServletResponse response, Object body) throws IOException {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(JSON.toJSONString(body));
        response.getWriter().flush();
    }
}
