// Host side of the start and the tests: Robolectric stands in for the phone, so what the phone would
// start by itself (the app's content provider, WorkManager) is installed here.
package stubs;

import android.app.Application;
import android.content.pm.ProviderInfo;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.albeno.mtrade.DataProvider;

public final class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the app's data store and WorkManager (running its work at once), as the phone does from the manifest. */
    public static void install() {
        ProviderInfo info = app().getPackageManager().resolveContentProvider(DataProvider.AUTHORITY, 0);
        Robolectric.buildContentProvider(DataProvider.class).create(info);
        Executor now = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), configuration, new WorkManagerTaskExecutor(now), true));
    }

    public static void uninstall() {
        WorkManagerImpl.getInstance().getWorkDatabase().close();
    }
}
