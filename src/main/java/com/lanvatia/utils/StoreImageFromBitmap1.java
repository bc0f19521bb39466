/*
 * Saves a bitmap under URLString.getImageHidePath at the given relative path, creating any missing
 * folders. It writes PNG for a ".png" name and JPEG at quality 100 otherwise, and returns whether
 * the write finished without an I/O error.
 */
package com.lanvatia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StoreImageFromBitmap1 {

	public static boolean storeImage(Context context,Bitmap imageData, String filePath) {
		filePath =URLString.getImageHidePath(context) + filePath;

		// Splits at the last "/", so a relative path of "docs/a.png" writes a.png into the docs
		// folder under the hide path.
		int l=filePath.lastIndexOf("/");
		String iPath = filePath.substring(0,l);


		//create fileName
		final String fileName = filePath.substring(l+1,filePath.length());
		File folder = null;

		// A file name without a dot makes lastIndexOf return -1, so this substring throws
		// StringIndexOutOfBoundsException, which the catch blocks below do not handle.
		final String extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
			folder = new File(iPath);
		//create storage directories, if they don't exist
		if(!folder.exists())
			folder.mkdirs();

		try{
			final FileOutputStream out = new FileOutputStream(folder.toString()+"/"+fileName);
			final BufferedOutputStream bos = new BufferedOutputStream(out);
			// Only a lowercase ".png" selects PNG. ".PNG", ".jpg" or any other extension is
			// written as JPEG.
			if (!extension.equals(".png")){
				imageData.compress(Bitmap.CompressFormat.JPEG, 100, bos);

			}else{
				imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);
			}
			bos.flush();
			bos.close();

			return true;
		} catch(FileNotFoundException e) {
			Log.e("Error", e.toString());
			return false;
		} catch(IOException e) {
			Log.e("Error", e.toString());
			return false;
		}

	}

}
