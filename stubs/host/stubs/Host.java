// Host side of the start and the tests: Robolectric stands in for the phone, so what the phone would
// start by itself (the app's content provider) is installed here, and the office data is read from stubs/office.
package stubs;

import android.app.Application;
import android.content.pm.ProviderInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.albeno.mtrade.DataProvider;

public final class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the app's data store, as the phone does for a manifest provider. */
    public static void install() {
        ProviderInfo info = app().getPackageManager().resolveContentProvider(DataProvider.AUTHORITY, 0);
        Robolectric.buildContentProvider(DataProvider.class).create(info);
    }

    public static JSONObject office() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/office/data.json")), StandardCharsets.UTF_8));
    }
}
