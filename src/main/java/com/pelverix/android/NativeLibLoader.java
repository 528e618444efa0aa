package com.pelverix.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a native lib into the application.
 */
final class NativeLibLoader {
    
    /** 
     * Copies a raw resource holding a native library into a temporary file
     * in the application's files directory and loads it from there.
     * 
     * @param id The raw resource id of the native library
     * @param context The application's context
     * @return Whether the library was loaded successfully
     */
    public static boolean loadLibraryFromResource(int id, Context context) {
        boolean ret = false;
        String tempLibFilePath = null;
        try {
            File npTempFile = File.createTempFile("npa", ".so", context.getFilesDir());
            npTempFile.deleteOnExit();
            
            if (!npTempFile.exists()) {
                throw new FileNotFoundException("File " + npTempFile.getAbsolutePath() + " does not exist.");
            }
            byte[] nativeLibrarySource = readResource(id, context); 
            FileOutputStream tmpLibraryFile = new FileOutputStream(npTempFile);
            tmpLibraryFile.write(nativeLibrarySource);
            tmpLibraryFile.close();
            
            tempLibFilePath = npTempFile.getAbsolutePath();
            if (tempLibFilePath == null) {
                return ret;
            }
        } catch (Exception ex) {
            NpLog.debug("loadLibraryFromResource: Failed to copy recource, resource id - " + id + ", Exception - " + ex.getMessage());
            return ret;
        }
        
        try {
            System.load(tempLibFilePath);
        } catch (UnsatisfiedLinkError error) {
            NpLog.debug("loadLibraryFromResource: Failed to load library, resource id - " + id + ", Error - " + error.getMessage());
            return ret;
        }
        return true;
    }
    
    /**
     * Attempt to load a resource by ID.
     * @param resID - the resource id
     * @return The resource content in byte array.
     */
    private static byte[] readResource(int resID, Context context) {
        InputStream is = context.getResources().openRawResource(resID);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4 * 1024];
        int bytesRead = 0;
        
        while (true) {
            try {
                bytesRead = is.read(buf, 0, buf.length);
                if (bytesRead == -1) {
                    break;
                }
                baos.write(buf, 0, bytesRead);
            } catch (IOException e) {
                NpLog.error("Failed during native load copy resource, exeption - " + e.getMessage());
                baos = null;
                break;
            }
        }
        try {
            is.close();
        } catch (IOException e) {
            // nothing is left to read
        }
        
        if (baos != null) {
            try {
                baos.flush();
            } catch (IOException e) {
                // flushing an in-memory stream does not fail
            }
        } else {
            return null;
        }
    
        return baos.toByteArray();
    }
    
    /**
     * The CPU ABI names.
     */
    static enum CpuAbi {
        ARMABI_V7A("armeabi-v7a"), 
        ARMABI("armeabi"),
        X86("x86"), 
        MIPS("mips");

        private String abiName;
        private CpuAbi(String name) {
            abiName = name;
        }
        
        public static CpuAbi fromAbiName(final String name) {
            for (CpuAbi abi : values()) {
                if (abi.abiName.equalsIgnoreCase(name)) {
                    return abi;
                }
            }
            throw new IllegalArgumentException();
        }
        
        @Override
        public final String toString() {
            return abiName;
        }
    }
}
