/*
 * Signs the user in through a web authorization page shown in a WebView, unless a stored account
 * is already logged in. On every page load the client hands the URL to parseUrl. A redirect URL
 * without an error is split into a token and a user id. saveLogin stores these, installs the
 * Account and a new Api on the application, then opens VKMuz and finishes this activity.
 */
package valreria.vkmusic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.connection.Account;
import valreria.vkmusic.connection.AppInfo;

import com.perm.kate.api.Api;
import com.perm.kate.api.Auth;

public class LoginActivity extends Activity
{
	WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		checkLoginStatus();
		setContentView(R.layout.login);
		webview = (WebView) findViewById(R.id.facebookview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.clearCache(true);
		webview.setWebViewClient(new AuthWebViewClient());
		// CookieSyncManager is created before CookieManager is used, and removing all cookies
		// drops any session left by an earlier login.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		String url = Auth.getUrl(AppInfo.API_ID, Auth.getSettings());
		webview.loadUrl(url);
	}

	private void checkLoginStatus()
	{
		Account account = Account.getRestored(this);
		if (account.isLogined())
		{
			((MuzApplication) getApplication()).setAccount(account);
			((MuzApplication) getApplication()).setVkApi(new Api(account.access_token, AppInfo.API_ID));
			startActivity(new Intent(LoginActivity.this, VKMuz.class));
			finish();
		}
	}

	/**
	 * The account is saved first so that checkLoginStatus can restore it on the next launch.
	 */
	private void saveLogin(String token, long uid)
	{
		Account account = new Account(token, uid);
		account.save(this);
		((MuzApplication) getApplication()).setAccount(account);
		((MuzApplication) getApplication()).setVkApi(new Api(account.access_token, AppInfo.API_ID));
		startActivity(new Intent(LoginActivity.this, VKMuz.class));
		finish();
	}

	class AuthWebViewClient extends WebViewClient
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// onPageStarted also fires for the redirect, so the token is caught as soon as that
			// navigation begins.
			parseUrl(url);
		}

	}

	private void parseUrl(String url)
	{
		try
		{
			if (url == null) return;

			if (url.startsWith(Auth.redirect_url) && !url.contains("error="))
			{
				String[] auth = Auth.parseRedirectUrl(url);
				// auth[0] is the token and auth[1] the user id as decimal text; a bad id throws
				// NumberFormatException, which the catch below swallows.
				saveLogin(auth[0], Long.parseLong(auth[1]));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
