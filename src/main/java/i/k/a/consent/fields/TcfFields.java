/*
 * Fixed bit positions, as BitField(length, offset), for reading the core segment;
 * PUBLISHER_LEGITIMATE_INTERESTS and NUM_CUSTOM_PURPOSES are read from the publisher segment
 * instead. Fields after the vendor consent data are absent here because their positions depend on
 * that data's length.
 */
package i.k.a.consent.fields;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TcfFields {
   public static final TcfFields.Companion Companion = new TcfFields.Companion((DefaultConstructorMarker) null);
   public static final BitField CMP_SDK_ID = new BitField(12, 78);
   public static final BitField CMP_SDK_VERSION = new BitField(12, 90);
   /**
    * Publisher segment: at 27 + 24 = 51, after the legitimate interest bits; this 6-bit count
    * sizes the custom purpose fields that follow it.
    */
   public static final BitField NUM_CUSTOM_PURPOSES = new BitField(6, 51);
   public static final BitField POLICY_VERSION = new BitField(6, 132);
   public static final BitField PUBLISHER_CC = new BitField(12, 201);
   /**
    * Publisher segment: after the 3-bit type and 24 purpose consent bits, so 3 + 24 = 27.
    */
   public static final BitField PUBLISHER_LEGITIMATE_INTERESTS = new BitField(24, 27);
   public static final BitField PURPOSE_CONSENTS = new BitField(24, 152);
   public static final BitField PURPOSE_LEGITIMATE_INTERESTS = new BitField(24, 176);
   public static final BitField PURPOSE_ONE_TREATMENT = new BitField(1, 200);
   public static final BitField SHORT_VERSION = new BitField(3, 0);
   public static final BitField SPECIAL_FEATURE_OPT_INS = new BitField(12, 140);
   public static final BitField USE_NON_STANDARD_STACKS = new BitField(1, 139);
   /**
    * Max vendor id; its end, 213 + 16 = 229, is VENDOR_ENCODING, and the vendor data starts at
    * 230.
    */
   public static final BitField VENDOR_CONSENTS = new BitField(16, 213);
   public static final BitField VENDOR_ENCODING = new BitField(1, 229);
   /**
    * Shares offset 0 with SHORT_VERSION; the parser requires this 6-bit value to be 2.
    */
   public static final BitField VERSION = new BitField(6, 0);

   public static final class Companion {
      public Companion(DefaultConstructorMarker marker) {
      }
   }
}
