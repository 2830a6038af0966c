/*
 * Robolectric tests of the consent manager, which reads IAB consent keys from the default shared
 * preferences. They show that the IABTCF keys win over the older IABConsent keys, that manual
 * vendor consent applies when no string is stored, that old per-vendor keys are migrated when the
 * manager is made, that listeners are told once after a burst of changes, and that Factory keeps
 * one manager until it is replaced. Each test starts from a fresh Factory, and most turn the
 * manager on before they query it.
 */
package com.zenvebex.proximity.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import i.k.a.consent.ConsentStringParserTest;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void freshFactory() {
        // Clearing both singletons makes Factory build new ones, so no state from one test carries
        // into the next.
        Factory.setConsentManager(null);
        Factory.setTracesManager(null);
    }

    private ConsentManager enabledManager() {
        ConsentManager manager = Factory.getConsentManager(app);
        manager.setEnabled(true);
        return manager;
    }

    @Test
    public void allowedChecksFromAParsedString() throws Exception {
        // The parsed string is written through the parser test helper, which grants vendors 2 and
        // 566 to 568, and the raw string and the gdprApplies flag are then stored next to it.
        String tc = ConsentStringParserTest.rangeString();
        ConsentStringParserTest.write(tc, prefs);
        prefs.edit().putString("IABTCF_TCString", tc).putInt("IABTCF_gdprApplies", 1).commit();
        ConsentManager manager = enabledManager();
        assertTrue(manager.isSubjectToGDPR());
        // 1-based ids: vendor 1 is the first character
        assertTrue(manager.isVendorConsentGiven(2) && manager.isVendorConsentGiven(568));
        assertFalse(manager.isVendorConsentGiven(1) || manager.isVendorConsentGiven(0) || manager.isVendorConsentGiven(569));
        assertTrue(manager.isAdvertisingAllowed() && manager.isTrackingAllowed() && manager.isMonitoringAllowed());
        assertFalse(manager.isAdvancedTrackingAllowed()); // purpose 10 is not given

        // With gdprApplies set to 0 the manager is no longer subject to GDPR, and every check
        // passes, even advanced tracking, whose purpose was not given.
        prefs.edit().putInt("IABTCF_gdprApplies", 0).commit();
        assertFalse(manager.isSubjectToGDPR());
        assertTrue(manager.isAdvancedTrackingAllowed());
    }

    @Test
    public void v2ThenV1ThenManual() {
        ConsentManager manager = enabledManager();
        // Vendor 568 is the last of 568 characters, so the v1 string grants it; the single "0" in
        // the v2 purpose key still denies tracking until that key is removed.
        prefs.edit().putString("IABConsent_SubjectToGDPR", "1").putString("IABConsent_ParsedPurposeConsents", "11111")
                .putString("IABConsent_ParsedVendorConsents", "0".repeat(567) + "1")
                .putString("IABTCF_PurposeConsents", "0").commit();
        assertTrue(manager.isSubjectToGDPR());
        assertFalse(manager.isTrackingAllowed()); // v2 decides although v1 grants
        prefs.edit().remove("IABTCF_PurposeConsents").commit();
        assertTrue(manager.isTrackingAllowed());

        prefs.edit().clear().commit();
        assertFalse(manager.isVendorConsentGiven(568));
        manager.setManualVendorConsent(568, true);
        // When no gdprApplies key is stored at all, the manager treats the user as subject to
        // GDPR.
        assertTrue(manager.isSubjectToGDPR()); // no gdprApplies key anywhere
        assertTrue(manager.isTrackingAllowed() && manager.isAdvertisingAllowed());
        manager.setManualVendorConsent(568, false);
        assertFalse(manager.isTrackingAllowed());
    }

    @Test
    public void legacyVendorConsentIsMigrated() {
        // Old per-vendor int keys: 1 grants and 0 denies.
        prefs.edit().putInt("com.zenvebex.proximity.consent.vendor.568", 0)
                .putInt("com.zenvebex.proximity.consent.vendor.429", 1).commit();
        ConsentManager manager = enabledManager();
        // Making the manager migrates the key and removes it from the preferences.
        assertFalse(prefs.contains("com.zenvebex.proximity.consent.vendor.429"));
        assertTrue(manager.isVendorConsentGiven(429));
        assertFalse(manager.isVendorConsentGiven(568));
    }

    @Test
    public void listenerHearsOneUpdatePerBurstAndStringIsTraced() {
        ConsentManager manager = enabledManager();
        int[] heard = {0};
        ConsentStatusListener listener = () -> heard[0]++;
        // The same listener is added twice, yet it is counted only once below.
        manager.addConsentStatusListener(listener);
        manager.addConsentStatusListener(listener);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        prefs.edit().putString("IABTCF_TCString", "tc").putInt("IABTCF_gdprApplies", 1).commit();
        // The changes come at 0, 300 and 600 ms. Each one restarts the wait, so at 1099 ms no call
        // has come, and at 1100 ms, 500 ms after the last change, exactly one does.
        looper.idleFor(Duration.ofMillis(300));
        prefs.edit().putString("IABTCF_PurposeConsents", "1").commit();
        looper.idleFor(Duration.ofMillis(300));
        prefs.edit().putString("IABTCF_VendorConsents", "1").commit();
        looper.idleFor(Duration.ofMillis(499));
        assertEquals(0, heard[0]);
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, heard[0]);
        // The stored TC string is also passed to the traces manager.
        assertEquals(List.of("tc"), ((TracesManagerImpl) Factory.getTracesManager(app)).getConsentStrings());
    }

    @Test
    public void factoryKeepsOneInstanceUntilReplaced() {
        ConsentManager first = Factory.getConsentManager(app);
        assertSame(first, Factory.getConsentManager(app));
        assertSame(Factory.getTracesManager(app), Factory.getTracesManager(app));
        ConsentManager other = new ConsentManagerImpl(app);
        Factory.setConsentManager(other);
        assertSame(other, Factory.getConsentManager(app));
        Factory.setConsentManager(null);
        // Once the override is cleared, Factory makes a new instance instead of giving back the
        // replaced one.
        assertNotSame(other, Factory.getConsentManager(app));
    }
}
