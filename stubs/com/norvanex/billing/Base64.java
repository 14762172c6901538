/*
 * Stand-in for the in-app billing client's Base64 helper: encoding only, as the app calls it.
 */
package com.norvanex.billing;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
