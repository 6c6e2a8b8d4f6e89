/*
 * A plain holder of the two token strings, with getters and setters, that a success response
 * carries as its data; subclasses may add fields.
 */
package cn.dalsara.seurity.authorization.token;

/**
 * The success body's data: the issued access and refresh tokens.
 */
public class DalsaraToken {

    private String accessToken;

    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
