/*
 * Pauses playback around phone calls. Each received broadcast fetches the telephony service and
 * registers the same listener for call-state changes. The listener pauses the player when the
 * state becomes idle or ringing and ignores other states.
 */
package valreria.vkmusic.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import valreria.vkmusic.media.AudioPlayer;

public class CallReciever extends BroadcastReceiver {

	TelephonyManager telManager;
	Context context;

	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				try {
					// The null check means that when no player exists yet, there is nothing to do;
					// any exception thrown while pausing is ignored.
					if (AudioPlayer.getInstance() != null) {
						AudioPlayer.getInstance().pause();
					}	
				} catch (Exception e) {}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				try {
					if (AudioPlayer.getInstance() != null) {
						AudioPlayer.getInstance().pause();
					}	
				} catch (Exception e) {}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
