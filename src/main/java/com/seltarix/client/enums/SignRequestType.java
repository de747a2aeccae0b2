/*
 * Lists request kinds with fixed integer codes; fromValue maps a code back to its constant by
 * linear search and returns None for any unmatched code.
 */
package com.seltarix.client.enums;

public enum SignRequestType {
     Data(0),        // 0

    File(1),        // 1

    None(99);


    private final int value;

    SignRequestType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static SignRequestType fromValue(int value) {
        for (SignRequestType type : SignRequestType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return None;
    }
}
