package cn.dalsara.seurity.authorization.service;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * @desc 授权：用户信息获取
 */
public interface DalsaraOauth2UserDetailsService extends UserDetailsService {
    /**
     * 支持授权类型
     * @param  grantType  授权类型
     * @return boolean
     */
    boolean support(String grantType);

    /**
     * 密码校验
     * @param  password
     * @return boolean
     */
    boolean checkedPassword(String password);

}
