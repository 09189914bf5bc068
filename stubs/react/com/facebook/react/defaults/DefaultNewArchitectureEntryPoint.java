/* Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new-architecture flag, off because nothing here loads it. */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {

    public static boolean fabricEnabled;

    private DefaultNewArchitectureEntryPoint() {}
}
