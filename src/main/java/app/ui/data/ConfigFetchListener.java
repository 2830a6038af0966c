package app.ui.data;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import f.x.c.j;

/**
 * Runs when the settings task chain started in ConfigCache finishes. On failure nothing happens.
 * On success the follow-up below runs.
 */
public final class ConfigFetchListener implements OnCompleteListener<Void> {
    public final ConfigCache config;

    public ConfigFetchListener(ConfigCache configCache) {
        this.config = configCache;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        j.e(task, "task");
        if (task.isSuccessful()) {
            i.i.d.e0.e remoteConfig = this.config.remoteConfig;
            Task<i.i.d.e0.n.f_2> firstTask = remoteConfig.d.b();
            Task<i.i.d.e0.n.f_2> secondTask = remoteConfig.e.b();
            // whenAllComplete waits for both tasks even if one fails, so the continuation on
            // executor c always sees both outcomes.
            Tasks.whenAllComplete(firstTask, secondTask).continueWithTask(remoteConfig.c, new i.i.d.e0.b_2(remoteConfig, firstTask, secondTask));
        }
    }
}
