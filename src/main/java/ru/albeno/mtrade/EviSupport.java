/*
 * Opens a mail draft with the exchange log shown on screen, masking the stored server password and
 * keeping only the log's tail; toasts report an empty log or a missing mail app.
 */
package ru.albeno.mtrade;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/** Отправка журнала обмена по почте со скрытым паролем сервера. */
public class EviSupport {
    public static void email(Activity activity) {
        String logText = "";
        View log = activity.findViewById(EviSheet.res(activity,"etTest","id"));
        // The view under that id is assumed to be a TextView; a missing view counts as an empty
        // log.
        if (log != null) logText = ((TextView)log).getText().toString();
        if (logText.isEmpty()) { Toast.makeText(activity,"Журнал обмена пока пуст",Toast.LENGTH_LONG).show(); return; }

        String password = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("server_password", "");
        // Masking runs before trimming, so no password can be cut in half by the trim and slip
        // through unmasked.
        if (!password.isEmpty()) logText = logText.replace(password, "[пароль скрыт]");
        // Keeps the last 18000 characters: a 20000-character log starts at index 2000.
        if (logText.length() > 18000) logText = logText.substring(logText.length()-18000);

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
        mail.putExtra(Intent.EXTRA_SUBJECT, "EviTrade — журнал обмена");
        mail.putExtra(Intent.EXTRA_TEXT,
                "EviTrade 403. Android " + Build.VERSION.RELEASE + "\nМодель: " + Build.MODEL +
                        "\n\nЖурнал текущего обмена:\n" + logText);
        try { activity.startActivity(mail); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(activity,"Установите почтовое приложение для отправки журнала",Toast.LENGTH_LONG).show();
        }
    }
}
