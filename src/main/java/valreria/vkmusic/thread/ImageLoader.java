/*
 * Downloads the image at a URL into the cache directory on whichever thread runs it, naming the
 * file after the URL's hashCode plus ".jpg". run streams the response into that file and reports
 * the path to the listener. On any exception, decline closes both streams and deletes the file,
 * and the listener gets the error message instead.
 */
package valreria.vkmusic.thread;

import android.util.Log;

import valreria.vkmusic.common.Extension;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoader implements Runnable{
	private static final String LOG_TAG = "Mugbe_ImageLoader";
	private String path;
	private ImageLoadListener listener;
	/**
	 * Number of bytes copied per read from the response into the file.
	 */
	int BUFFER_SIZE  = 8096;
	
	InputStream input = null;
	OutputStream output = null;


	public ImageLoader(String path, ImageLoadListener listener){
		this.path = path;
		this.listener = listener;

	}

	@Override
	public void run() {
		String outPath;
		try{
			Log.v(LOG_TAG, "Start loaf "+this.path);
			URL url = new URL(path);
			outPath = getImagePath(this.path);

			URLConnection conection = url.openConnection();
			conection.connect();
			
			
			input = new BufferedInputStream(conection.getInputStream());
			output = new FileOutputStream(outPath);
			
			byte data[] = new byte[BUFFER_SIZE];

			int count;
			while ((count = input.read(data)) != -1) {

				output.write(data, 0, count);
				
			}

			
			// Reached only after the whole file is written; on any exception the partial file is
			// removed and the error reported instead.
			listener.imageLoaded(outPath);
			
		}catch(Exception e){
			e.printStackTrace();
			Log.e(LOG_TAG , "error: " + e.getMessage());
			decline();
			listener.imageLoadError(e.getMessage());
		}finally{
			try{
			if(output != null)
				output.close();
			if(input != null)
				input.close();
			}catch(Exception ee){}
		}

	}
	
	private void decline(){
		try{
			if(output != null)
				output.close();
			if(input != null)
				input.close();
			}catch(Exception ee){}
		
		File f = new File(getImagePath(path));
		if (f.exists())
			f.delete();
	}




	/**
	 * A negative hashCode gives a name starting with a minus sign, and URLs with equal hash codes
	 * map to the same file.
	 */
	private String getImagePath(String url){
		return Extension.getCachePath()+url.hashCode()+".jpg";

	}

}
