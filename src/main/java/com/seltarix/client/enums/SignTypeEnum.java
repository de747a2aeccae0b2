package com.seltarix.client.enums;

/**
 * Signature format of a sign request. Each constant carries a fixed int code; fromValue maps any
 * unknown code to None.
 */
public enum SignTypeEnum {
    /**
     * A type is identified by its number, not its position. fromValue matches on value, so
     * reordering the constants is harmless but renumbering changes their meaning.
     */
    None(0),

    Pades(1),

    Xades(2),

    Cades(3),

    Hash(4);


    private final int value;

    SignTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SignTypeEnum fromValue(int value) {
        for (SignTypeEnum type : SignTypeEnum.values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Any unknown code maps here, so fromValue(7) gives the same result as fromValue(0).
        return None;
    }
}
