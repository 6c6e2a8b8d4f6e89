/*
 * Maps OAuth2 grant_type strings to enum constants, each holding its wire code and a Chinese
 * label, and looks a constant up by exact code match.
 */
package cn.dalsara.seurity.authorization.enums;

public enum GrantTypeEnum{
    PASSWORD("password", "密码模式"),
    SMS("sms", "短信模式"),
    AUTHORIZATION_CODE("authorization_code", "授权码模式"),
    REFRESH_TOKEN("refresh_token", "刷新token"),
    CLIENT_CREDENTIALS("client_credentials", "客户端模式"),
    JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer", "JWT");

    private final String code;
    private final String desc;

    /**
     * Scans every constant with a case-sensitive equals, returning null for an unknown or null
     * code, so callers must null-check the result.
     */
    public static GrantTypeEnum getGrantTypeEnumByCode(String code) {
        for (GrantTypeEnum value : GrantTypeEnum.values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    GrantTypeEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

}
