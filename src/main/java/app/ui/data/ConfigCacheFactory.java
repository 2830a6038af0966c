/*
 * A shared function object that builds a new ConfigCache for each context it is given; a null
 * context throws from the parameter check.
 */
package app.ui.data;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ConfigCacheFactory implements kotlin.jvm.functions.Function1<Context, ConfigCache> {
    public static final ConfigCacheFactory INSTANCE = new ConfigCacheFactory();

    public ConfigCacheFactory() {
    }

    public final ConfigCache invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new ConfigCache(context, null);
    }
}
