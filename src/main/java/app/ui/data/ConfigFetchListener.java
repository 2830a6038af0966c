package app.ui.data;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs when the fetch started in ConfigCache finishes. On failure nothing happens. On success the
 * fetched values are activated.
 */
public final class ConfigFetchListener implements OnCompleteListener<Void> {
    public final ConfigCache config;

    public ConfigFetchListener(ConfigCache configCache) {
        this.config = configCache;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (task.isSuccessful()) {
            FirebaseRemoteConfig remoteConfig = this.config.remoteConfig;
            remoteConfig.activate();
        }
    }
}
