/*
 * Turns a dot-separated consent string into a TcfConsent. The first segment is URL-safe Base64
 * decoded into the core bit vector, and its version is checked. Each further segment is decoded
 * the same way and kept in string order, so it can later be looked up by segment type.
 */
package i.k.a.consent;

import android.util.Base64;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import i.k.a.bits.BitVector;
import i.k.a.consent.fields.TcfFields;

import java.util.ArrayList;
import java.util.List;

public final class ConsentStringParser {
   public static final ConsentSource parse(String consentString) throws ConsentStringException {
      List split = StringsKt.split(consentString, new String[]{"."}, false, 0);
      byte[] decoded = Base64.decode((String) split.get(0), Base64.URL_SAFE);
      // toWords converts the decoded bytes into the int[] form that BitVector is built from.
      BitVector coreBits = new BitVector(BitVector.toWords(decoded));
      // only version 2 consent strings are accepted
      if (coreBits.readField(TcfFields.VERSION) != 2) {
         throw new ConsentStringException();
      }

      // These are the segments after the core, in string order; a string with no dot gives none,
      // so segments ends up empty.
      Iterable remaining = CollectionsKt.drop(split, 1);
      ArrayList<int[]> words = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(remaining, 10));
      for (String s : (Iterable<String>) remaining) {
         byte[] segment = Base64.decode(s, Base64.URL_SAFE);
         words.add(BitVector.toWords(segment));
      }

      ArrayList<BitVector> segments = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(words, 10));
      for (int[] segmentWords : words) {
         segments.add(new BitVector(segmentWords));
      }

      return new TcfConsent(coreBits, segments);
   }
}
