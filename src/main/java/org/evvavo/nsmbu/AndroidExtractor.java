package org.evvavo.nsmbu;

import android.content.Context;

import org.json.JSONObject;

/** The disc-image extractor that the APK ships in its assets as extractor.zip. */
final class AndroidExtractor {
    private AndroidExtractor() {}

    static JSONObject prepare(Context context) throws Exception {
        return new JSONObject().put("path", AndroidToolchain.install(context, "extractor.zip", () -> {}).getPath());
    }
}
