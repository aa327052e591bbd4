/*
 * Checks the VKMuz main screen: which tab each tool button opens, the tab kept across recreation,
 * the settings menu entry and what back does. assertTab is the shared check. It reads the fragment
 * class in the container and each tool button's background resource, so a tab counts as shown only
 * when the fragment and exactly one pressed drawable agree. The rate prompt's "don't show" choice
 * is kept in Extension, so the last test relies on the order of its three activities.
 */
package valreria.vkmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import valreria.vkmusic.activities.VKMuz;
import valreria.vkmusic.common.Extension;
import valreria.vkmusic.fragments.AudioListFragment;
import valreria.vkmusic.fragments.AudioLoadingFragment;
import valreria.vkmusic.fragments.CachedListFragment;
import valreria.vkmusic.fragments.FriendsFragment;
import valreria.vkmusic.view.SlidingView;
import valreria.vkmusic.view.ToolButton;

public class MainScreenTest extends AppTest {
    /**
     * BUTTONS and TABS are parallel arrays: a tab number passed to assertTab indexes both.
     * Reordering one without the other breaks every test here.
     */
    private static final int[] BUTTONS = { R.id.tool_bar_friends, R.id.tool_bar_search, R.id.tool_bar_load_list,
            R.id.tool_bar_cached_list };
    private static final Class<?>[] TABS = { FriendsFragment.class, AudioListFragment.class,
            AudioLoadingFragment.class, CachedListFragment.class };

    private static void assertTab(VKMuz main, int tab) {
        assertSame(TABS[tab], main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
        for (int i = 0; i < BUTTONS.length; i++) {
            ToolButton button = (ToolButton) main.findViewById(BUTTONS[i]);
            // Robolectric's drawable shadow records the resource a background was inflated from.
            // For example, tab 2 expects the pressed drawable on tool_bar_load_list and the main
            // drawable on the other three buttons.
            assertEquals(i == tab ? button.getPressedDrawableResourceId() : button.getMainDrawableResourceId(),
                    shadowOf(button.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void eachToolButtonShowsItsTabAndHighlightsOnlyItself() throws Exception {
        VKMuz main = openMain();
        // Index 1 pairs with AudioListFragment, the tab the screen must open on.
        assertTab(main, 1);
        assertTrue(main.findViewById(R.id.top_bar_audios_load).isShown());
        // Visits every other tab and ends back on 1, so the return from tab 3 to tab 1 is checked
        // too.
        for (int tab : new int[] { 0, 2, 3, 1 }) {
            click(main, BUTTONS[tab]);
            assertTab(main, tab);
        }
    }

    @Test
    public void theTabSurvivesARestore() throws Exception {
        signIn();
        ActivityController<VKMuz> controller = start(Robolectric.buildActivity(VKMuz.class));
        click(controller.get(), R.id.tool_bar_cached_list);

        // recreate destroys the activity and builds a new one from its saved state.
        // controller.get() then returns the new instance, and idle lets posted work finish before
        // the check.
        controller.recreate();
        idle();

        assertTab(controller.get(), 3);
    }

    @Test
    public void settingsOpensThePreferences() throws Exception {
        VKMuz main = openMain();
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Item 0 of the inflated options menu must be the settings entry. The check reads the
        // intent Robolectric recorded, since the activity is not actually started.
        main.onOptionsItemSelected(menu.getItem(0));
        assertEquals(PreferenceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesAnOpenPlayerFirst() throws Exception {
        VKMuz main = openMain();
        SlidingView player = (SlidingView) main.findViewById(R.id.slideView);
        main.switchToPlayer();
        assertTrue(player.isShowed());
        // Clears dialogs recorded earlier, so the null below proves this back press opened none.
        ShadowAlertDialog.reset();

        main.onBackPressed();

        assertFalse(player.isShowed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(main.isFinishing());
    }

    private static AlertDialog askRate(VKMuz main) {
        ShadowAlertDialog.reset();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        return dialog;
    }

    @Test
    public void backAsksToRateUntilDontShowIsTickedAndAnswered() throws Exception {
        VKMuz main = openMain();
        AlertDialog dialog = askRate(main);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=valreria.vkmusic", store.getDataString());
        assertTrue(main.isFinishing());

        VKMuz second = start(Robolectric.buildActivity(VKMuz.class)).get();
        dialog = askRate(second);
        ((CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertTrue(Extension.getDontShowChecked());

        // The third activity starts after the flag was stored, so back must finish it at once with
        // no dialog.
        ShadowAlertDialog.reset();
        VKMuz third = start(Robolectric.buildActivity(VKMuz.class)).get();
        third.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(third.isFinishing());
    }
}
