/*
 * Robolectric tests of SettingsActivity, which edits the profile kept in the "myTicTacToePref"
 * preferences. The first test opens settings from MainActivity, saves new values and checks that
 * the main screen shows them on resume. The second checks that settings opens with the stored
 * values and refuses a blank nickname without saving anything.
 */
package com.soltavia.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The same preferences file the app reads; each Robolectric test starts with a fresh
     * application, so it starts empty.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("myTicTacToePref", 0);

    @Test
    public void savedSettingsShowOnTheMainScreenOnResume() {
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.main_iv_settings).performClick();
        // Settings is built from the intent that the main screen actually started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Pausing the main screen while settings is in front makes the resume at the end behave as
        // a return to it.
        controller.pause();

        ((EditText) settings.findViewById(R.id.settings_et_name)).setText("Carol");
        ((EditText) settings.findViewById(R.id.settings_et_country)).setText("Peru");
        settings.findViewById(R.id.settings_iv_avatar3).performClick();
        CheckBox vibrate = settings.findViewById(R.id.settings_cb_vibrate);
        // With nothing stored, vibrate starts checked, so one click turns it off and the save
        // writes it as the string "false".
        assertTrue(vibrate.isChecked());
        vibrate.performClick();
        settings.findViewById(R.id.settings_btn_save).performClick();
        // A valid save finishes the screen.
        assertTrue(settings.isFinishing());

        controller.resume();
        assertEquals("Carol", ((TextView) main.findViewById(R.id.main_tv_name)).getText().toString());
        assertEquals("Peru", ((TextView) main.findViewById(R.id.main_tv_country)).getText().toString());
        ImageView avatar = main.findViewById(R.id.main_iv_avatar);
        assertEquals(R.drawable.avatar3, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals("false", pref.getString("sp_Vibrate", null));
    }

    @Test
    public void opensWithWhatIsStoredAndRefusesAnEmptyNickname() {
        // commit writes synchronously, so the values are in place before settings reads them.
        pref.edit().putString("sp_NickName", "Dan").putString("sp_Vibrate", "false").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText name = settings.findViewById(R.id.settings_et_name);
        assertEquals("Dan", name.getText().toString());
        // A country that was never stored shows as an empty field.
        assertEquals("", ((EditText) settings.findViewById(R.id.settings_et_country)).getText().toString());
        assertFalse(((CheckBox) settings.findViewById(R.id.settings_cb_vibrate)).isChecked());

        // A name of only spaces counts as empty.
        name.setText("  ");
        ((EditText) settings.findViewById(R.id.settings_et_country)).setText("Fiji");
        settings.findViewById(R.id.settings_iv_avatar1).performClick();
        settings.findViewById(R.id.settings_btn_save).performClick();
        // The refusal sets an error on the name field and keeps the screen open.
        assertNotNull(name.getError());
        assertFalse(settings.isFinishing());
        assertEquals("Dan", pref.getString("sp_NickName", null));
        // Nothing is saved: not even the country or avatar chosen in the same attempt reaches the
        // preferences.
        assertFalse(pref.contains("sp_Country"));
        assertFalse(pref.contains("sp_AvatarNum"));
    }
}
