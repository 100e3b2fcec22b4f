package org.cocos2dx.javascript;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The page's beetleStorage: items kept as one JSON file under the given directory, so they outlive
 * the page and the app.
 */
public class LocalStorage {

    private final File mFile;

    public LocalStorage(File dir) {
        mFile = new File(dir, "beetle_storage.json");
    }

    @JavascriptInterface
    public synchronized String getItem(String key) {
        return read().optString(key, null);
    }

    @JavascriptInterface
    public synchronized void setItem(String key, String value) {
        JSONObject items = read();
        try {
            items.put(key, value);
        } catch (Exception e) {
            android.util.Log.w("beetle", e.getMessage());
        }
        write(items);
    }

    @JavascriptInterface
    public synchronized void removeItem(String key) {
        JSONObject items = read();
        items.remove(key);
        write(items);
    }

    private JSONObject read() {
        try {
            return mFile.exists() ? new JSONObject(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            android.util.Log.w("beetle", "storage unreadable: " + e.getMessage());
            return new JSONObject();
        }
    }

    private void write(JSONObject items) {
        try {
            Files.write(mFile.toPath(), items.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            android.util.Log.w("beetle", "storage not written: " + e.getMessage());
        }
    }
}
