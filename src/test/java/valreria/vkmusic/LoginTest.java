/*
 * Tests the login screen's redirect handling. A successful sign-in saves the account, creates the
 * API object, opens the main screen and finishes the login screen, and a saved account makes the
 * next login screen forward straight away. A redirect carrying an error leaves nothing saved and
 * the screen open.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.perm.kate.api.Auth;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Phone;
import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.connection.Account;

public class LoginTest extends AppTest {

    @Test
    public void redirectSavesTheAccountAndOpensTheMainScreenAndTheNextStartSkipsLogin() throws Exception {
        LoginActivity login = start(Robolectric.buildActivity(LoginActivity.class)).get();
        // Nothing is saved yet, so the login screen starts no activity on its own.
        assertNull(shadowOf(login).getNextStartedActivity());

        Phone.signIn(login);

        Account account = Account.getRestored(app);
        assertTrue(account.isLogined());
        assertNotNull(app.getVkApi());
        assertEquals(VKMuz.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // A second start reads the saved account and forwards at once.
        LoginActivity again = start(Robolectric.buildActivity(LoginActivity.class)).get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(VKMuz.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void redirectWithErrorLeavesTheUserOnTheLoginPage() {
        LoginActivity login = start(Robolectric.buildActivity(LoginActivity.class)).get();
        WebView webView = (WebView) login.findViewById(R.id.facebookview);

        // Calls the WebView client directly with a redirect that carries both an error and a
        // token, so the error must win over the token.
        shadowOf(webView).getWebViewClient().onPageStarted(webView,
                Auth.redirect_url + "#error=access_denied&access_token=x&user_id=1", null);

        assertFalse(Account.getRestored(app).isLogined());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
