/*
 * Declares an empty utility class with no fields or methods yet.
 */
package com.galleza.intra.utils;

public class LocationHelper {
}
