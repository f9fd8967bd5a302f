package ru.albeno.mtrade;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EviDocsAttention {
    private static WeakReference<Dialog> active = new WeakReference<Dialog>(null);
    private static final Set<String> sessionShown = new HashSet<String>();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("evi_docs_attention_v1", Context.MODE_PRIVATE);
    }

    static String owner(Context c) throws Exception {
        return EviDocsCore.owner(c);
    }

    public static boolean critical(String status) {
        return status != null && status.toLowerCase(new Locale("ru", "RU")).contains("доработ");
    }

    public static void record(Context ctx, JSONArray packages, JSONArray revisions) {
        try {
            String owner = owner(ctx);
            if (owner.length() == 0)
                return;
            Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
            for (int i = 0; i < packages.length(); i++) {
                JSONObject p = packages.getJSONObject(i);
                byId.put(p.optString("id"), p);
            }
            Map<String, JSONObject> latest = new HashMap<String, JSONObject>();
            for (int i = 0; i < revisions.length(); i++) {
                JSONObject r = revisions.getJSONObject(i);
                String pid = r.optString("package_id");
                if (!byId.containsKey(pid))
                    continue;
                JSONObject prev = latest.get(pid);
                if (prev == null || r.optLong("id") > prev.optLong("id"))
                    latest.put(pid, r);
            }
            ArrayList<JSONObject> unread = new ArrayList<JSONObject>();
            for (String pid : latest.keySet()) {
                JSONObject r = latest.get(pid);
                if ("read".equals(r.optString("status")) || r.optBoolean("read"))
                    continue;
                JSONObject p = byId.get(pid);
                unread.add(new JSONObject()
                        .put("id", r.optString("id"))
                        .put("package_id", pid)
                        .put("client", p.optString("client"))
                        .put("title", r.optString("title"))
                        .put("message", r.optString("message"))
                        .put("status", p.optString("status")));
            }
            Collections.sort(unread, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    long ai = a.optLong("id"), bi = b.optLong("id");
                    return ai < bi ? 1 : ai > bi ? -1 : 0;
                }
            });
            JSONArray out = new JSONArray();
            for (JSONObject item : unread)
                out.put(item);
            if (owner.equals(owner(ctx)))
                prefs(ctx).edit().putString("items_" + owner, out.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static boolean seen(SharedPreferences p, String owner, JSONObject item) {
        return p.getBoolean("read_" + owner + "_" + item.optString("id"), false);
    }

    public static void read(Context ctx, String packageId) {
        try {
            String owner = owner(ctx);
            SharedPreferences p = prefs(ctx);
            JSONArray items = new JSONArray(p.getString("items_" + owner, "[]"));
            SharedPreferences.Editor e = p.edit();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (packageId.equals(item.optString("package_id")))
                    e.putBoolean("read_" + owner + "_" + item.optString("id"), true);
            }
            e.apply();
        } catch (Exception ignored) {
        }
    }

    public static void show(final Activity a) {
        try {
            if (a.isFinishing() || EviDocsCore.token(a).length() == 0)
                return;
            final String owner = owner(a);
            SharedPreferences p = prefs(a);
            JSONArray items = new JSONArray(p.getString("items_" + owner, "[]"));
            int unread = 0;
            JSONObject critical = null;
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                if (seen(p, owner, item))
                    continue;
                unread++;
                String dialogKey = owner + "_" + item.optString("id");
                if (critical == null && "legal_revision".equals(item.optString("status"))
                        && critical(item.optString("title")) && !sessionShown.contains(dialogKey))
                    critical = item;
            }
            View home = a.getWindow().getDecorView().findViewWithTag("evi_docs_home");
            if (home instanceof TextView) {
                TextView text = (TextView) home;
                String value = text.getText().toString();
                int pos = value.indexOf(" · Новых: ");
                if (pos >= 0)
                    value = value.substring(0, pos);
                if (unread > 0)
                    value += " · Новых: " + unread;
                text.setText(value);
            }
            final Dialog existing = active.get();
            if (critical == null || !a.hasWindowFocus() || (existing != null && existing.isShowing()))
                return;
            final JSONObject item = critical;
            final String dialogKey = owner + "_" + item.optString("id");
            final Dialog d = EviModernUi.dialog(a);
            LinearLayout box = EviModernUi.body(a);
            box.setBackground(EviModernUi.bg(a, 0xFF4B2031));
            TextView heading = EviModernUi.text(a,
                    "Документы требуют исправления", 20);
            heading.setTextColor(0xFFFFB3C5);
            box.addView(heading);
            TextView client = EviModernUi.text(a,
                    item.optString("client"), 17);
            client.setMaxLines(3);
            client.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(client);
            TextView message = EviModernUi.text(a,
                    item.optString("message"), 15);
            message.setMaxLines(6);
            message.setEllipsize(TextUtils.TruncateAt.END);
            box.addView(message);
            box.addView(EviModernUi.text(a,
                    "Исправьте замечания и отправьте пакет юристу повторно.", 13));
            Button open = EviModernUi.button(a, "Открыть пакет");
            box.addView(open, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, EviModernUi.dp(a, 48)));
            Button later = EviModernUi.button(a, "Позже");
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, EviModernUi.dp(a, 44));
            lp.topMargin = EviModernUi.dp(a, 8);
            box.addView(later, lp);
            open.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if (!owner.equals(owner(a))) {
                            d.dismiss();
                            return;
                        }
                        Intent i = new Intent(a, EviDocsActivity.class);
                        i.putExtra("package_id", item.optString("package_id"));
                        a.startActivity(i);
                        read(a, item.optString("package_id"));
                        d.dismiss();
                    } catch (Exception ex) {
                        Toast.makeText(a, "Не удалось открыть пакет", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            later.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    d.dismiss();
                }
            });
            d.setContentView(box);
            d.show();
            EviModernUi.size(d, a);
            sessionShown.add(dialogKey);
            active = new WeakReference<Dialog>(d);
        } catch (Exception ignored) {
        }
    }

    public static void tune(Context ctx, Notification.Builder builder, String status) {
        boolean critical = critical(status);
        builder.setPriority(critical ? Notification.PRIORITY_MAX : Notification.PRIORITY_LOW);
        builder.setOnlyAlertOnce(true);
        builder.setDefaults(critical ? Notification.DEFAULT_ALL : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Class<?> channelClass = Class.forName("android.app.NotificationChannel");
                String id = critical ? "evi_docs_revision_v2" : "evi_docs_updates_v2";
                Object channel = channelClass
                        .getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(id, critical
                                ? "Документы: требуется исправление" :
                                "Документы: изменения статуса",
                        critical ? NotificationManager.IMPORTANCE_HIGH :
                                NotificationManager.IMPORTANCE_LOW);
                channelClass.getMethod("enableVibration", boolean.class)
                        .invoke(channel, Boolean.valueOf(critical));
                channelClass.getMethod("enableLights", boolean.class)
                        .invoke(channel, Boolean.valueOf(critical));
                if (critical) {
                    channelClass.getMethod("setVibrationPattern", long[].class)
                            .invoke(channel, new long[]{0, 350, 150, 350});
                    channelClass.getMethod("setLightColor", int.class).invoke(channel, 0xFFFF365D);
                }
                Object manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.getClass().getMethod("createNotificationChannel", channelClass)
                        .invoke(manager, channel);
                builder.getClass().getMethod("setChannelId", String.class).invoke(builder, id);
            } catch (Exception ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) try {
            builder.getClass().getMethod("setColor", int.class)
                    .invoke(builder, critical ? 0xFFFF365D : 0xFF54BB8C);
        } catch (Exception ignored) {
        }
    }
}
