/*
 * Column-name constants for the download_info table. DownloadDao writes the same names directly
 * into its SQL strings rather than using these constants.
 */
package net.renrira.smail.update;

public interface DownloadColumns {
    public static final String COLUMN_ID = "_id";  
    public static final String COLUMN_THREAD_ID = "thread_id";  
    public static final String COLUMN_START_POS = "start_pos";  
    public static final String COLUMN_END_POS = "end_pos";
    public static final String COLUMN_COMPLETE_SIZE = "compelete_size"; 
    public static final String COLUMN_URL = "url"; 
}
