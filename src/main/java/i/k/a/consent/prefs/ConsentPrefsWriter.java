/*
 * Writes the fields of a parsed consent string into a SharedPreferences.Editor under IABTCF_ keys,
 * as a Function1 that takes the editor and returns Unit. It reads fixed core fields and decodes
 * the vendor consent and vendor legitimate interest sections through TcfConsent. It also reads the
 * purpose, special feature and publisher sets, turning each set into a 0/1 string with
 * BitStringMapper. It calls neither apply nor commit on the editor, so the caller must do that
 * afterwards.
 */
package i.k.a.consent.prefs;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import i.k.a.bits.BitVector;
import i.k.a.consent.ConsentSource;
import i.k.a.consent.SegmentType;
import i.k.a.consent.TcfConsent;
import i.k.a.consent.fields.BitField;
import i.k.a.consent.fields.TcfFields;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ConsentPrefsWriter extends Lambda implements Function1 {
   public final ConsentSource consentData;

   public ConsentPrefsWriter(ConsentSource consentData) {
      super(1);
      this.consentData = consentData;
   }

   @Override
   public Object invoke(Object o) {
      SharedPreferences.Editor editor = (SharedPreferences.Editor) o;
      SegmentType publisherTc = SegmentType.PUBLISHER_TC;
      // The cast fails with ClassCastException for any ConsentSource other than TcfConsent.
      TcfConsent consent = (TcfConsent) this.consentData;
      editor.putInt("IABTCF_CmpSdkID", consent.coreBits.readInt12(TcfFields.CMP_SDK_ID.offset));
      editor.putInt("IABTCF_CmpSdkVersion", consent.coreBits.readInt12(TcfFields.CMP_SDK_VERSION.offset));
      editor.putInt("IABTCF_PolicyVersion", consent.coreBits.readField(TcfFields.POLICY_VERSION));

      // two letters of six bits each, counted from 'A'
      BitVector countryBits = consent.coreBits;
      char[] cs = new char[2];
      // Each letter is its 6-bit value added to 65, so stored values 0 and 1 give AB.
      cs[0] = (char) (countryBits.readInt6(TcfFields.PUBLISHER_CC.offset) + 65);
      cs[1] = (char) (countryBits.readInt6(TcfFields.PUBLISHER_CC.offset + 6) + 65);
      editor.putString("IABTCF_PublisherCC", new String(cs));

      editor.putInt("IABTCF_PurposeOneTreatment", consent.coreBits.isSet(TcfFields.PURPOSE_ONE_TREATMENT.offset) ? 1 : 0);
      editor.putInt("IABTCF_UseNonStandardStacks", consent.coreBits.isSet(TcfFields.USE_NON_STANDARD_STACKS.offset) ? 1 : 0);

      TcfConsent.Companion companion = TcfConsent.companion;
      // The vendor range tells parseRangeSet where the consent ids start; a bad range raises
      // InvalidRangeException out of this method unchecked.
      editor.putString("IABTCF_VendorConsents", BitStringMapper.toBitString(TcfConsent.Companion.parseRangeSet(companion, consent.coreBits, TcfFields.VENDOR_CONSENTS, consent.getVendorRange())));

      // the legitimate interest section follows the vendor consent section
      BitField liMaxVendorId = consent.getVendorRange().next(16);
      BitVector liBits = consent.coreBits;
      // maxVendorId and rangeEncoding rebuild the header that liMaxVendorId names, so the section
      // can be measured the way getVendorRange measures vendor consents: the range form counts 12
      // bits plus 17 or 33 per entry, and the bitfield form takes the max id.
      BitField maxVendorId = consent.getVendorRange().next(16);
      BitField rangeEncoding = maxVendorId.next(1);
      BitVector bits = consent.coreBits;
      // The ids start after the 1-bit flag, so rangeOffset is liMaxVendorId.offset + 17.
      int rangeOffset = rangeEncoding.offset + rangeEncoding.length;
      int rangeEncodingOffset = rangeEncoding.offset;
      int maxVendorIdOffset = maxVendorId.offset;
      int rangeLength;
      if (bits.isSet(rangeEncodingOffset)) {
         int start = rangeEncodingOffset + 1;
         int numEntries = bits.readInt12(start);
         int pos = start + 12;
         for (int entry = 0; entry < numEntries; entry++) {
            int entryLength;
            if (bits.isSet(pos)) {
               entryLength = 16;
            } else {
               entryLength = 0;
            }
            entryLength += 17;
            pos += entryLength;
         }
         rangeLength = pos - start;
      } else {
         rangeLength = bits.readInt16(maxVendorIdOffset);
      }
      // parseRangeSet reads the max id at liMaxVendorId.offset and the flag just past it, which is
      // rangeEncoding.offset, so both views of the header agree.
      editor.putString("IABTCF_VendorLegitimateInterests", BitStringMapper.toBitString(TcfConsent.Companion.parseRangeSet(companion, liBits, liMaxVendorId, new BitField(rangeLength, rangeOffset))));

      BitVector purposeBits = consent.coreBits;
      LinkedHashSet<Integer> purposeConsents = new LinkedHashSet<>();
      // Bit i of the 24 purpose bits stands for purpose i + 1; the string stops at the highest
      // granted purpose, so consents {1, 3} give 101.
      for (int i = 0; i < 24; i++) {
         if (purposeBits.isSet(i + TcfFields.PURPOSE_CONSENTS.offset)) {
            purposeConsents.add(i + 1);
         }
      }
      editor.putString("IABTCF_PurposeConsents", BitStringMapper.toBitString(purposeConsents));

      BitVector purposeLiBits = consent.coreBits;
      LinkedHashSet<Integer> purposeInterests = new LinkedHashSet<>();
      for (int i = 0; i < 24; i++) {
         if (purposeLiBits.isSet(i + TcfFields.PURPOSE_LEGITIMATE_INTERESTS.offset)) {
            purposeInterests.add(i + 1);
         }
      }
      editor.putString("IABTCF_PurposeLegitimateInterests", BitStringMapper.toBitString(purposeInterests));

      BitVector featureBits = consent.coreBits;
      LinkedHashSet<Integer> featureOptIns = new LinkedHashSet<>();
      // The same mapping, applied to the 12 special feature bits.
      for (int i = 0; i < 12; i++) {
         if (featureBits.isSet(i + TcfFields.SPECIAL_FEATURE_OPT_INS.offset)) {
            featureOptIns.add(i + 1);
         }
      }
      editor.putString("IABTCF_SpecialFeaturesOptIns", BitStringMapper.toBitString(featureOptIns));

      // Each publisher lookup rescans the segments; with no publisher segment the set is empty, so
      // an empty string is stored.
      BitVector publisherSegment = consent.findSegment(publisherTc);
      Set publisherConsents;
      if (publisherSegment != null) {
         LinkedHashSet<Integer> ids = new LinkedHashSet<>();
         publisherConsents = ids;
         // publisher purpose consents start right after the segment type
         for (int i = 0; i < 24; i++) {
            if (publisherSegment.isSet(3 + i)) {
               ids.add(i + 1);
            }
         }
      } else {
         publisherConsents = SetsKt.emptySet();
      }
      editor.putString("IABTCF_PublisherConsent", BitStringMapper.toBitString(publisherConsents));

      BitVector publisherLiSegment = consent.findSegment(publisherTc);
      Set publisherInterests;
      if (publisherLiSegment != null) {
         LinkedHashSet<Integer> ids = new LinkedHashSet<>();
         publisherInterests = ids;
         for (int i = 0; i < 24; i++) {
            // Offset 27 here is inside the publisher segment, not the core.
            if (publisherLiSegment.isSet(i + TcfFields.PUBLISHER_LEGITIMATE_INTERESTS.offset)) {
               ids.add(i + 1);
            }
         }
      } else {
         publisherInterests = SetsKt.emptySet();
      }
      editor.putString("IABTCF_PublisherLegitimateInterests", BitStringMapper.toBitString(publisherInterests));

      BitVector customSegment = consent.findSegment(publisherTc);
      Set customConsents;
      if (customSegment != null) {
         BitField numCustomPurposes = TcfFields.NUM_CUSTOM_PURPOSES;
         // The 6-bit count at 51 sizes the consent field, which starts at 57; e.g. a count of 3
         // covers bits 57 to 59 and ids 1 to 3.
         BitField customField = numCustomPurposes.next(customSegment.readField(numCustomPurposes));
         LinkedHashSet<Integer> ids = new LinkedHashSet<>();
         customConsents = ids;
         int length = customField.length;
         for (int i = 0; i < length; i++) {
            if (customSegment.isSet(customField.offset + i)) {
               ids.add(i + 1);
            }
         }
      } else {
         customConsents = SetsKt.emptySet();
      }
      editor.putString("IABTCF_PublisherCustomPurposesConsents", BitStringMapper.toBitString(customConsents));

      BitVector customLiSegment = consent.findSegment(publisherTc);
      Set customInterests;
      if (customLiSegment != null) {
         BitField numCustomPurposes = TcfFields.NUM_CUSTOM_PURPOSES;
         int count = customLiSegment.readField(numCustomPurposes);
         // custom interests follow the custom consents, both sized by the purpose count
         BitField customField = numCustomPurposes.next(count).next(count);
         LinkedHashSet<Integer> ids = new LinkedHashSet<>();
         customInterests = ids;
         // With a count of 3 this field covers bits 60 to 62; a count of 0 yields an empty string.
         int length = customField.length;
         for (int i = 0; i < length; i++) {
            if (customLiSegment.isSet(customField.offset + i)) {
               ids.add(i + 1);
            }
         }
      } else {
         customInterests = SetsKt.emptySet();
      }
      editor.putString("IABTCF_PublisherCustomPurposesLegitimateInterests", BitStringMapper.toBitString(customInterests));
      // Unit is the Function1 result; all values have already been put on the editor.
      return Unit.INSTANCE;
   }
}
