/*
 * Host callbacks: open a friend's data, or show the download list.
 */
package valreria.vkmusic.fragments;

import android.os.Bundle;

public interface FragmentMediator {
	public void friendClick(Bundle userData);
	public void switchToLoadingList();
}
