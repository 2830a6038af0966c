package i.k.a.consent;

/**
 * A parsed consent string, as ConsentStringParser.parse returns it; ConsentPrefsWriter writes it.
 */
public interface ConsentSource {
}
