/*
 * Segment type codes as stored in the first three bits of each non-core segment; INVALID (-1)
 * cannot equal any 3-bit value and serves as the fallback for unmatched codes.
 */
package i.k.a.consent;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum SegmentType {
   DEFAULT(0),
   DISCLOSED_VENDOR(1),
   ALLOWED_VENDOR(2),
   PUBLISHER_TC(3),
   INVALID(-1);

   public static final SegmentType.Companion Companion = new SegmentType.Companion((DefaultConstructorMarker) null);
   public final int value;

   SegmentType(int value) {
      this.value = value;
   }

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
      }
   }
}
