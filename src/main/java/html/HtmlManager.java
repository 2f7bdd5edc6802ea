package html;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import config.AppConfig;

/**
 * Writes html.html, the page of the HTML mode, from the Base64 page that Config.json holds.
 */
public final class HtmlManager {
    public HtmlManager(Context context) {
        String html = new AppConfig(context).getHtml();
        if (html.isEmpty()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "html.html"))) {
            out.write(Base64.decode(html, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
