/*
 * Parser tests that build TC strings with the TcString builder, parse them with
 * ConsentStringParser and write the result to shared preferences with ConsentPrefsWriter, then
 * check the IABTCF keys. They cover core segments with vendor ranges and bit fields, optional
 * later segments, and the rejection of bad ranges and of versions other than 2. rangeString and
 * the public write helper are also used by the consent manager tests to fill the default
 * preferences.
 */
package i.k.a.consent;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import i.k.a.consent.prefs.ConsentPrefsWriter;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentStringParserTest {

    /** Vendor consents 2 and 566-568 as ranges, interests 1 and 3 as bit field, a disclosed-vendors
     *  segment, then the publisher segment: purposes 1 and 3, interest 2, custom purposes 1-2. */
    public static String rangeString() {
        return TcString.core(2).range(568, new int[]{2}, new int[]{566, 568}).bitField(4, 1, 3).add(0, 12)
                .next().add(1, 3).bitField(0)
                .next().add(3, 3).ids(24, 1, 3).ids(24, 2).add(2, 6).ids(2, 1, 2).ids(2, 2).build();
    }

    /**
     * Commits the parsed keys to the given preferences and returns everything they now hold,
     * including keys that were there before.
     */
    public static Map<String, ?> write(String tcString, SharedPreferences prefs) throws ConsentStringException {
        SharedPreferences.Editor editor = prefs.edit();
        new ConsentPrefsWriter(ConsentStringParser.parse(tcString)).invoke(editor);
        editor.commit();
        return prefs.getAll();
    }

    private static Map<String, ?> write(String tcString) throws ConsentStringException {
        // Writes to a separate named preferences file, so these tests do not touch the default
        // preferences that the manager tests use.
        return write(tcString, RuntimeEnvironment.getApplication().getSharedPreferences("t", 0));
    }

    @Test
    public void writesIabTcfKeys() throws Exception {
        Map<String, ?> keys = write(rangeString());
        assertEquals(7, keys.get("IABTCF_CmpSdkID"));
        assertEquals(3, keys.get("IABTCF_CmpSdkVersion"));
        assertEquals(2, keys.get("IABTCF_PolicyVersion"));
        assertEquals("DE", keys.get("IABTCF_PublisherCC"));
        assertEquals(0, keys.get("IABTCF_PurposeOneTreatment"));
        assertEquals(1, keys.get("IABTCF_UseNonStandardStacks"));
        // character i is vendor i + 1
        assertEquals("01" + "0".repeat(563) + "111", keys.get("IABTCF_VendorConsents"));
        assertEquals("101", keys.get("IABTCF_VendorLegitimateInterests"));
        // These values come from the purpose fields that rangeString encodes in the core segment.
        assertEquals("1111001", keys.get("IABTCF_PurposeConsents"));
        assertEquals("01", keys.get("IABTCF_PurposeLegitimateInterests"));
        assertEquals("1", keys.get("IABTCF_SpecialFeaturesOptIns"));
        assertEquals("101", keys.get("IABTCF_PublisherConsent"));
        assertEquals("01", keys.get("IABTCF_PublisherLegitimateInterests"));
        assertEquals("11", keys.get("IABTCF_PublisherCustomPurposesConsents"));
        assertEquals("01", keys.get("IABTCF_PublisherCustomPurposesLegitimateInterests"));
    }

    @Test
    public void bitFieldConsentsRangeInterestsNoPublisherSegment() throws Exception {
        // The consents bit field of length 6 with vendors 2 and 6 gives "010001". The interests
        // range ends at vendor 4, its highest id, and not at the stated maximum of 10.
        Map<String, ?> keys = write(TcString.core(2).bitField(6, 2, 6).range(10, new int[]{3, 4}).build());
        assertEquals("010001", keys.get("IABTCF_VendorConsents"));
        assertEquals("0011", keys.get("IABTCF_VendorLegitimateInterests"));
        // Without a publisher segment, the publisher keys are still written, as empty strings.
        assertEquals("", keys.get("IABTCF_PublisherConsent"));
        assertEquals("", keys.get("IABTCF_PublisherCustomPurposesConsents"));
    }

    @Test(expected = InvalidRangeException.class)
    public void reversedRangeIsRejected() throws Exception {
        // A range whose start is above its end, 5 to 4, is rejected.
        write(TcString.core(2).range(10, new int[]{5, 4}).bitField(0).build());
    }

    @Test(expected = InvalidRangeException.class)
    public void rangePastMaxVendorIdIsRejected() throws Exception {
        // The range ends at 11, past the maximum vendor id of 10, so it is rejected.
        write(TcString.core(2).bitField(0).range(10, new int[]{9, 11}).build());
    }

    @Test(expected = ConsentStringException.class)
    public void versionOtherThanTwoIsRejected() throws Exception {
        // Version 1 strings make parse throw before any key is written.
        ConsentStringParser.parse(TcString.core(1).bitField(0).bitField(0).build());
    }
}
