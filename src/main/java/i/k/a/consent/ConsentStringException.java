/*
 * Checked exception thrown when a consent string's core version is not 2.
 */
package i.k.a.consent;

public final class ConsentStringException extends Exception {
}
