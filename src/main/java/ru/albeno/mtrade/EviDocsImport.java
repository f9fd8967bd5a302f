/*
 * Copies images chosen in a picker into draft page files and appends their names to the draft's
 * "pages" array. selected gathers the distinct URIs, and add enforces the page limit, copies and
 * decodes each image, then saves the draft. Any failure deletes every file created during the call
 * and leaves the draft's page list as it was.
 */
package ru.albeno.mtrade;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EviDocsImport {
    static ArrayList<Uri> selected(Intent data) throws Exception {
        ArrayList<Uri> result = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            // Multi-selection results come from ClipData, and duplicate URIs are dropped.
            if (clip != null) for (int index = 0; index < clip.getItemCount(); index++) {
                Uri uri = clip.getItemAt(index).getUri();
                if (uri != null && !result.contains(uri)) result.add(uri);
            }
            // The single getData URI is used only when ClipData yielded nothing.
            if (result.isEmpty() && data.getData() != null) result.add(data.getData());
        }
        if (result.isEmpty()) throw new Exception("Не выбраны изображения");
        return result;
    }

    public static void add(EviDocsActivity activity, Intent data) throws Exception {
        ArrayList<Uri> uris = selected(data); JSONObject draft = activity.draft; JSONArray current = draft.getJSONArray("pages");
        // The check runs before any copying. For example, 38 existing pages plus 3 selected gives
        // 41, which is rejected at once.
        if (current.length() + uris.size() > 40) throw new Exception("В документе может быть не более 40 страниц. Сейчас: " + current.length() + ", выбрано: " + uris.size());
        ArrayList<String> added = new ArrayList<>();
        try {
            for (Uri uri : uris) {
                // The name is recorded before the file exists, so a partially written file is
                // still deleted on failure.
                String name = "page-" + UUID.randomUUID() + ".jpg"; added.add(name);
                File target = EviDocsCore.child(activity, name);
                InputStream input = activity.getContentResolver().openInputStream(uri);
                if (input == null) throw new Exception("Не удалось открыть выбранное изображение");
                byte[] bytes;
                // Reads at most the 25 MiB limit passed to EviDocsCore.read, and closes the stream
                // in every case.
                try { bytes = EviDocsCore.read(input, 25 * 1024 * 1024); } finally { input.close(); }
                FileOutputStream stream = new FileOutputStream(target);
                try { stream.write(bytes); } finally { stream.close(); }
                // The copy is decoded at once and the bitmap released. An exception from this
                // decode aborts the whole import.
                activity.bitmap(target, 1800).recycle();
            }
            // Works on a copy, so the original array can be restored if saving fails.
            JSONArray updated = new JSONArray(current.toString());
            for (String name : added) updated.put(name);
            draft.put("pages", updated);
            try {
                activity.saveDraft();
            } catch (Exception saveFailure) {
                // Restores the old page list, then rethrows so that the outer handler also removes
                // the new files.
                draft.put("pages", current);
                throw saveFailure;
            }
        } catch (Throwable failure) {
            for (String name : added) EviDocsCore.child(activity, name).delete();
            throw failure;
        }
    }
}
