/*
 * Represents a sign-in method as a wrapped int, with four shared instances: email, Facebook,
 * Twitter and Line.
 */
package jp.co.velbemex.android.eclear.api.user;

public class AuthType {
    final public static int ValueEmail = 1;
    final public static int ValueFacebook = 2;
    final public static int ValueTwitter = 3;
    final public static int ValueLine = 4;
    public static final AuthType email = new AuthType(ValueEmail);
    public static final AuthType facebook = new AuthType(ValueFacebook);
    public static final AuthType twitter = new AuthType(ValueTwitter);
    public static final AuthType line = new AuthType(ValueLine);

    private int mValue = ValueEmail;

    public AuthType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Matches by value, not identity, so a new AuthType(2) passes is(facebook).
     */
    public boolean is(AuthType auth) {
        return mValue == auth.getValue();
    }
}
