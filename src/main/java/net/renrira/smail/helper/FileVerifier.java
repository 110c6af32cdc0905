package net.renrira.smail.helper;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.renrira.smail.api.ServerApi;

/**
 * Checks of downloaded files and of the app's permissions.
 */
public class FileVerifier {

    /**
     * True when the file's MD5 (hex) matches the checksum the update server gave; otherwise the
     * text to show to the user is put into errorMessage.
     */
    public static boolean verify(Context context, String checksum, File file, StringBuffer errorMessage) {
        String md5;
        try {
            md5 = md5Hex(file);
        } catch (IOException e) {
            Logger.e("secmail", "Cannot read the update file", e);
            errorMessage.append("文件读取失败，请重新下载");
            return false;
        }
        if (checksum == null || !checksum.equalsIgnoreCase(md5)) {
            Logger.e("secmail", "Update file checksum " + md5 + " does not match " + checksum);
            errorMessage.append("安装文件校验失败，请重新下载");
            return false;
        }
        return true;
    }

    /** True when this app holds the permission. */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String md5Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return ServerApi.toHex(digest.digest());
    }
}
