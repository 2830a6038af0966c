package app.ui.data;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shared constructor reference. Each invoke builds a new GtfsDatabase for the given context, with
 * no other argument.
 */
public final class DatabaseFactory implements Function1<Context, GtfsDatabase> {
    public static final DatabaseFactory INSTANCE = new DatabaseFactory();

    public DatabaseFactory() {
    }

    public final GtfsDatabase invoke(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new GtfsDatabase(context);
    }
}
