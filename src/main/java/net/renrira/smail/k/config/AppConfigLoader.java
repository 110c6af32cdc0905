/*
 * Reads the bundled asset AppConfig.json through the Android AssetManager and copies its
 * secmail_address and os strings into an AppConfig. load catches every exception, so a missing or
 * unreadable asset, or an absent key, gives the caller null rather than an error.
 */
package net.renrira.smail.k.config;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfigLoader {
	
	private static AppConfig config;
	
	private AppConfigLoader(){}
	
	public static AppConfig load(Context context) {
		AssetManager manager = context.getAssets();
		AppConfig config = null;
		InputStream inputStream = null;
		try {
			inputStream = manager.open("AppConfig.json");
			config = parseStream(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return config;
	}

	/**
	 * Copies the stream into memory byte by byte and decodes it with the platform default charset
	 * before parsing. getString throws JSONException for an absent key, and load turns that into
	 * null.
	 */
	private static AppConfig parseStream(InputStream inputStream) throws IOException, JSONException {
		config = new AppConfig();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int res;
		while((res = inputStream.read()) != -1) {
			baos.write(res);
		}
		String content = baos.toString();
		JSONObject root = new JSONObject(content);
		config.secmailAddress = root.getString("secmail_address");
		config.os = root.getString("os");
		
		baos.close();
		inputStream.close();
		return config;
	}
	
}
