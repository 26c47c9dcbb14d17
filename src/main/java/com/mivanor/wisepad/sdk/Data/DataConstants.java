/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivanor.wisepad.sdk.Data;

public final class DataConstants {
}
