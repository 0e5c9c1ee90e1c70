/*
 * Empty final class that declares no fields or methods.
 */
package com.belrito.android.util;

public final class Placeholder {
}
