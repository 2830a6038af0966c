/*
 * Builds a context wrapper that reads remote-config defaults from an XML resource, hands them to
 * the FirebaseRemoteConfig singleton and starts a fetch, all during construction. The constructor
 * walks the XML once and collects key and value pairs into a map, which it applies with
 * setDefaultsAsync. It then calls fetch with the cache expiration and attaches
 * ConfigFetchListener, which activates the fetched values when the task succeeds.
 * ConfigCacheHolder passes ConfigCacheFactory to SingletonHolder as the way to build an instance
 * from a Context. Last, a stored date string is read from private preferences and parsed when it
 * is not empty.
 */
package app.ui.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import app.ui.SingletonHolder;


import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import kotlin.jvm.internal.Intrinsics;

import it.turutu.buslublin.R;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ConfigCache extends ContextWrapper {
    /**
     * Holder and Companion refer to the same object.
     */
    public static final ConfigCacheHolder Companion = new ConfigCacheHolder(null);
    public static final ConfigCacheHolder holder = Companion;
    /**
     * Passed to fetch as the minimum fetch interval in seconds, so 3600 allows a new network fetch
     * at most once an hour.
     */
    public long cacheExpiration = 3600;
    public final FirebaseRemoteConfig remoteConfig;

    public static final class ConfigCacheHolder extends SingletonHolder<ConfigCache, Context> {
        public ConfigCacheHolder(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            super(ConfigCacheFactory.INSTANCE);
        }
    }

    public ConfigCache(Context base) {
        this(base, null);
    }

    public ConfigCache(Context base, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        super(base);
        FirebaseRemoteConfig instance = FirebaseRemoteConfig.getInstance();
        Intrinsics.checkNotNullExpressionValue(instance, "FirebaseRemoteConfig.getInstance()");
        this.remoteConfig = instance;
        // Resources come from the wrapped base context, since this object is a ContextWrapper.
        Context context = this;
        HashMap defaultServerContentMap = new HashMap();
        try {
            Resources resources = context.getResources();
            if (resources == null) {
                Log.e("FirebaseRemoteConfig", "Could not find the resources of the current context while trying to set defaults from an XML.");
            } else {
                // Each TEXT event is stored under the tag it belongs to, and the end tag of an
                // entry commits the pair. For example, an entry holding key a and value b puts a
                // mapped to b into the map.
                XmlResourceParser xmlResourceParser = resources.getXml(R.xml.remote_config_defaults);
                int event = xmlResourceParser.getEventType();
                String tagName = null;
                String key = null;
                String value = null;
                while (true) {
                    if (event == XmlPullParser.END_DOCUMENT) {
                        break;
                    } else if (event == XmlPullParser.START_TAG) {
                        tagName = xmlResourceParser.getName();
                    } else if (event != XmlPullParser.END_TAG) {
                        if (event == XmlPullParser.TEXT && tagName != null) {
                            switch (tagName) {
                                case "key":
                                    key = xmlResourceParser.getText();
                                    break;
                                case "value":
                                    value = xmlResourceParser.getText();
                                    break;
                                default:
                                    Log.w("FirebaseRemoteConfig", "Encountered an unexpected tag while parsing the defaults XML.");
                                    break;
                            }
                        }
                    } else {
                        // Only the end of an entry commits a pair; an entry missing its key or
                        // value is logged and dropped.
                        if (xmlResourceParser.getName().equals("entry")) {
                            if (key == null || value == null) {
                                Log.w("FirebaseRemoteConfig", "An entry in the defaults XML has an invalid key and/or value tag.");
                            } else {
                                defaultServerContentMap.put(key, value);
                            }
                            // Cleared so the next entry cannot reuse a key or value from this one.
                            key = null;
                            value = null;
                        }
                        // Reset on every end tag so text between tags is not attributed to the tag
                        // that just closed.
                        tagName = null;
                    }
                    event = xmlResourceParser.next();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Pairs collected before the error stay in the map and are still applied below.
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e);
        }
        // A RuntimeException while applying the map is only logged, and the fetch below still
        // starts.
        try {
            JSONObject json = new JSONObject(defaultServerContentMap);
            this.remoteConfig.setDefaultsAsync(defaultServerContentMap);
        } catch (RuntimeException e2) {
            Log.e("FirebaseRemoteConfig", "The provided defaults map could not be processed.", e2);
        }
        FirebaseRemoteConfig config = this.remoteConfig;
        long expiration = this.cacheExpiration;
        // ConfigFetchListener runs once the fetch completes, whether it succeeded or failed.
        config.fetch(expiration).addOnCompleteListener(new ConfigFetchListener(this));
        // Read from private preferences with an empty default; the value is parsed with the
        // year-to-seconds pattern only when a non-empty string is stored.
        String lastDate = getSharedPreferences("config.sava", Context.MODE_PRIVATE).getString("LastAdDate", "");
        if (lastDate != null) {
            if (!Intrinsics.areEqual(lastDate, "")) {
                DateUtils.parse(lastDate, "yyyyMMddHHmmss");
            }
        }
    }
}
