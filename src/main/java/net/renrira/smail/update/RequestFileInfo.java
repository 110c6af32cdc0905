/*
 * Turns the update server's JSON reply into the details of an available package and decides
 * whether the running version must update. The two-argument constructor reads the fields. When
 * required values are missing or the JSON is malformed, it marks the result invalid and sets a
 * message for the user. It then expands the forceupdate setting into numeric ranges and works out
 * where the package will be saved. isInForceUpdateRange compares a version string against those
 * ranges. The class is Parcelable so it can travel in an Intent to the download service.
 */
package net.renrira.smail.update;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestFileInfo implements Parcelable {

	/**
	 * False when the check failed or the reply was unusable; UpdateChecker reports an update only
	 * when this is true.
	 */
	public boolean valid;//检查更新是否成功
    public String statusMessage;//更新信息内容
	
	public String url;// 下载地址,服务器返回
    public String storageDir;  //apk下载到本地的存储目录
    public String apkFilePath; //apk下载到本地的完整路径
	public String description;//升级说明,服务器返回
	public String checksum;//安装包校验码,服务器返回
	public int versionCode;//版本号,服务器返回
	public String versionName;//版本名称,服务器返回
	public String size;//安装包大小,服务器返回
	public String forceUpdate; //强制升级的版本
	/**
	 * Flattened pairs: element 2i is the lower bound and element 2i+1 the upper bound of the i-th
	 * range.
	 */
	public float[] forceUpdateRanges; //强制升级的版本区间列表
	
	private static final String APK_RELATIVE_PATH = "/360jiamiyou/secmail.apk";

	public RequestFileInfo(){
		
	}
	
    /**
     * When valid is false, the response is kept only as the status message and nothing is parsed.
     */
    public RequestFileInfo(boolean valid,String response){
        if(valid){
    	   try
           {
               this.valid =valid;
               statusMessage =response;
               JSONObject dataResponse = new JSONObject(response);
               url = dataResponse.getString("url");
               description = dataResponse.getString("description");
               checksum = dataResponse.getString("checksum");
               versionCode = dataResponse.getInt("versionCode");
               versionName = dataResponse.getString("versionName");
               size = dataResponse.getString("size");
               // Each getter throws JSONException for a missing key, which reaches the catch below
               // and sets valid to false.
               forceUpdate = dataResponse.getString("forceupdate");
               
               // Parsing continues after this check, so ranges and paths are filled in even for a
               // reply judged invalid.
               if(versionCode <= 0 || versionName == null ||versionName.equals("")||checksum==null||checksum.equals("")||url==null||url.equals(""))
               {
            	   this.valid=false;
                   statusMessage = "更新信息有误，请重试";
               }
               
               parseForceUpdateRanges();
               resolveStoragePaths(); //init storage paths
           }
           catch(JSONException e)
           {
               e.printStackTrace();
               this.valid = false;
               this.statusMessage = "数据解析错误，请重新检查更新";
           }
        }else{
        	this.valid =valid;
            statusMessage =response;
        }
    }
    
    /**
     * parse the force update range configured, "min-max" or a single version, separated by ';'
     */
    final void parseForceUpdateRanges() {
		if ( forceUpdate!=null && !forceUpdate.equals("")) {
			
			// Example: "5.0-5.3;6.0" splits into two pieces and gives the array {5.0, 5.3, 6.0,
			// 6.0}.
			String[] ranges = forceUpdate.split(";");
			forceUpdateRanges = new float[ranges.length*2];
			
			float tmpMin = 0;
			float tmpMax = 0;
			for ( int i=0; i<ranges.length; i++ ) {
				
				String[] minMax = ranges[i].split("-");
				// A single version becomes a range whose lower and upper bounds are equal.
				if ( minMax.length == 1 ) {
					tmpMin = Float.parseFloat(minMax[0]);
					tmpMax = tmpMin;
				}
				
				if ( minMax.length == 2 ) {
					tmpMin = Float.parseFloat(minMax[0]);
					tmpMax = Float.parseFloat(minMax[1]);
				}
				
				forceUpdateRanges[i*2]=tmpMin;
				forceUpdateRanges[i*2+1]=tmpMax;
			}
		}
	}
	
    /**
     * calculate the paths for downloaded apk and its storage directories
     */
    public void resolveStoragePaths(){
    	
        String storageDir = null;
		// Without mounted external storage the package goes under the device data directory;
		// otherwise it goes under the public Downloads directory.
		if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
		     //sdcard is not available
			storageDir =Environment.getDataDirectory().getAbsolutePath();
		}else{
			storageDir =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		}
		
		this.storageDir = storageDir;
		// A fixed relative file name is appended, so every update uses the same target path.
		apkFilePath = storageDir+APK_RELATIVE_PATH;
	}
	
    /**
     * judge if currentVersion(such as 6.0) in forceUpdateRanges or not
     */
	public boolean isInForceUpdateRange(String currentVersion) {
		
		boolean force = false;
		
		if ( forceUpdateRanges != null ) {
		
			// Versions are compared as floats, so the string must parse as a number. Example: with
			// {5.0, 5.3, 6.0, 6.0}, "5.2" falls in the first pair and gives true, while "5.5"
			// matches no pair and gives false.
			float currentVersionNum = Float.parseFloat(currentVersion);
			for ( int i=0; i<forceUpdateRanges.length; i+=2 ) {
				if ( currentVersionNum >= forceUpdateRanges[i] && currentVersionNum <= forceUpdateRanges[i+1] ) {
					force = true;
					break;
				}
			}
		}
		
		return force;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// valid travels as one byte, 1 or 0. The reading side must take the values back in exactly
		// the order they are written here.
		dest.writeByte((byte)(valid ? 1:0));
		dest.writeString(url);
		dest.writeString(storageDir);
		dest.writeString(apkFilePath);
		dest.writeString(description);
		dest.writeString(checksum);
		dest.writeInt(versionCode);
		dest.writeString(versionName);
		dest.writeString(size);
		dest.writeString(forceUpdate);
	}

    public static final Parcelable.Creator<RequestFileInfo> CREATOR = new RequestFileInfoCreator();

}
