/*
 * Stores per-thread download progress rows in the download_info table so that a download of one
 * URL can be resumed. Callers get the single shared instance through getInstance. They insert one
 * row per thread, update each row's completed size as bytes arrive, query the rows by URL to
 * resume, and delete them once the download finishes. Every operation opens a new database through
 * openDatabase and closes it in its finally block. All public operations are synchronized on the
 * shared instance, so their open, use and close cycles never overlap.
 */
package net.renrira.smail.update;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作download表
 *
 */
public class DownloadDao {
	  
    /**
     * Context passed to DownloadDatabaseHelper on every open; it comes only from the first
     * getInstance call.
     */
    private Context context = null;  
   
    private static DownloadDao instance = null;  
    private DownloadDao(Context context) {  
        this.context = context;  
    }  
  
    /**
     * Creates the instance on the first call. Later calls return that instance, and their context
     * argument is ignored.
     */
    public static DownloadDao getInstance(Context context) {  
        if (instance == null) {  
            instance = new DownloadDao(context);  
        }  
        return instance;  
    }  
  
    /**
     * Builds a new helper on each call and returns its database, or null if opening throws. On
     * null, the caller's try/catch absorbs the exception raised when it first uses db.
     */
    public SQLiteDatabase openDatabase() {  
    	SQLiteDatabase db = null;
    	try{
	        DownloadDatabaseHelper helper = new DownloadDatabaseHelper(context);  
	        db = helper.getReadableDatabase();
    	}catch(Exception e){
    		
    	}
        return db;
    }  
  
    /** 
     * 更新download_info表中一个线程数据的完成信息 
     *  
     * @param threadid 
     * @param completeSize 
     * @param url 
     */  
    public synchronized void updateCompleteSize(int threadid, int completeSize,String url) {  
        // Changes only compelete_size, on the row that matches both the thread id and the URL. The
        // start and end positions keep their inserted values.
        SQLiteDatabase db =  openDatabase();;  
        try {  
            db.execSQL(  
                    "update download_info set compelete_size=? where thread_id=? and url=?",  
                    new Object[] { completeSize, threadid ,url});  
        } catch (Exception e) {  
            e.printStackTrace(); 
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
        }
    }  

  
    /** 
     * 添加一组下载信息DownloadInfo到download_info表中 
     *  
     * @param downloadInfos 
     */  
    public synchronized void insertDownloadInfos(List<DownloadInfo> downloadInfos) {  
        SQLiteDatabase db =  openDatabase();  
        try {  
            // Runs one insert per thread segment with no transaction, so an exception partway
            // through leaves the earlier rows stored.
            for (DownloadInfo downloadInfo : downloadInfos) {  
                db.execSQL(  
                                "insert into download_info(thread_id,start_pos,end_pos,compelete_size,url) values (?,?,?,?,?)",  
                                new Object[] { downloadInfo.getThreadId(),  
                                		downloadInfo.getStartPos(),  
                                		downloadInfo.getEndPos(),  
                                		downloadInfo.getCompleteSize(),  
                                		downloadInfo.getUrl() });  
            }  
        } catch (Exception e) {  
            e.printStackTrace(); 
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
        }
    }  

    /** 
     * 下载地址在数据库中是否尚无记录
     */  
    public synchronized boolean isNewUrl(String url) {
    	// Stays -1 if the query fails; like a count of 0, it makes the method report the URL as
    	// new.
    	int ret =-1;
        SQLiteDatabase db =  openDatabase(); 
        Cursor cursor = null;
        try {  
            // 获得游标  
            cursor = db  
                    .rawQuery(  
                            "select count(*)  from download_info where url=?",  
                            new String[] { url });  
            // count(*) always yields one row, so this reads how many thread rows are stored for
            // the URL.
            if (cursor.moveToFirst()) {  
                ret = cursor.getInt(0);
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }  
        // Example: 3 stored rows give false, so the download resumes; 0 rows, or a failure that
        // leaves -1, give true.
        if(ret<=0)
        	return true;
        return false;
    }
    
    /** 
     * 查看某下载地址的数据库信息
     *  
     * @param urlstring 
     */  
    public synchronized List<DownloadInfo> queryByUrl(String urlstring) {  
        // Returned empty, never null, when nothing matches or the query fails, so callers can
        // iterate it directly.
        List<DownloadInfo> downloadInfos = new ArrayList<DownloadInfo>();  
        SQLiteDatabase db =  openDatabase(); 
        Cursor cursor = null;
        try {  
            // 获得游标  
            cursor = db  
                    .rawQuery(  
                            "select thread_id,start_pos,end_pos,compelete_size,url from download_info where url=?",  
                            new String[] { urlstring });  
            while (cursor.moveToNext()) {  
                // The cursor indexes follow the select list: thread id, start, end, completed
                // size, URL.
                DownloadInfo downloadInfo = new DownloadInfo(  
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getString(4));  
                downloadInfos.add(downloadInfo);  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }  
        return downloadInfos;  
    }  
  
    /** 
     * 下载完成后删除数据库中的数据 
     *  
     * @param url 
     */  
    public synchronized void delete(String url) {  
        SQLiteDatabase db =  openDatabase(); 
        try {  
            // Removes every thread row for the URL in a single statement.
            db.delete("download_info", "url=?",  
                    new String[] { url });  
        } catch (Exception e) {  
            e.printStackTrace(); 
        } finally {
            if (db != null) {
                db.close();
                db = null;
            }
        }
    }  
}
