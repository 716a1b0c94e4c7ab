/*
 * Static helpers for path strings, files, bitmaps and hex text. The only shared state is the hex
 * digit table. The path helpers split on the last '/', '\' or '.' and return "" when the separator
 * they need is missing. Three loaders measure an image in a bounds-only decode, choose a reduction
 * and decode again. Each returns a RescaledBitmapParam holding the bitmap, the original size and
 * the ratio of original width to reduced width, and the two loadRescaledImageFile overloads also
 * pass the bitmap through rotateBitmap with its EXIF orientation.
 */
package com.BriteTor.Ta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.WindowManager;

import com.BriteTor.Ta.Utils.Logout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Functions {

	private static final String TAG = "Functions";
	
	/**
	 * Text after the last '.', so "photo.tar.gz" gives "gz". The dot is searched across the whole
	 * string, so "dir.v2/file" gives "v2/file", and a string with no dot gives "".
	 */
	static public String GetFileExt(String p_szFileName) {
		String l_szExt="";
		int idx = p_szFileName.lastIndexOf('.');
		if(idx<0) return l_szExt;
		
		return p_szFileName.substring(idx + 1);
	}
	/**
	 * Text after the last '/', e.g. "/sdcard/a/b.jpg" gives "b.jpg"; a string with no '/' comes
	 * back whole.
	 */
	static public String GetFileNameNExt(String p_szPathNFileNameNExt) {
		int idx = p_szPathNFileNameNExt.lastIndexOf('/');
		if(idx<0) return p_szPathNFileNameNExt;
		
		return p_szPathNFileNameNExt.substring(idx + 1);
	}
	
	/**
	 * Splits on the last backslash instead, so C:\dir\b.jpg gives b.jpg.
	 */
	static public String GetFileNameNameExt(String p_szPathNFileNameNExt) {
		int idx = p_szPathNFileNameNExt.lastIndexOf('\\');
		if(idx<0) return p_szPathNFileNameNExt;
		
		return p_szPathNFileNameNExt.substring(idx + 1);
	}

	/**
	 * Byte length of the UTF-16LE encoding, two bytes per char, so "abc" gives 6. A null string
	 * throws inside the try and yields 0.
	 */
	static public int GetStrLength(String p_sTemp) {
		int l_nLen = 0;
		try {
			byte[] l_baVTemp = (p_sTemp).getBytes("UTF-16LE");
			l_nLen = l_baVTemp.length;
		} catch (Exception e) {
			
		}
		return l_nLen;
	}
	
	/**
	 * Name with the last extension removed: "/a/photo.jpg" gives "photo" and "/a/readme" gives
	 * "readme". A name whose only dot is at index 0, such as ".nomedia", gives "".
	 */
	static public String GetOnlyFileName(String p_szPathNFileNameNExt) {
		String l_szFileNameNExt = GetFileNameNExt(p_szPathNFileNameNExt);
		int idx = l_szFileNameNExt.lastIndexOf('.');
		if(idx<0) return l_szFileNameNExt;
		
		if(idx<1) return "";
		
		return l_szFileNameNExt.substring(0,idx);
	}
	
	/**
	 * Whole path minus its last extension: "/a/b.txt" gives "/a/b". Gives "" when there is no dot
	 * or when the only dot is the first character.
	 */
	static public String GetPathNFileName(String p_szPathNFileNameNExt) {
		int idx = p_szPathNFileNameNExt.lastIndexOf(".");
		
		if(idx<1) return "";
		
		return p_szPathNFileNameNExt.substring(0,idx);		
	}

	/**
	 * Part before the last '/': "/a/b.txt" gives "/a", while "/b.txt" (slash at index 0) and
	 * "b.txt" give "".
	 */
	static public String GetPath(String p_szPathNFileNameNExt) {
		int idx = p_szPathNFileNameNExt.lastIndexOf("/");
		
		if(idx<1) return "";
		
		return p_szPathNFileNameNExt.substring(0,idx);		
	}
	
	/**
	 * File.length() reports 0 for a missing file, so -1 comes only from an exception, as with a
	 * null path.
	 */
	static public long GetFileSize(String p_szPathNFileNameNExt) {
		
		try {
			File file = new File(p_szPathNFileNameNExt);
			
			return file.length();
		} catch(Exception e) {
			return -1;
		}
	}
	
	/**
	 * Drops the text after the last '/', then returns the segment after the next '/' back.
	 * "/abc/def" gives "abc" and "abc/def/" gives "def", but "abc/def" gives "" because no second
	 * '/' remains.
	 */
	public static String GetFirstFolder(String p_szFolder){
		//abc/def/ghi/jkl 였을경우 ghi 폴더명  리턴
		
		String l_szFolder = "";
		int idx = p_szFolder.lastIndexOf('/');
		if(idx<0) return l_szFolder;
		
		l_szFolder = p_szFolder.substring(0, idx);
		
		idx = l_szFolder.lastIndexOf('/');
		if(idx<0) return "";
		
		l_szFolder = l_szFolder.substring(idx + 1);
		
		return l_szFolder;
	}
	
	/**
	 * Returns null when a decode yields no bitmap. The declared OutOfMemoryError can escape from
	 * the pixel decode.
	 */
	public static RescaledBitmapParam loadRescaledBitmap( Context context, String filePath )  throws Exception, OutOfMemoryError {
		
		RescaledBitmapParam param = new RescaledBitmapParam();
        
        BitmapFactory.Options options = new BitmapFactory.Options();
       
        // 가로, 세로 사이즈를 구한다!
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Bounds-only pass: no pixels are allocated, and the size is then read from
        // options.outWidth and outHeight.
        com.BriteTor.Ta.Utils.BitmapFactory.decodeFile(filePath, options);
        
        WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        
        int imageWidth = display.getWidth();
        int imageHeight = display.getHeight();
        
        // imageWidth holds the shorter side, imageHeight the longer one
        if(imageWidth >= imageHeight) {
        	int nNum = imageWidth;
        	imageWidth = imageHeight;
        	imageHeight = nNum;
        }
        
        param.mnHeight = options.outHeight;
        param.mnWidth = options.outWidth;
        
        // Example: a 1080x1920 screen and a 4000x3000 image (width x height). 3000 exceeds 1080,
        // so the loop runs: scale 1 gives 3000/4000, both over their limits, so scale becomes 2.
        // That gives 1500/2000, still both over, so scale becomes 4. At 4 the height is 750, which
        // fits, so it stops. The loop ends once either side fits, so one side may stay larger than
        // the screen, and a 4000x1000 image keeps scale 1.
        int scale = 1;
        if( param.mnHeight > imageWidth || param.mnWidth > imageHeight  )
        {
            while( ( param.mnHeight / scale > imageWidth ) && ( param.mnWidth / scale > imageHeight ) )
                scale *= 2;
        }
         
        // Android reads one pixel in every scale along each side, so the 4000x3000 example decodes
        // to 1000x750.
        options.inSampleSize = scale;
        
        if( scale > 1 )
        {
        
            options.inJustDecodeBounds = false;
            
            Bitmap bitmap = com.BriteTor.Ta.Utils.BitmapFactory.decodeFile(filePath, options);
            
            if( bitmap == null )
            {
                return null;
            }
            
            param.mBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            
            if( param.mBitmap == null )
            {
                return null;
            }
            // In the example this is 4000/1000 = 4.0. Multiplying an x coordinate in the returned
            // bitmap by it gives the x coordinate in the source.
            param.dbRescaledRate = (double) param.mnWidth / (double) param.mBitmap.getWidth();
        }
        else
        {
            options.inJustDecodeBounds = false;
            Bitmap bitmap = com.BriteTor.Ta.Utils.BitmapFactory.decodeFile(filePath, options);
            if( bitmap == null )
            {
                return null;
            }
            param.mBitmap = bitmap;
            param.dbRescaledRate = 1.0;
        }
        
        return param;
	}
	
	
	/**
	 * Immutable result of getRecommendedImageScale: the factor and the truncated width and height
	 * it yields.
	 */
	public static class RecommendedSize {
		final float scale;
		final int width;
		final int height;
		RecommendedSize(float scale, int width, int height) {
			this.scale = scale;
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Bounds only. The factor is 5*1024*1024 = 5,242,880 divided by the pixel count. For 4000x3000
	 * (12,000,000 pixels) it is about 0.437, giving 1747x1310. Because the factor scales both
	 * sides, that size holds about 2.29 million pixels. Images under 5,242,880 pixels get a factor
	 * above 1.
	 */
	public static RecommendedSize getRecommendedImageScale(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        com.BriteTor.Ta.Utils.BitmapFactory.decodeFile( filePath, options );
        
        // reference pixel count the image is scaled against
        float l_fPixelToSize = 5 * 1024 * 1024;
        
        float fRate = l_fPixelToSize / (options.outHeight * options.outWidth);
        
        return new RecommendedSize(fRate, (int)(options.outWidth * fRate), (int)(options.outHeight * fRate));
        
	}
	
	/**
	 * The image is decoded at full size first, because inSampleSize stays at its default 1. Only
	 * then is it shrunk by the getRecommendedImageScale factor and turned to its EXIF orientation.
	 */
	public static RescaledBitmapParam loadRescaledImageFile( String filePath )  throws Exception, OutOfMemoryError {
		
		RescaledBitmapParam param = new RescaledBitmapParam();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // RGB_565 uses two bytes per pixel and has no alpha. The same options object is reused, so
        // the full decode gets this config too.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        com.BriteTor.Ta.Utils.BitmapFactory.decodeFile(filePath, options);
                
        param.mnHeight = options.outHeight;
        param.mnWidth = options.outWidth;
        
        // reference pixel count the image is scaled against
        float l_fPixelToSize = 5 * 1024 * 1024;
        
        // Only fRate below 1 leads to scaling, so images under 5,242,880 pixels are never
        // enlarged.
        float fRate = l_fPixelToSize / (options.outHeight * options.outWidth);
        
        options.inJustDecodeBounds = false;        
        Bitmap bitmap = com.BriteTor.Ta.Utils.BitmapFactory.decodeFile(filePath, options);
        
        if( bitmap == null )
        {
            return null;
        }
        
        //Exif orientation 값 참조하여 resize할 때 함께 반영한다.
        int exifOrientation = 0;
        // Any EXIF read failure leaves 0, which rotateBitmap treats as unknown and returns
        // unchanged.
        try {
            ExifInterface exif = new ExifInterface( filePath );
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);            
            Logout.d(TAG, "loadRescaledImageFile() old orientation = " + exifOrientation);
        } 
        catch ( Exception e )
        {
            exifOrientation = 0;
        }
        
        
        if(fRate < 1.0f) 
        {
	        Bitmap bmTemp = Bitmap.createScaledBitmap( bitmap, (int)(options.outWidth*fRate), (int)(options.outHeight*fRate), false);
	        
	        // When rotateBitmap builds a rotated copy it recycles bmTemp, so only the returned
	        // bitmap is valid afterwards.
	        param.mBitmap = rotateBitmap(bmTemp, exifOrientation);	        
	        if( param.mBitmap == null )
	        {
	            return null;
	        }
	        
	        // Uses the scaled width before rotation. For a 4000x3000 image tagged ROTATE_90, scaling
	        // gives 1747x1310 and rotating gives 1310x1747, so the rate is 4000/1747, about 2.29.
	        param.dbRescaledRate = (double) param.mnWidth / (int) (options.outWidth * fRate);
            
        }
        else
        {            
            // The rate stays 1.0 and is still based on the width before rotation, even when a
            // 90-degree turn swaps the sides.
            param.mBitmap = rotateBitmap( bitmap, exifOrientation );
            param.dbRescaledRate = 1.0;
        }
        Logout.d(TAG, "loadRescaledImageFile() outWidth: " + param.mnWidth + " outHeight: " + param.mnHeight);   
        Logout.d(TAG, "loadRescaledImageFile() rescaledWidth: " + param.mBitmap.getWidth() + " rescaledHeight: " + param.mBitmap.getHeight()); 
        Logout.d(TAG, "loadRescaledImageFile() rescaledRate: " + param.dbRescaledRate + " imageScale = " + fRate);
        
        return param;
	}


	/**
	 * Same steps as the path overload, through a read-only descriptor from the ContentResolver.
	 * Here an EXIF read failure is not caught and reaches the caller. The finally block closes the
	 * descriptor after the null returns and after exceptions as well.
	 */
	public static RescaledBitmapParam loadRescaledImageFile( Context context, Uri fileUri )  throws Exception, OutOfMemoryError {
		RescaledBitmapParam param = new RescaledBitmapParam();

		ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(fileUri, "r");
		try {
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// Both decodes and the EXIF read use this one descriptor.
		com.BriteTor.Ta.Utils.BitmapFactory.decodeFileDescriptor( fileDescriptor, null, options);

		param.mnHeight = options.outHeight;
		param.mnWidth = options.outWidth;

		// reference pixel count the image is scaled against
		float l_fPixelToSize = 5 * 1024 * 1024;

		float fRate = l_fPixelToSize / (options.outHeight * options.outWidth);

		options.inJustDecodeBounds = false;
		Bitmap bitmap = com.BriteTor.Ta.Utils.BitmapFactory.decodeFileDescriptor( fileDescriptor, null, options);

		if( bitmap == null )
		{
			return null;
		}

		//Exif orientation 값 참조하여 resize할 때 함께 반영한다.
		int exifOrientation = 0;
		exifOrientation = new ExifInterface( fileDescriptor ).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		Logout.d(TAG, "loadRescaledImageFile() old orientation = " + exifOrientation);

		if(fRate < 1.0f)
		{
			Bitmap bmTemp = Bitmap.createScaledBitmap( bitmap, (int)(options.outWidth*fRate), (int)(options.outHeight*fRate), false);

			param.mBitmap = rotateBitmap(bmTemp, exifOrientation);
			if( param.mBitmap == null )
			{
				return null;
			}

			param.dbRescaledRate = (double) param.mnWidth / (int) (options.outWidth * fRate);

		}
		else
		{
			param.mBitmap = rotateBitmap( bitmap, exifOrientation );
			param.dbRescaledRate = 1.0;
		}
		Logout.d(TAG, "loadRescaledImageFile() outWidth: " + param.mnWidth + " outHeight: " + param.mnHeight);
		Logout.d(TAG, "loadRescaledImageFile() rescaledWidth: " + param.mBitmap.getWidth() + " rescaledHeight: " + param.mBitmap.getHeight());
		Logout.d(TAG, "loadRescaledImageFile() rescaledRate: " + param.dbRescaledRate + " imageScale = " + fRate);

		return param;
		} finally {
			parcelFileDescriptor.close();
		}
	}

	/**
	 * ORIENTATION_NORMAL and every unlisted value, including 0, return the input unchanged.
	 * Otherwise a transformed copy is built and the input is recycled, so callers keep only the
	 * return value. If building the copy throws, the untouched input is returned.
	 */
	public static Bitmap rotateBitmap( Bitmap bitmap, int orientation )
	{
		Matrix matrix = new Matrix();
		switch ( orientation )
		{
			case ExifInterface.ORIENTATION_NORMAL:
				return bitmap;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate( 180 );
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// Rotating 180 and then mirroring left-right together give a top-bottom mirror.
				matrix.setRotate( 180 );
				matrix.postScale( -1, 1 );
				break;
			// Any 90-degree rotation swaps the sides, so a 4000x3000 source becomes 3000x4000.
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate( 90 );
				matrix.postScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate( 90 );
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate( -90 );
				matrix.postScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate( -90 );
				break;
			default:
				return bitmap;
		}
		   
		   try
		   {
		        Bitmap rotatedBitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false );
		        
		        // Recycled only after the copy exists, so a failed copy leaves the caller a usable
		        // bitmap.
		        bitmap.recycle();
		        
		        return rotatedBitmap;
		   }
		   catch( Exception e )
		   {
		        e.printStackTrace();
		   }
		   return bitmap;
	}
	
	/**
	 * Deletes a file or empty directory. The delete() result and any exception are dropped.
	 */
	static public void DeleteFile(String  p_szPathNFileName) {
		try {
			File dirFile = new File(p_szPathNFileName);
			
			dirFile.delete();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Entries are removed depth-first before the directory itself, because File.delete() fails on
	 * a directory that still has entries. listFiles() gives null for a path that is not a listable
	 * directory, and then nothing is deleted, not even a plain file.
	 */
	public static void deleteFolder(String foldername) {
		try {
			File dir = new File(foldername);
			
			File[] flist = dir.listFiles();
			if(flist == null) return;
			
			for(File f : flist) {
				if( f.isDirectory()) {
					deleteFolder(f.getAbsolutePath());
				} else {
					f.delete();
				}
			}
			
			dir.delete();
			
		} catch(Exception e) {
			
		}
	}

	/**
	 * Returns true whenever no exception occurs, even if mkdirs() returned false.
	 */
	static public boolean MakeFolder(String p_szPathNFileName) {
		boolean l_bResult = false;
		try {
			File dirFile = new File(p_szPathNFileName);
			
			if(!dirFile.exists()) dirFile.mkdirs();
			
			l_bResult = true;
		} catch(Exception e) {
			l_bResult = false;
		}
		return l_bResult;
	}

	/**
	 * Copies in 1024-byte chunks and overwrites any existing destination. Success means no
	 * exception and equal lengths afterwards.
	 */
	static public boolean CopyFile(String  p_szPathSrcFileName, String p_szDestFileName) {
		boolean l_bResult = false;
		FileInputStream  fileInput = null;
		FileOutputStream fileOutput = null;
		try
		{
	      fileInput = new FileInputStream( p_szPathSrcFileName );
	      fileOutput = new FileOutputStream( p_szDestFileName );

	      BufferedInputStream bufferStream = new BufferedInputStream( fileInput );
	      BufferedOutputStream bufferOutput  = new BufferedOutputStream( fileOutput );
	      
	      byte[] data = new byte[1024];
	      
	      for( int i = 0; ( i = bufferStream.read( data, 0, 1024 ) ) != -1 ; ) 
	      {
	         bufferOutput.write( data, 0, i );
	      }
	      // Closing the buffered output first flushes its last chunk before the lengths are
	      // compared.
	      bufferOutput.close();
	      bufferStream.close();
	      fileOutput.close();
	      fileInput.close();

	      long l_nSrcSize = GetFileSize(p_szPathSrcFileName);
	      long l_nDestSize = GetFileSize(p_szDestFileName);
	      if(l_nSrcSize==l_nDestSize) l_bResult = true;
		} catch (Exception e) {
			l_bResult = false;
			closeQuietly(fileOutput);
			closeQuietly(fileInput);
		}
		
		return l_bResult;
	}
	
	/**
	 * renameTo() returns false on most failures, such as a move across file systems.
	 */
	public static boolean moveFile(String inputFile, String outputFile) {
		boolean l_bResult = false;
		try {
		File file = null;
		
		file = new File(inputFile);
		if(file.renameTo(new File(outputFile)))
			l_bResult = true;
		} catch(Exception e){
			l_bResult = false;
		}
		return l_bResult;
	}

	/**
	 * PNG is lossless, so the quality 95 has no effect.
	 */
	public static boolean SaveBitmap(Bitmap p_bmpP, String p_szFile){
		boolean l_bResult = false;
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(p_szFile);
			p_bmpP.compress(Bitmap.CompressFormat.PNG, 95, fs);
			fs.close();
			l_bResult=true;
		} catch (Exception e) {
			l_bResult=false;
			closeQuietly(fs);
		}
		return l_bResult;
	}

	/**
	 * The whole file in one read, sized by available(); the stream is closed on every path.
	 */
	public static byte[] readFile(String path) throws IOException {
		try (FileInputStream fis = new FileInputStream(path)) {
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);
			return buffer;
		}
	}

	/**
	 * Null is ignored and exceptions from close() are swallowed.
	 */
	public static void closeQuietly(Closeable c) {
		if(c == null) return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	//이미지 변환
	public static ByteArrayOutputStream bitmapToPNGByteArray(Bitmap p_bmpImage) {
		// Returns the stream itself; toByteArray() gives the bytes. null comes back only when an
		// exception is thrown, as for a null bitmap.
		try {
			ByteArrayOutputStream baos;
			baos = new ByteArrayOutputStream();
			p_bmpImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos;
		} catch (Exception e) {
		}
		return null;
	}

	//이미지 변환
	public static ByteArrayOutputStream bitmapToJPEGByteArray(Bitmap p_bmpImage) {
		// JPEG drops alpha. Returns null on an exception, as the PNG variant does.
		try {
			ByteArrayOutputStream baos;
			baos = new ByteArrayOutputStream();
			p_bmpImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			return baos;
		} catch (Exception e) {
		}
		return null;
	}
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Two uppercase characters per byte, high nibble first. The 0xFF mask turns byte -1 into 255,
	 * giving "FF". A null array gives the text "null".
	 */
	public static String bytesToHex(byte[] bytes) {
		if(bytes==null) return "null";
		
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Hex of the first nLen bytes, with nLen clamped to the array length: {0x0A, 0x1B} gives "0A"
	 * for nLen 1 and "0A1B" for nLen 5.
	 */
	public static String bytesToHex(byte[] bytes, int nLen) {
		if(nLen>bytes.length) nLen = bytes.length;
		
	    char[] hexChars = new char[nLen * 2];
	    for ( int j = 0; j < nLen; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
}
