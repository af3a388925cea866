/*
 * Shared log tag strings; ReflectionHelper logs under AS_REFLECTION.
 */
package com.allaza.quabefen.utils;

public interface DebugTags {
    String AS_NETWORK = "AS_Network";
    String AS_REFLECTION = "AS_Reflection";
    String AS_DATA = "AS_Data";
    String AS_UI = "AS_UI";

}
