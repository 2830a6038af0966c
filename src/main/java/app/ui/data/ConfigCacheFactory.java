package app.ui.data;

import android.content.Context;

import f.x.c.j;

/**
 * Shared constructor reference used by ConfigCacheHolder. Each invoke builds a new ConfigCache for
 * the given context.
 */
public final class ConfigCacheFactory extends f.x.c.i_2 implements f.x.b.l_2<Context, ConfigCache> {
    public static final ConfigCacheFactory INSTANCE = new ConfigCacheFactory();

    public ConfigCacheFactory() {
        super(1, ConfigCache.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    public final ConfigCache invoke(Context p1) {
        j.e(p1, "p1");
        return new ConfigCache(p1, null);
    }
}
