/*
 * Checked exception raised when a vendor range's start exceeds its end or its end exceeds the max
 * vendor id.
 */
package i.k.a.consent;

public final class InvalidRangeException extends Exception {
}
