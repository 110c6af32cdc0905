/*
 * Works out where the command log lives. It goes under the public Downloads directory when
 * external storage is mounted, otherwise under the device data directory, and the fixed relative
 * path is appended.
 */
package net.renrira.smail.helper;

import android.os.Environment;

public class CommandLog {
    private static final String LOG_FILE_PATH = "/360jiamiyou/command.log";

    private static String cachedBaseDir = null;
    
    private static String getLogFilePath() {
        if (cachedBaseDir != null) {
            return cachedBaseDir;
        }

        String baseDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        } else {
            baseDir = Environment.getDataDirectory().getAbsolutePath();
        }

        return baseDir + LOG_FILE_PATH;
    }

    public static void log(String log) {

    }
}
