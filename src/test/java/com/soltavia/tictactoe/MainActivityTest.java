/*
 * Robolectric tests for the main screen, started through the manifest's launcher entry. They check
 * stored details and badges shown and reread after pause and resume, and that every button and
 * game-dialog option starts its screen. The About, FAQ, share and store actions are covered, as
 * are the start count for the rate dialog and what a destroyed screen stops. Details are seeded by
 * writing straight into the same preferences file the app reads.
 */
package com.soltavia.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void store(String name, String country, int minor, int major, int vip, int avatar) {
        // Uses commit(), which writes before returning, so the values are there before the
        // activity starts; the key names must match the app's.
        RuntimeEnvironment.getApplication().getSharedPreferences("myTicTacToePref", 0).edit()
                .putString("sp_NickName", name).putString("sp_Country", country)
                .putInt("sp_MinorLevel", minor).putInt("sp_MajorLevel", major)
                .putInt("sp_VIPLevel", vip).putInt("sp_AvatarNum", avatar).commit();
    }

    /** Starts MainActivity as a device's launcher does: from the manifest's MAIN/LAUNCHER entry. */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.soltavia.tictactoe");
        // Resolving the launcher intent against the manifest also checks that MainActivity is the
        // launcher entry.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class,
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
    }

    @Test
    public void mainScreenShowsStoredDetailsAndRereadsThemOnResume() {
        store("Alice", "Norway", 3, 2, 1, 2);
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();

        assertEquals("Alice", ((TextView) main.findViewById(R.id.main_tv_name)).getText().toString());
        assertEquals("Norway", ((TextView) main.findViewById(R.id.main_tv_country)).getText().toString());
        // Minor 3, major 2 and VIP 1 give this text with a trailing VIP; the second case stores
        // VIP -1 and expects no VIP part and one image span fewer.
        assertEquals("Badge: 3 LEVEL 2 VIP", ((TextView) main.findViewById(R.id.main_tv_score)).getText().toString());
        assertEquals(3, badges(main));
        ImageView avatar = main.findViewById(R.id.main_iv_avatar);
        assertEquals(R.drawable.avatar2, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        store("Bob", "Chile", 1, 4, -1, 4);
        // A pause and resume without recreating, so only resume can have put the new values into
        // the same views.
        controller.pause().resume();
        assertEquals("Bob", ((TextView) main.findViewById(R.id.main_tv_name)).getText().toString());
        assertEquals("Chile", ((TextView) main.findViewById(R.id.main_tv_country)).getText().toString());
        assertEquals("Badge: 1 LEVEL 4", ((TextView) main.findViewById(R.id.main_tv_score)).getText().toString());
        assertEquals(2, badges(main));
        assertEquals(R.drawable.avatar4, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    private static int badges(MainActivity main) {
        // The score is styled text, so it is cast to Spanned to count the image spans in it.
        Spanned score = (Spanned) ((TextView) main.findViewById(R.id.main_tv_score)).getText();
        return score.getSpans(0, score.length(), ImageSpan.class).length;
    }

    private static void idle() {
        // Runs main-looper tasks due within one second, so work that launch posted with a delay
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void buttonsAndTheGameDialogStartTheirScreens() {
        MainActivity main = launch().get();
        main.findViewById(R.id.main_iv_logo).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialog_selectGame_tv_back).performClick();
        assertFalse(dialog.isShowing());

        int[] options = {R.id.dialog_selectGame_android, R.id.dialog_selectGame_local, R.id.dialog_selectGame_friend,
                R.id.main_iv_settings, R.id.main_iv_about, R.id.main_iv_question};
        Class<?>[] screens = {PlayAgainstComputer.class, PlayLocalMultiplayerActivity.class, PlayOnlineMultiplayerActivity.class,
                SettingsActivity.class, AboutActivity.class, FAQActivity.class};
        for (int i = 0; i < options.length; i++) {
            // The first three options sit in the game dialog, which each option closes, so it is
            // opened again for each; the last three are buttons on the main screen.
            if (i < 3) {
                main.findViewById(R.id.main_iv_logo).performClick();
                dialog = ShadowDialog.getLatestDialog();
                dialog.findViewById(options[i]).performClick();
                assertFalse(dialog.isShowing());
            } else {
                main.findViewById(options[i]).performClick();
            }
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // screen its own click started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 0.6.12", ((TextView) about.findViewById(R.id.about_tv_version)).getText().toString());
        about.findViewById(R.id.about_tv_back).performClick();
        assertTrue(about.isFinishing());
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        // Relies on the rules text being the second child of the back button's parent in the FAQ
        // layout.
        ViewGroup page = (ViewGroup) faq.findViewById(R.id.faq_tv_back).getParent();
        String rules = ((TextView) page.getChildAt(1)).getText().toString();
        assertTrue(rules.contains("Three equal marks in a row, a column or a diagonal win"));
        assertTrue(rules.contains("five-digit code"));
        faq.findViewById(R.id.faq_tv_back).performClick();
        assertTrue(faq.isFinishing());

        main.findViewById(R.id.main_iv_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm playing TicTacToe."));

        main.findViewById(R.id.main_iv_store).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store button opens this package's Play listing.
        assertEquals("https://play.google.com/store/apps/details?id=com.soltavia.tictactoe", store.getDataString());
    }

    @Test
    public void rateDialogShowsFromTheSecondStartUntilNever() {
        // The first start shows no rate dialog; the second shows it, and "later" closes it; the
        // third shows it again, and "never" ends it for good.
        launch();
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        launch();
        idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.dialog_rate_btn_later).performClick();
        assertFalse(rate.isShowing());

        launch();
        idle();
        rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.dialog_rate_btn_never).performClick();

        launch();
        idle();
        // The latest dialog is still the one from the third start, so the fourth start created
        // none.
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aClosedMainScreenShowsNoRateDialogAndStopsItsTitleTimer() {
        launch();
        // After the earlier launch() this is a later start, so a rate dialog could appear; the
        // instance is destroyed before its delays run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        TextView title = controller.get().findViewById(R.id.main_tv_title);
        controller.destroy();
        // Six seconds covers the delays of both the rate dialog and the title timer; neither may
        // act after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(title).getAnimations().isEmpty());
    }
}
