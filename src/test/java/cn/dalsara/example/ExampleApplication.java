package cn.dalsara.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The host's part: an authorization server whose token endpoint the library joins; the client is
 * registered in application.properties, the user in {@link ExampleUserDetailsService}.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
