// Host side of the start and the tests: Robolectric stands in for the phone, so what the phone would
// start by itself (the app's content providers, WorkManager, its key store) is installed here, and the
// documents service stand-in is started once and the app pointed at it.
package stubs;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.albeno.mtrade.DataProvider;

public final class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DocsService docs;

    /** The documents service stand-in; the app's evi.docs.base points at it before the app first reads it. */
    public static synchronized DocsService docs() throws Exception {
        if (docs == null) {
            docs = DocsService.start();
            System.setProperty("evi.docs.base", docs.base());
        }
        return docs;
    }

    /** Installs the app's providers, key store and WorkManager (running its work at once), as the phone does from the manifest. */
    public static void install() throws Exception {
        docs();
        KeyStoreProvider.install();
        PackageManager pm = app().getPackageManager();
        Robolectric.buildContentProvider(DataProvider.class).create(pm.resolveContentProvider(DataProvider.AUTHORITY, 0));
        Robolectric.buildContentProvider(FileProvider.class).create(pm.resolveContentProvider("ru.evitrade.app.files", 0));
        // Each test has its own files folder, while FileProvider keeps the first one's roots in a static cache.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Executor now = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), configuration, new WorkManagerTaskExecutor(now), true));
    }

    public static void uninstall() {
        WorkManagerImpl.getInstance().getWorkDatabase().close();
    }
}
