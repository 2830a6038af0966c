package i.k.a.consent.prefs;

import f.x.b.l_2;
import f.x.c.k;

import java.util.Set;

/**
 * Maps a vendor id to "1" when it is in vendorIds, else "0". The argument must be a Number.
 */
public final class BitStringMapper extends k implements l_2 {
   public final Set vendorIds;

   public BitStringMapper(Set vendorIds) {
      super(1);
      this.vendorIds = vendorIds;
   }

   @Override
   public Object invoke(Object o) {
      int intValue = ((Number) o).intValue();
      return this.vendorIds.contains(Integer.valueOf(intValue)) ? "1" : "0";
   }
}
