/*
 * Appends timestamped lines to one internal text file by reading the whole file and writing it
 * back with the new line added.
 */
package jp.co.veltarix.dev.vplug;

import android.content.Context;

public class Logging {
    private FileAccess file_ = null;
    public FileAccess getFile() {return file_;}

    public Logging(Context context, String key) {
        file_ = new FileAccess(context, key);
    }

    public void add(String line) {
        add(line, "");
    }

    // 簡易ログ保存
    public void add(String line, String tag) {
        // An entry looks like "[<now>][net]ok\n" for tag "net" and line "ok"; an empty tag leaves
        // out the second bracket.
        String target = "[" + App.getTodayString() + "]";
        if(!tag.isEmpty()) {
            target = target + "[" + tag + "]";
        }
        target = target + line + "\n";
        // Each add rereads and rewrites the whole file, so the cost grows with the log's size.
        getFile().saveText(getFile().readText() + target);
    }
}
