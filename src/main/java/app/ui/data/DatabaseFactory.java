package app.ui.data;

import android.content.Context;

import f.x.c.j;

/**
 * Shared constructor reference. Each invoke builds a new GtfsDatabase for the given context, with
 * a null second argument.
 */
public final class DatabaseFactory extends f.x.c.i_2 implements f.x.b.l_2<Context, GtfsDatabase> {
    public static final DatabaseFactory INSTANCE = new DatabaseFactory();

    public DatabaseFactory() {
        super(1, GtfsDatabase.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    public final GtfsDatabase invoke(Context p1) {
        j.e(p1, "p1");
        return new GtfsDatabase(p1, null);
    }
}
