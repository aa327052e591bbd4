/*
 * Checks that a ringing call pauses playback. A track is started, the phone-state permission is
 * granted, and the telephony shadow then reports a ringing call.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;

import standin.Phone;
import valreria.vkmusic.activities.VKMuz;

public class CallTest extends AppTest {

    @Test
    public void aRingingPhonePausesPlayback() throws Exception {
        VKMuz main = openMain();
        row(list(main, R.id.results_list), 0).findViewById(R.id.play_button).performClick();
        waitPlaying(server.url() + "/audio/101.mp3");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        // Idling runs the main looper so the app's response to the ringing state is applied before
        // the player is checked.
        idle();

        assertFalse(Phone.player.isPlaying());
    }
}
