/*
 * Bound service owning a PlayerDelegate created in its onCreate, so each service instance has its
 * own delegate. Binding yields mBinder, and LocalBinder.getService returns this service, which
 * hands out the delegate. getService also logs the creation time stored in time.
 */
package valreria.vkmusic.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import valreria.vkmusic.media.PlayerDelegate;

public class PlayerService extends Service {
	private final IBinder mBinder = new LocalBinder();
	private PlayerDelegate playerDelegete;
	private long time;
	@Override
	public void onCreate() {
		time = System.currentTimeMillis();
		playerDelegete = new PlayerDelegate();
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}	
	
	public class LocalBinder extends Binder {
		public PlayerService getService(){
			Log.v("PlayerService", "created p: "+time);
			return PlayerService.this;
		}

	}
	
	public PlayerDelegate getPlayerDelegate() {
		return playerDelegete;
	}
}
