/*
 * Answers the library's questions for the password grant: which grant it serves, whether a
 * password has an acceptable form, and which user a name maps to.
 */
package cn.dalsara.example;

import cn.dalsara.common.utils.RegExUtils;
import cn.dalsara.seurity.authorization.enums.GrantTypeEnum;
import cn.dalsara.seurity.authorization.service.DalsaraOauth2UserDetailsService;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * The example's user store: one user, "alice" with the password "secret123".
 */
@Service
public class ExampleUserDetailsService implements DalsaraOauth2UserDetailsService {

    @Override
    public boolean support(String grantType) {
        return GrantTypeEnum.PASSWORD.getCode().equals(grantType);
    }

    @Override
    public boolean checkedPassword(String password) {
        // PasswordGrantTest expects a password failing this check, such as short, to be rejected
        // with USERNAME_OR_PASSWORD_ERROR.
        return RegExUtils.isPassword(password);
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        if (!"alice".equals(username)) {
            throw new UsernameNotFoundException(username);
        }
        // The {noop} prefix has Spring's delegating password encoder compare the stored password
        // as plain text.
        return User.withUsername("alice").password("{noop}secret123").roles("USER").build();
    }
}
