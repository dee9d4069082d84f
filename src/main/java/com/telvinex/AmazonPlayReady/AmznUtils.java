/*
 * Static helpers for the PlayReady code: hex logging of byte arrays, building ints from bytes in
 * either byte order, 32-bit byte swaps, reading a stream into text and writing text files. All
 * file writes share one static output folder, made lazily with a timestamp in its name and kept
 * until reset clears it.
 */
package com.telvinex.AmazonPlayReady;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

class AmznUtils {
    private static final String      TAG = "@@@AmznPlayerUtils";
    private static String            OUTPUT_DIR = null;
    private static boolean           ERROR_LOG = false;

    public static void reset(){
        OUTPUT_DIR = null;
        enableErrorLog(false);
    }

    public static void enableErrorLog(boolean isEnable){
        ERROR_LOG = isEnable;
    }

    /**
     * Each byte is padded to width 2 with a space, not a zero, so 0x05 prints as a space and 5,
     * and -1 prints as ff; the pairs are joined with no separators.
     */
    public static void printHexByteArray(byte val[]) {
        String st = "";
        for (int x = 0; x < val.length; x++) {
            st += String.format("%2x", val[x]);
        }

        Log.v(TAG, st);
    }

    public static int byteToInt32(byte[] buf, int pos, boolean bigEndian) {
        return byteToInt(buf, pos, 4, bigEndian);
    }

    public static int byteToInt16(byte[] buf, int pos, boolean bigEndian) {
        return byteToInt(buf, pos, 2, bigEndian);
    }

    /**
     * All bytes from pos to pos+lengthInByte-1 must lie in buf. For bytes 12 34, big-endian gives
     * 0x1234, and little-endian, which reads from the highest index down, gives 0x3412.
     */
    public static int byteToInt(byte[] buf, int pos, int lengthInByte, boolean bigEndian) {
        int ret = 0;
        if (!bigEndian) {
            for (int i = lengthInByte - 1; i >= 0; i--) {
                ret |= (buf[pos + i] & 0xFF);
                if (i > 0)
                    ret <<= 8;
            }
        } else {
            for (int i = 0; i <= lengthInByte - 1; i++) {
                ret |= (buf[pos + i] & 0xFF);
                if (i < lengthInByte - 1)
                    ret <<= 8;
            }
        }
        return ret;
    }

    /**
     * Each call replaces the file's contents; write errors are only logged.
     */
    public static void writeFile(String filename, String data, boolean isLastRecord) {
        createOutputDirectory();

        File file = new File(OUTPUT_DIR + "/" + filename);

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(data);
            if (isLastRecord)
                writer.write("\n");
        } catch (Exception e) {
            Log.v(TAG, "Failed to write file " + filename);
        }
    }

    /**
     * readLine drops line endings, so lines run together with no separator; a read error returns
     * whatever was read so far.
     */
    public static String getStringFromInputStream(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return builder.toString();
    }

    /**
     * If mkdirs fails, even because the folder already exists, OUTPUT_DIR stays null and the next
     * call tries again with a new timestamp.
     */
    private static void createOutputDirectory() {
        if (OUTPUT_DIR == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

            String dir = "/sdcard/osmp/" + sdf.format(new Date());

            File outputDir = new File(dir);
            if (outputDir.mkdirs()) {
                OUTPUT_DIR = dir;
                Log.v(TAG, "Set error log directory to " + dir);
            }
        }
    }

    /**
     * 0x11223344 becomes 0x44332211; the unsigned shift stops the old top byte from
     * sign-extending.
     */
    public static int convertEndian(int nSize)
    {
        return nSize << 24 | (nSize << 8) & (255 << 16) | (nSize >> 8) & (255 << 8) | (nSize >>> 24); // Swap 32-bit to little Endian
    }

    /**
     * nSize[3] becomes the top byte, so bytes 44 33 22 11 give 0x11223344; arrays that are not 4
     * bytes long give 0.
     */
    public static int convertEndian(byte[] nSize)
    {
        int nLen = 0; // Swap 32-bit length bigEndian-littleEndian big to little
        if(nSize.length != 4)
           return nLen;
       
        nLen |=  nSize[3] & 0xFF;
        for(int i=2; i>=0 ; i--)
        {   
            nLen = nLen << 8;    
            nLen += nSize[i] & 0xFF;
        }
        return nLen;
 }

}
