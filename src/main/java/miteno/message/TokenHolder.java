/*
 * Immutable wrapper that holds a single token string.
 */
package miteno.message;

public class TokenHolder {
    private final String token;

    public TokenHolder(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
