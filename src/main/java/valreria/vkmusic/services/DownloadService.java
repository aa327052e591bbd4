/*
 * Bound service holding the shared DownloadQueue instance, which it takes in onCreate. A client
 * that binds receives mBinder and reaches this service through LocalBinder.getService, then the
 * queue through getDownloadQueue. getService also logs the creation time kept in time.
 */
package valreria.vkmusic.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import valreria.vkmusic.downloading.DownloadQueue;

public class DownloadService extends Service {
	private final IBinder mBinder = new LocalBinder();
	private DownloadQueue downloadQueue;
	private long time;
	@Override
	public void onCreate() {
		time = System.currentTimeMillis();
		downloadQueue = DownloadQueue.getInstance(); 
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}	
	
	public class LocalBinder extends Binder {
		public DownloadService getService(){
			Log.v("DownloadService", "created d: "+time);
			return DownloadService.this;
		}

	}
	
	public DownloadQueue getDownloadQueue() {
		return downloadQueue;
	}
	
}
