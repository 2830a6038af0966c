/*
 * Holds a parsed consent string as the core bit vector plus the list of extra segments, and reads
 * vendor id sets out of them. getVendorRange measures the variable-length vendor consent data that
 * follows the fixed core fields. findSegment picks a segment by its 3-bit type code.
 * Companion.parseRangeSet decodes a max-id header plus either a bitfield or a list of id ranges
 * into a set of ids. Callers combine them: the vendor range tells both where the vendor consent
 * ids lie and where the next section starts.
 */
package i.k.a.consent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntRange;

import i.k.a.bits.BitVector;
import i.k.a.consent.fields.BitField;
import i.k.a.consent.fields.TcfFields;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class TcfConsent implements ConsentSource {
   public static final TcfConsent.Companion companion = new TcfConsent.Companion((DefaultConstructorMarker) null);
   public final BitVector coreBits;
   public final List<BitVector> segments;

   public TcfConsent(BitVector corebits, List<BitVector> remaining) {
      this.coreBits = corebits;
      this.segments = remaining;
   }

   // Section of the vendor consents that follows the range-encoding flag.
   public final BitField getVendorRange() {
      BitVector r = this.coreBits;
      int vendorRangeLength;
      // With the encoding flag set, the length must be counted entry by entry, since entries
      // differ in size; it covers the 12-bit entry count plus all entries, e.g. one single id and
      // one range give 12 + 17 + 33 = 62 bits.
      if (r.isSet(TcfFields.VENDOR_ENCODING.offset)) {
         int start = TcfFields.VENDOR_ENCODING.offset + 1;
         int numEntries = r.readInt12(start);
         int i = start + 12;

         for (int pos = 0; pos < numEntries; pos++) {
            // an entry is a range flag and a start id, plus an end id when it is a range
            int entryLength;
            if (r.isSet(i)) {
               entryLength = 16;
            } else {
               entryLength = 0;
            }
            entryLength += 17;
            i += entryLength;
         }

         vendorRangeLength = i - start;
      } else {
         // Bitfield case: one bit per vendor id, so the length is the max vendor id, e.g. a max of
         // 5 gives 5 bits.
         vendorRangeLength = r.readInt16(TcfFields.VENDOR_CONSENTS.offset);
      }

      // The field starts at 230, right after the 1-bit flag at 229; its end is where the vendor
      // legitimate interest section begins.
      return new BitField(vendorRangeLength, TcfFields.VENDOR_ENCODING.offset + TcfFields.VENDOR_ENCODING.length);
   }

   public final BitVector findSegment(SegmentType type) {
      // DEFAULT names the core, so it is returned without scanning the segments.
      if (type == SegmentType.DEFAULT) {
         return this.coreBits;
      }

      Iterator<BitVector> r = this.segments.iterator();
      while (r.hasNext()) {
         BitVector t = r.next();
         // the first three bits of a segment hold its type
         int segStartOffset = t.bits(t.words[0], 0, 3);
         SegmentType found = null;
         SegmentType[] types = SegmentType.values();

         // Maps the code to the first constant with that value; a code with no constant (4 to 7)
         // becomes INVALID.
         for (int index = 0; index < types.length; index++) {
            SegmentType candidate = types[index];
            if (candidate.value == segStartOffset) {
               found = candidate;
               break;
            }
         }

         if (found == null) {
            found = SegmentType.INVALID;
         }

         // The first matching segment in string order wins; later segments of the same type are
         // never reached, and null means no segment matched.
         if (found == type) {
            return t;
         }
      }

      return null;
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
      }

      /**
       * field holds the 16-bit max vendor id, and the bit just past its end is the encoding flag;
       * range.offset is where the encoded ids start. Ids come back in the order they were decoded.
       */
      public static final Set<Integer> parseRangeSet(Companion companion, BitVector bits, BitField field, BitField range) {
         try {
            int maxVendorId = bits.readInt16(field.offset);
            boolean isRangeEncoding = bits.isSet(field.offset + field.length);
            int i = 0;
            LinkedHashSet<Integer> set;
            if (isRangeEncoding) {
               // Range form: a 12-bit entry count, then for each entry a range flag, a 16-bit
               // start id and, for a range only, a 16-bit end id.
               int pos = range.offset;
               int numEntries = bits.readInt12(pos);
               pos += 12;
               set = new LinkedHashSet<>();

               for (; i < numEntries; i++) {
                  boolean isRange = bits.isSet(pos);
                  pos++;
                  int startId = bits.readInt16(pos);
                  pos += 16;
                  if (isRange) {
                     int endId = bits.readInt16(pos);
                     pos += 16;
                     // Both checks raise InvalidRangeException, which the catch below rethrows
                     // unchanged.
                     if (startId > endId) {
                        throw new InvalidRangeException();
                     }

                     if (endId > maxVendorId) {
                        throw new InvalidRangeException();
                     }

                     // IntRange is inclusive, so start 3 and end 5 add 3, 4 and 5; ids repeated
                     // across entries collapse in the set.
                     kotlin.collections.CollectionsKt.addAll(set, new IntRange(startId, endId));
                  } else {
                     set.add(startId);
                  }
               }
            } else {
               set = new LinkedHashSet<>();

               // Bitfield form: bit i after range.offset stands for id i + 1, so a max id of 0
               // gives an empty set.
               for (; i < maxVendorId; i++) {
                  if (bits.isSet(range.offset + i)) {
                     set.add(i + 1);
                  }
               }
            }

            return set;
         } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
         }
      }

      // Rethrows a checked exception without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         // The cast to T is erased at runtime, so the original throwable is thrown as is; the
         // RuntimeException return type only lets callers write throw.
         throw (T) thrown;
      }
   }
}
