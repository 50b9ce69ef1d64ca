/*
 * Appends raw bytes to a trace file chosen by type. Every write, flush and close call goes
 * straight to the one FileOutputStream opened by the constructor, so callers must close each
 * Logger.
 */
package com.zallato.hd.remote.analytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Logger {
    private String mPath;
    private FileOutputStream mOutputStream;
    private int mType;

    public Logger(int type) throws FileNotFoundException {
        mType = type; 
        // The path depends only on type, so loggers with equal type share one file.
        mPath = "/storage/sdcard0/p" + type + ".trace";
        // Passing true opens the file in append mode, so earlier traces are kept; the constructor
        // throws FileNotFoundException if the file cannot be opened.
        mOutputStream = new FileOutputStream(new File(mPath), true);
    }
    
    public void flush() throws IOException {
        mOutputStream.flush();
    }
    
    public void close() throws IOException {
        mOutputStream.close();
    }

    public void write(int i) throws IOException {
        mOutputStream.write(i);
    }
    
    public void write(byte[] buffer) throws IOException {
        mOutputStream.write(buffer);
    }
    
    public void write(byte[] buffer, int offset, int size) throws IOException {
        mOutputStream.write(buffer, offset, size);
    }
    
    public boolean uploadIfNeeded() {
        if(!isConnected()) {
            return false;
        }
        
        return true;
    }
    
    private boolean isConnected() {
        return true;
    }
}
