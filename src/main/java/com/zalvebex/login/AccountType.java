package com.zalvebex.login;

/**
 * The kinds of account a player can log in with, numbered as the server numbers them.
 */
public enum AccountType {
    /**
     * The numbers are the server's; renumbering one changes how received types decode.
     */
    NONE(0),
    GAMECENTER(1),
    FACEBOOK(2),
    TWITTER(3),
    OPENFEINT(4),
    USER(5),
    EMAIL(6),
    DEVICE_ID(7),
    GOOGLE_PLAY(8);

    public final int value;

    AccountType(int value) {
        this.value = value;
    }

    /**
     * An unknown number maps to NONE.
     */
    public static AccountType fromValue(int value) {
        for (AccountType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // A number the server adds later decodes as NONE instead of failing.
        return NONE;
    }
}
