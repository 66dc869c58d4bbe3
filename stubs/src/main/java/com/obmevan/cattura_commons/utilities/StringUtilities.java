/*
 * Stand-in for the maker's string helpers.
 */
package com.obmevan.cattura_commons.utilities;

import java.security.SecureRandom;

public final class StringUtilities {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtilities() {
    }

    public static String createRandomString(int pLength) {
        StringBuilder returnValue = new StringBuilder(pLength);
        for (int i = 0; i < pLength; i++) {
            returnValue.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return returnValue.toString();
    }
}
