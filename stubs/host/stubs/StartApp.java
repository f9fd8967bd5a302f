// The start launcher (README: mvn -B test -Dtest=StartApp): runs the app under Robolectric, standing in for a
// phone; one exchange with the office stand-in brings the sample data; prints what the home shows and writes
// target/start-home.png. No assertions.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import ru.albeno.mtrade.EviExchange;
import ru.albeno.mtrade.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        UpdateService updates = UpdateService.start("{\"version\":\"5.0\",\"message\":\"\",\"url\":\"\"}");
        Host.install();
        OfficeServer office = OfficeServer.start(Host.app());
        java.util.ArrayList<String> log = new java.util.ArrayList<>();
        System.out.println("Exchange with the office " + (EviExchange.run(Host.app(), log) ? "done" : "failed") + ":\n  " + String.join("\n  ", log));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        View root = home.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Home screen:\n");
        texts(root, out);
        System.out.println(out);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start-home.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); }
        System.out.println("Picture of the home: target/start-home.png");
        updates.stop();
        office.stop();
        Host.uninstall();
    }

    static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText().toString().replace("\n", " / ")).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
