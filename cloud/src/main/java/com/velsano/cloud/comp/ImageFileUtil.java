/*
 * Caches first-page bitmaps per app on external storage and reads them back. saveFirstImages dumps
 * each bitmap's raw pixels into ImageFolder, in a file whose name carries the hashcode, size and
 * appId. loadFirstImages lists that folder, picks one app's files by name suffix, rebuilds the
 * bitmaps with getBitmapFromFile and hands the hashcodes and bitmaps to an OnLoadResult callback.
 * checkValidFirstCacheImages prunes files older than ComponentConfig's seven-day limit, and the
 * writeFile overloads write through a ".temp" sibling that is renamed over the target.
 */
package com.velsano.cloud.comp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.velsano.cloud.system.util.ApexLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImageFileUtil {
	private static final String TAG = "ImageFileUtil";
	
	/**
     * image directory file.
     */
	public final static String IMAGE_FOLDER_NAME = "ImageFolder";
	public final static String FILENAME_FIRST_PAGE = "FirstPageImages";
	
	/**
    *  loadFirstImages
    */
	public static void loadFirstImages(String appId, final OnLoadResult onLoadResult) {
		
		if(appId==null){
			if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages invalid appId: " + appId);
			return;
		}
		
		// Lists the top-level ImageFolder directory, not the per-app subdirectory from
		// getFirstCacheFileDirectory. Entries are chosen by a file name ending with "_" + appId, as
		// saveFirstImages names them, so app "app" does not take the images of app "myapp".
		File dir = new File(Environment
				.getExternalStorageDirectory() + File.separator + IMAGE_FOLDER_NAME);
		if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages dir: " + dir);
		
		try {
			if (dir.exists()) {
				
				ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();
				ArrayList<Integer> hashcodeList = new ArrayList<Integer>();
				
				// Files are ordered by sortFileList's date key before the cap below is applied, so
				// that order decides which 40 files are kept.
				File[] files= sortFileList(dir.listFiles(), COMPARETYPE_DATE);
				
				for (int i=0;i<files.length;i++) {
					File file = files[i];
					if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages ["+i+"] file: " + file);
					if(file == null
							|| file.getName()== null
							|| !file.getName().endsWith("_" + appId)){
						continue;
					}
					if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages ["+i+"] file1: " + file);
					
					// At most 40 bitmaps are loaded per app; each further matching file is deleted
					// from disk.
					if (imageList.size() < 40) {
						
						// file name format: hashcode_width_height
						String [] fileNames =  file.getName().split("_");
						
						
						String hashcode =fileNames[0];
						// A name like "42_640_360_app" splits into hashcode 42, width 640 and
						// height 360. A non-numeric part throws, which ends the whole loop in the
						// outer catch, so onLoaded is not called.
						int width = Integer.parseInt(fileNames[1]);
						int height = Integer.parseInt(fileNames[2]);
						
						Bitmap bitmap = getBitmapFromFile(file , width, height);
						
						if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages ["+i+"] bitmap: " + bitmap);
						if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages ["+i+"] hashcode: " + hashcode);
						
						
						if(bitmap==null||hashcode==null){
							if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages ["+i+"] empty file: " + file);
							// A file whose bitmap could not be rebuilt is deleted, so later loads
							// no longer see it.
							file.delete();
							file = null;
							
						}else{
							imageList.add(bitmap);
							hashcodeList.add(new Integer(hashcode));
						}
					}else{
						file.delete();
						if(ApexLogger.DEBUG) Log.d(TAG, "loadFirstImages ["+i+"] size over removed file: " + file);
						file = null;
					}
				}
				// Called even when nothing matched, with two empty arrays; index i in hashcodes
				// belongs to index i in images.
				if (onLoadResult != null) {
					onLoadResult.onLoaded(hashcodeList.toArray(new Integer[hashcodeList.size()]), imageList.toArray(new Bitmap[imageList.size()]));	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null for a null appId; nothing is created on disk.
	 */
	public static File getFirstCacheFileDirectory(String appId){
		File dir = null;
		if(appId!=null){
			 dir = new File(Environment
					.getExternalStorageDirectory() + File.separator + IMAGE_FOLDER_NAME +File.separator+ appId );
			if(ApexLogger.DEBUG) Log.d(TAG, "getFirstCacheImage dir: " +dir);
		}
		return dir;
	
	}
	/**
    *  save first image
    */
	public static void saveFirstImages(String appId, Integer [] hashcodes,Bitmap [] bitmaps) {
		if(ApexLogger.DEBUG) Log.d(TAG, "saveFirstImages appId: " + appId);
		if(ApexLogger.DEBUG) Log.d(TAG, "saveFirstImages hashcodes: " + (hashcodes != null ? hashcodes.length : null));
		if(ApexLogger.DEBUG) Log.d(TAG, "saveFirstImages bitmaps: " + (bitmaps != null ? bitmaps.length : null));
		// hashcodes and bitmaps pair by index, and the loop runs over hashcodes, so bitmaps must
		// be at least as long.
		if( appId==null || 
				hashcodes==null || hashcodes.length==0 ||
				bitmaps == null || bitmaps.length==0) return;
		
		// Saved beside the other apps' images, where loadFirstImages and checkValidFirstCacheImages
		// read them.
		File dir = getFirstCacheFileDirectory(appId).getParentFile();
		if(ApexLogger.DEBUG) Log.d(TAG, "saveFirstImages dir: " +dir);
		
		try {
			// A mkdirs failure is only logged; the exists check below then skips all writes.
			if(!dir.isDirectory()){
				if(!dir.mkdirs()) {
					if(ApexLogger.DEBUG) Log.d(TAG, "saveFirstImages dir1: " +dir.isDirectory());
				}
			}
			if(ApexLogger.DEBUG) Log.d(TAG, "saveFirstImages dir2: " +dir.exists());
			if (dir.exists()) {
				for(int i=0;i<hashcodes.length;i++){
					
					// The name encodes hashcode_width_height_appId, e.g. "42_640_360_app", because
					// the raw pixel dump holds no size header.
					File imageFile = new File(dir.getPath(), 
							hashcodes[i]+"_" + bitmaps[i].getWidth()+"_" + bitmaps[i].getHeight()+"_" + appId);
					if(ApexLogger.DEBUG) Log.d(TAG, "saveFirstImages ["+i+"] imageFile: " + imageFile);
					
					// write bytearray
					writeFile(imageFile, bitmapToByteArray(bitmaps[i]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Walks every entry in ImageFolder, for all apps, and deletes those last modified more than
	 * 604,800,000 ms (seven days) before now.
	 */
	public static void checkValidFirstCacheImages(){
		File dir = new File(Environment.getExternalStorageDirectory() + File.separator + IMAGE_FOLDER_NAME);
		if(ApexLogger.DEBUG) Log.d(TAG, "checkValidFirstCacheImages dir: " + dir);
		
		try {
			if (dir.exists()) {
				File [] files = dir.listFiles();
				for(int i=0;i< files.length;i++){
					File file = files[i];
					if(file.lastModified() < (System.currentTimeMillis()-ComponentConfig.TIME_LIMIT_FIRST_FRAME_CACHE)) {
						file.delete();
						if(ApexLogger.DEBUG) Log.d(TAG, "checkValidFirstCacheImages ["+i+"] removed file: " + file);
						file = null;
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Bitmap getBitmapFromFile(File imageFile, int width, int height) {
		if(ApexLogger.DEBUG) Log.d(TAG, "getBitmapFromFile imageFile: " + imageFile);
		
		Bitmap bitmap = null;
		if(imageFile != null && imageFile.exists()) {
			byte[] imageBytes = ImageFileUtil.readFile(imageFile);
			
			// read bytearray to bitmap
			bitmap =byteArrayToBitmap(imageBytes, width, height);
			
		}
		
		if(ApexLogger.DEBUG) Log.d(TAG, "getBitmapFromFile bitmap: " + bitmap);
		
		return bitmap;
	}

	/**
     * write bitmap to file
    */
	public static boolean writeBitmapToFile(File imageFile, Bitmap bm) {
		if(ApexLogger.DEBUG) Log.d(TAG, "saveBitmapToFile imageFile: " + imageFile);	
		
		FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        
        return false;
	}
	
	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		// The buffer size is height times row bytes; for example, a 640x360 ARGB_8888 bitmap
		// typically has 2560 row bytes, giving 921,600 bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
		bitmap.copyPixelsToBuffer(byteBuffer);
		
		return  byteBuffer.array();
		
		
	}
	/**
	 * Always builds an ARGB_8888 bitmap; copyPixelsFromBuffer throws if byteArray holds fewer than
	 * width × height × 4 bytes.
	 */
	public static Bitmap byteArrayToBitmap(byte[] byteArray, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		
		ByteBuffer buffer= ByteBuffer.wrap(byteArray);
		bitmap.copyPixelsFromBuffer(buffer);
		
		
		
		return bitmap;
	}
	/**
	 * Decodes encoded image data such as PNG or JPEG, not the raw pixel dumps used by the
	 * first-page cache.
	 */
	public static Bitmap byteArrayToBitmap(byte[] byteArray) {
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}
	
	public interface OnLoadResult {
		public void onLoaded(Integer[] hashcodes, Bitmap[] images);
	}


	/**
     * image file sort type.
     */
	public static int COMPARETYPE_NAME = 0;
	public static int COMPARETYPE_DATE = 1;
	
	/**
     * image file sort.
     */
	public static File[] sortFileList(File [] files, final int compareType) {
		// Sorts the given array in place and returns it. Keys are compared as strings, for names
		// and for lastModified values turned into decimal text alike.
		Arrays.sort(files, new Comparator<Object>() {
            public int compare(Object file1, Object file2) {
            	String key1 = "";
            	String key2 = "";
            	
            	if (compareType == COMPARETYPE_NAME) {
            		key1 = ((File) file1).getName();
            		key2 = ((File) file2).getName();
            	} else if (compareType == COMPARETYPE_DATE) {		    		
            		key1 = ((File) file1).lastModified() + "";
            		key2 = ((File) file2).lastModified() + "";
            	}
               
                return key1.compareTo(key2);
            }
		});
		return files;
	}
	
	/**
     * read file.
     */
	public static byte[] readFile(File file) {
		if(file == null) {
			return null;
		}
		// The array is sized from file.length(); if reading throws, the exception is printed and
		// the array is returned as far as it was filled.
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		try {
			BufferedInputStream buf = new BufferedInputStream(
					new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}
	
	/**
     * write file.
     */
	public static boolean writeFile(String filename, byte[] data) {
		if(filename == null || filename.length() == 0)
			return false;
		return writeFile(new File(filename), data);
	}
	/**
	 * Writes data to "<path>.temp", deletes any existing target, then renames the temp file into
	 * place; the finally block closes the stream and removes any leftover temp file. Returns false
	 * for a null file or when writing throws.
	 */
	public static boolean writeFile(File file, byte[] data) {
		if(file == null) 
			return false;
		File temp = new File(file.getAbsolutePath() + ".temp");
		boolean ret = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(temp);
			fos.write(data);
			if(file.exists()) {
				file.delete();
			}
			temp.renameTo(file);
			ret = true;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
			if (temp.exists()) {
				temp.delete();
			}
		}
		return ret;
	}
	public static boolean writeFile(String filename, String data) {
		if(filename == null || filename.length() == 0)
			return false;
		return writeFile(new File(filename), data);
	}
	public static boolean writeFile(File file, String data) {
		if(data == null) 
			return false;
		try {
			// Encodes the string as UTF-8 before delegating to the byte[] overload; a null string
			// returns false.
			byte[] bData = data.getBytes("UTF8");
			return writeFile(file, bData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
