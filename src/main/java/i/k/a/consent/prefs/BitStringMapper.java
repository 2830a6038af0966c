/*
 * Renders a set of ids as a string of 0 and 1 characters, one character per id from 1 up to the
 * largest id present.
 */
package i.k.a.consent.prefs;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Set;

public final class BitStringMapper extends Lambda implements Function1 {
   public final Set vendorIds;

   public BitStringMapper(Set vendorIds) {
      super(1);
      this.vendorIds = vendorIds;
   }

   @Override
   public Object invoke(Object o) {
      // The id maps to 1 if it is in the set, else to 0.
      int intValue = ((Number) o).intValue();
      return this.vendorIds.contains(Integer.valueOf(intValue)) ? "1" : "0";
   }

   /** Ids 1..max of the set as a '0'/'1' string: character i stands for id i + 1. */
   public static String toBitString(Set<Integer> ids) {
      BitStringMapper mapper = new BitStringMapper(ids);
      // Starting at 0 makes an empty set give an empty string, and ids below 1 are never emitted;
      // e.g. {2, 4} gives 0101, with nothing written past the largest id.
      int max = 0;
      for (int id : ids) {
         max = Math.max(max, id);
      }
      StringBuilder bits = new StringBuilder(max);
      for (int id = 1; id <= max; id++) {
         bits.append(mapper.invoke(id));
      }
      return bits.toString();
   }
}
