/*
 * Runs an update check on a background thread and reports the outcome to an UpdateListener on the
 * main thread. If a cached reply puts the running version in a forced range, that cached reply is
 * returned at once. If a cached reply exists and the last check was on the same local day, the
 * network is skipped. Otherwise the task downloads the update descriptor and records the check
 * time. It then decodes the Base64 body, decrypts it with Triple DES, and parses it into a
 * RequestFileInfo that is cached for later runs. onPostExecute passes a valid result to
 * onUpdateAvailable and an invalid one to onUpdateUnavailable, and does nothing for null.
 */
package net.renrira.smail.update;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;

/**
 * 检查更新class
 * 1、通过Http请求获取更新信息ini
 * 2、解析ini 构造需要更新的请求实体
 *
 */
public class UpdateChecker extends AsyncTask<Void, Void, RequestFileInfo> {
    private Secmail app;
    private UpdateListener listener;
	
    public static String FULL_PACKAGE_URL = "http://updates.example/mail/android/v2/secmail.zip";
    public static String INI_URL = "http://updates.example/mail/android/v2/update_smi.ini";

    public static boolean checkingInProgress = false;

    /** The url on the update server named by the system property "secmail.update.server", if set. */
    public static String onServer(String url) {
        String server = System.getProperty("secmail.update.server");
        return server == null ? url : url.replace("http://updates.example", server);
    }
    
    public UpdateChecker(Application app,UpdateListener listener){
    	// The application must be a Secmail, or this cast throws ClassCastException.
    	this.app = (Secmail)app;
    	this.listener = listener;
    	Secmail.initUpdateState();
    }
    
    /**
     * Counts calendar-day boundaries in the default time zone. Each instant is shifted by its zone
     * and daylight offsets, divided by the milliseconds in a day, and the two whole-day numbers
     * are subtracted. Example: 23:30 and 00:10 on the next local day give 1, although they are 40
     * minutes apart.
     */
    public static int daysBetween(Date smdate,Date bdate){     
        Calendar cal = Calendar.getInstance();     
        cal.setTime(smdate);     
        long time1 = (smdate.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (24 * 3600 * 1000L);
        cal.setTime(bdate);     
        long time2 = (bdate.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (24 * 3600 * 1000L);
        // The absolute value makes the argument order irrelevant.
        return Math.abs((int)(time2 - time1));
    }   
    
    private static InputStream openUrlStream(String url) throws IOException {
        InputStream inputStream = null;
        URL completeUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) completeUrl.openConnection();
        inputStream = urlConnection.getInputStream();
        return inputStream;
    }
    
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 only at end of stream, so the loop copies the whole body; an empty body
        // yields a zero-length array.
        while ((len = inputStream.read(buffer)) != -1){
            bytes.write(buffer, 0, len);
        }
        bytes.close();
        // The input stream is closed here too, so callers must not read from it afterwards.
        inputStream.close();
        return bytes.toByteArray();
    }
    
    private static final String DES_KEY = "3DES_KEY_PLACEHOLDER";
    
    // 3des 加密程序
    public static byte[] encrypt3Des(byte[] data, String key){
    	byte content[] = null;
    	try {
			DESedeKeySpec desKeySpec = new DESedeKeySpec(key.getBytes());
			SecretKey securekey = SecretKeyFactory.getInstance("desede").generateSecret(desKeySpec);
			Cipher desCipher=Cipher.getInstance("desede/ECB/PKCS5Padding");
			desCipher.init(Cipher.ENCRYPT_MODE, securekey);
			content = desCipher.doFinal(data);// 加密操作
    	} catch (Throwable t) {
			t.printStackTrace();
		}
    	return content;	   
    }
    
    // Decrypt the content use custom des key
    private byte[] decrypt3Des(byte[] deskey, byte[] crypted) {
    	byte content[] = null;
        try {
            DESedeKeySpec spec = new DESedeKeySpec(deskey);
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyfactory.generateSecret(spec);
            Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            content = cipher.doFinal(crypted);
		} catch (Exception e) {
			Logger.e("test", e.toString());
		} 
        return content;
	}
    
    protected RequestFileInfo checkUpdate(Void... params){
    	// 判断当前版本是否需要强制升级
    	RequestFileInfo fileInfo = null;
        String response = null;
        // The cached reply is parsed again on each run, so the forced-update decision uses the
        // version installed now.
        if(Secmail.getCachedUpdateInfo()!=null){
        	fileInfo = new RequestFileInfo(true,response = Secmail.getCachedUpdateInfo());
        	String curversion = NetworkHelper.getVersionName(app);
        	// Returning here bypasses the one-day limit below, so a forced update is offered on
        	// every run.
        	if ( fileInfo.isInForceUpdateRange(curversion) && fileInfo.valid ) {
        		return fileInfo;
        	}
        }
    	// Example: with a cached reply and a last check earlier today, daysBetween gives 0, no
    	// request is made, and deliverResult receives null.
    	if(Secmail.getCachedUpdateInfo()!=null && Secmail.getLastUpdateCheckTime() != 0 && daysBetween(new Date(Secmail.getLastUpdateCheckTime()),new Date())<1)
    		return null;
    	
    	if(NetworkHelper.isNetworkAvailable(app)){
            InputStream inputStream = null;
	        // When the security type is "ibc", the package address is requested instead of the
	        // descriptor address; onServer can redirect either one.
	        boolean isI = Secmail.getSecurityType().equals("ibc");
        	String urlString = onServer(isI?FULL_PACKAGE_URL : INI_URL);
        	// The timestamp makes each request URL unique, so intermediate caches cannot serve an
        	// earlier reply.
        	urlString += "?t=" + System.currentTimeMillis();
        	AccountManager am = AccountManager.getInstance(Secmail.getInstance());
        	// The IBC setting is sent only when it differs from the default; an encoding failure
        	// just leaves the parameter off.
        	if(!am.getIbcSetting().equals(am.getDefaultIbcSetting())){
	        	try {
	        		urlString += "&IBC=" + URLEncoder.encode(am.getIbcSetting(), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	String result = null;
	        try
	        {
                inputStream = openUrlStream(urlString);;
	            byte[] data = readAllBytes(inputStream);
	            if (data.length > 0) {
	                result = new String(data,"utf-8");
	            }
	        }
	        catch (Exception e)
	        {
	            e.printStackTrace();
	            // A network or read failure ends the check before the check time is recorded, so
	            // the next run tries again.
	            return null;
	        }
            finally {
	        	if (inputStream != null) {
	        		try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        }
	        
	        //Save the update datetime
	        Secmail.setLastUpdateCheckTime(new Date().getTime());

	        // The check time was already set above, before decryption, so a reply that fails to
	        // decrypt still counts as today's check.
	        SharedPreferences sp = AccountManager.getInstance(app).getPreferences();
	        SharedPreferences.Editor editor = sp.edit();
	        Secmail.save(editor);
	        editor.commit();
	        
	        // 数据需要解密
	        fileInfo = null;
	        byte[] content;
	        try {
	        	// The body is Base64 text whose decoded bytes are Triple DES ciphertext; the
	        	// decrypted bytes are UTF-8 JSON for RequestFileInfo. A null result from an empty
	        	// body makes decoding throw, which returns null.
	        	content = decrypt3Des(DES_KEY.getBytes(), Base64.decode(result, 0));
				if ( content == null) return null;
				response = "";
			} catch (Exception e) {
				return fileInfo;
			}
			try {
				response = new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Empty plaintext gives null rather than an invalid RequestFileInfo.
			if (response == null || response.equals(""))
				return null;
			fileInfo = new RequestFileInfo(true,response);
	        // Any non-empty decrypted reply is cached, even one that RequestFileInfo judged
	        // invalid.
	        Secmail.setCachedUpdateInfo(response);
	        return fileInfo;
    	}
		// With no network the result is null, so the listener is not called.
		return null;
		
    }
    
    protected void deliverResult(RequestFileInfo result){
    	if(result==null){
    		return ;
    	}
    	
    	if(result!=null && result.valid){
            listener.onUpdateAvailable(result);
            return ;
        }
    	listener.onUpdateUnavailable();
    }

	@Override
	protected RequestFileInfo doInBackground(Void... params) {
		// Runs off the main thread, which is where the blocking network read in checkUpdate
		// belongs.
		return checkUpdate(params);
	}

	@Override
	protected void onPostExecute(RequestFileInfo result){
		deliverResult(result);
	}

}
