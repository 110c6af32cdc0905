package net.renrira.smail.eas.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.renrira.smail.download.DownloadListener;
import net.renrira.smail.helper.DecodingInputStream;

/**
 * Simple parser to collect attachment data (returned as a byte stream) and write it to an output stream.
 */
public class AttachmentFetchParser extends WbxmlParser {
    private static final int BUFFER_SIZE = 16*1024;
    private final OutputStream output;
    private DownloadListener listener;
    private int status = 0;

    public AttachmentFetchParser(InputStream in, OutputStream attachmentOutput,DownloadListener listener) {
        super(in);
        output = attachmentOutput;
        this.listener = listener;
    }

    /**
     * Copy bytes from the input stream to the output stream in 16K chunks. This could be used
     * for decoded or undecoded (e.g. base64) data; it does no conversion.
     */
    public static void copyStream(InputStream instream, OutputStream outstream)
            throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        while (true) {
            // A return of 0 is written and the loop continues; only a negative return ends the
            // copy.
            int read = instream.read(bytes, 0, BUFFER_SIZE);
            if (read < 0)
            {
                break;
            }
            outstream.write(bytes, 0, read);
        }
    }
    
    /**
     * Like copyStream, but reports progress to the listener and fails once it is cancelled.
     */
    public static void copyStreamCancelable(InputStream instream, OutputStream outstream,DownloadListener listener)
            throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        // listener is dereferenced here before the null check below, so it must not be null.
        while (listener.isCancelled() == false) {
            int read = instream.read(bytes, 0, BUFFER_SIZE);
            if (read < 0)
            {
                return;
            }
            outstream.write(bytes, 0, read);
            if (listener != null)
            {
                listener.onProgress(read);
            }
        }
        // Reached only after cancellation; the output may already hold a partial file.
        throw new IOException("DownLoadStoped");
    }

    
    private void parseFetch() throws IOException {
        while (nextTag(1291) != END) {
            if (tag == 1292) {
            	// Attachment data is decoded as it streams through into the output.
            	copyStreamCancelable(new DecodingInputStream(getStream()), output, this.listener);
            } else {
                skip();
            }
        }
    }
    
    private void parseFetchData() throws IOException {
        while (nextTag(1286) != END) {
            if (tag == 1291) {
            	parseFetch();
            } else {
                skip();
            }
        }
    }

    private void parseRoot() throws IOException {
        while (nextTag(1294) != END) {
            if (tag == 1286) {
            	parseFetchData();
            } else {
                skip();
            }
        }
    }
    
    public int getStatus() {
    	return this.status;
    }

    /**
     * Reads the stream, keeping the status and copying attachment data to the output.
     * Other XML data is skipped.
     */
    @Override
    public boolean parseResponse() throws IOException {
        if (nextTag(0) != 1285) {
            throw new IOException();
        }
        while (nextTag(0) != END) {
        	if(tag == 1293){
        		int status = readInt();
        		this.status = status;
        	}else if(tag == 1294){
        		parseRoot();
        	}else{
        		skip();
        	}
        }

        // Always false; the outcome is available through getStatus() and the written output.
        return false;
    }
}
