/*
 * Holds a whole download's total size, how much is complete, and its source URL, plus a text form
 * for logging.
 */
package net.renrira.smail.update;

/**
 * 下载wap实体类
 *
 */
public class LoadInfo {
    /**
     * Public, unlike the other fields, so it can be read or assigned directly as well as through
     * the accessors.
     */
    public int fileSize;  
    private int complete;
    private String urlString;
  
    public LoadInfo(){
    	
    }
    
    public LoadInfo(int fileSize, int complete, String urlString) {  
        this.fileSize = fileSize;  
        this.complete = complete;  
        this.urlString = urlString;
    }
    
    public int getFileSize() {  
        return fileSize;  
    }
    
    public void setFileSize(int fileSize) {  
        this.fileSize = fileSize;  
    }
    
    public void setUrlString(String urlString){
    	this.urlString = urlString;
    }
    
    public int getComplete() {  
        return complete;  
    }  
  
    public void setComplete(int complete) {  
        this.complete = complete;  
    }  
  
    public String getUrlString() {  
        return this.urlString;  
    }  
  
    @Override  
  
    public String toString() {  
        // Unlike DownloadInfo's text form, this one includes the URL.
        return "LoadInfo [fileSize=" + fileSize + ", complete=" + complete  
                + ", urlstring=" + urlString + "]";  
    }  
}
