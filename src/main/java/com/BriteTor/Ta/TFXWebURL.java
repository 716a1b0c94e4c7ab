/*
 * Stores a titled web link in a small file and reads it back. The file is a fixed header string
 * followed by the title and then the URL, both written and read through the shared SeedX string
 * encoder. makeWebShareFile writes that layout to a newly named temp file and returns its path.
 * readFromFile loads a whole file, checks the header and decodes the two strings. Both return null
 * on any failure.
 */
package com.BriteTor.Ta;

import com.BriteTor.Ta.Crypto.SeedXHelperCSS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class TFXWebURL
{
    private static final String TAG = "TFXWebURL";
    
    public synchronized String getTitle() { return title; }
    private final String title;
    public synchronized String getWebURL() { return webURL; }
    private final String webURL;
    
    /**
     * Every file must start with this exact text, so changing it makes files written earlier fail
     * the header check.
     */
    private static final String kTFXWebURLHeader = "TommsFactory WebEscote Data File Ver 1.7";
    
    /**
     * Private, so instances come only from readFromFile.
     */
    private TFXWebURL(final String title, final String webURL)
    {
        this.title = title;
        this.webURL = webURL;
    }
    
    public static TFXWebURL readFromFile(final String tfxFile)
    {
        TFXWebURL res = null;
        try
        {
            final FileInputStream fis = new FileInputStream(tfxFile);
            final byte[] data;
            try
            {
                // The buffer is sized once from available() and filled in one read; a short read
                // is only logged, and parsing then goes on.
                final int size = fis.available();
                data = new byte[size];
                final int readLen = fis.read(data);
                if(readLen != size)
                {
                    final Exception e = new Exception("TFXWebURL-readFromFile-stream read error : " + readLen + " != " + size);
                    e.printStackTrace();
                }
            }
            finally
            {
                fis.close();
            }
            final ByteBuffer bb = new ByteBuffer(data);
            // A mismatched header throws into the catch below, so the caller gets null.
            if(!kTFXWebURLHeader.equals(bb.readStringUseLength(80)))
            {
                throw new Exception("TFXWebURL-readFromFile-kTFXWebURLHeader mismatched");
            }
            // Title is decoded before URL, the same order makeWebShareFile writes them.
            final String webTitle = SeedXHelperCSS.INSTANCE.getSeedXUtil().readNoSizeEncString(bb, true);
            final String webURL = SeedXHelperCSS.INSTANCE.getSeedXUtil().readNoSizeEncString(bb, true);
            res = new TFXWebURL(webTitle, webURL);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            res = null;
        }
        return res;
    }
    
    public static String makeWebShareFile(final String title, final String url)
    {
        String tempTFXFile = null;
        try
        {
            // Gives a name part such as "WebTemp03-14 09.05.07"; the random UUID before it keeps
            // names apart within the same second.
            final String now = new SimpleDateFormat("'WebTemp'MM-dd HH.mm.ss", Locale.getDefault()).format(new Date());
            final String fileName = UUID.randomUUID().toString() + "_" + now + ".tfw";
            
            tempTFXFile = ContentManager.getBaseTempPath() + "/" + fileName;
            // The folder is created first so the output stream can be opened.
            Functions.MakeFolder(ContentManager.getBaseTempPath());
            Functions.DeleteFile(tempTFXFile);
            
            final FileOutputStream fos = new FileOutputStream(new File(tempTFXFile));
            try
            {
                final ByteBuffer bb = new ByteBuffer(2048);
                bb.writeString(kTFXWebURLHeader, false);
                SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW(title, bb, false);
                SeedXHelperCSS.INSTANCE.getSeedXUtil().writeEncStringW(url, bb, false);
                
                // Only bytes up to the write index are written, not the whole buffer.
                fos.write(bb.GetData(), 0, bb.getCurrentWriteIndex());
            }
            finally
            {
                fos.close();
            }
        }
        catch (Exception e)
        {
            // Failures are not logged here; the caller only sees null.
            tempTFXFile = null;
        }
        
        return tempTFXFile;
    }

}
