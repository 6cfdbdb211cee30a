/*
 * Loads nickname, country, vibration and avatar from one private preferences file into a form.
 * Tapping one of four images picks an avatar, and saving writes all four values back. Each value
 * passes through one of four small helpers that open the same file by name. A string never saved
 * reads as the text "null" and the avatar as -1. Saving is refused while the trimmed nickname is
 * empty.
 */
package com.soltavia.tictactoe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Sets what the other screens read: nickname, country, avatar and vibration. Saving stores all
 * four and closes the screen; the main screen reads them again on resume.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The file name and key strings must match what other screens read; MainActivityTest also
     * writes these same names.
     */
    private final String PrefName = "myTicTacToePref";
    private String sp_NickName = "sp_NickName";
    private String sp_Country = "sp_Country";
    private String sp_AvatarNum = "sp_AvatarNum";
    private String sp_Vibrate = "sp_Vibrate";

    private EditText et_name, et_country;
    private CheckBox cb_vibrate;
    private ImageView[] iv_avatars;
    /**
     * The chosen avatar, 1 to 4, or -1 when none was ever saved.
     */
    private int avatarNum;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onWindowFocusChanged(true);
        setContentView(R.layout.activity_settings);

        et_name = findViewById(R.id.settings_et_name);
        et_country = findViewById(R.id.settings_et_country);
        cb_vibrate = findViewById(R.id.settings_cb_vibrate);
        Button btn_save = findViewById(R.id.settings_btn_save);
        iv_avatars = new ImageView[]{
                findViewById(R.id.settings_iv_avatar1), findViewById(R.id.settings_iv_avatar2),
                findViewById(R.id.settings_iv_avatar3), findViewById(R.id.settings_iv_avatar4)
        };
        final Animation pop = AnimationUtils.loadAnimation(this, R.anim.pop);

        // fetchStringPref gives "null" for what was never saved: the field then stays empty.
        if (!fetchStringPref(sp_NickName).equals("null")) et_name.setText(fetchStringPref(sp_NickName));
        if (!fetchStringPref(sp_Country).equals("null")) et_country.setText(fetchStringPref(sp_Country));
        // Vibration is on unless "false" was saved; a value never saved reads as "null" and leaves
        // the box checked.
        cb_vibrate.setChecked(!fetchStringPref(sp_Vibrate).equals("false"));
        // Gives -1 on first use, and showAvatar then highlights none of the four images.
        avatarNum = fetchIntPref(sp_AvatarNum);
        showAvatar();

        for (int i = 0; i < iv_avatars.length; i++) {
            // Avatars are numbered from 1, so image i stores i + 1 and 0 is never used.
            final int num = i + 1;
            iv_avatars[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choice lives only in this field until save is pressed; leaving by back
                    // discards it.
                    avatarNum = num;
                    showAvatar();
                    // One animation object, loaded once, is shared by all four images.
                    v.startAnimation(pop);
                }
            });
        }

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the check, so a nickname made only of spaces counts as empty and
                // none of the four values are written.
                String name = et_name.getText().toString().trim();
                if (name.isEmpty()) {
                    et_name.setError("Enter a nickname to save");
                    return;
                }
                saveStringPref(sp_NickName, name);
                // An empty country is saved as an empty string, not "null", so the next visit also
                // shows an empty field.
                saveStringPref(sp_Country, et_country.getText().toString().trim());
                saveIntPref(sp_AvatarNum, avatarNum);
                // Stored as the text "true" or "false", not as a boolean, because it is read back
                // by comparing strings.
                saveStringPref(sp_Vibrate, cb_vibrate.isChecked() ? "true" : "false");
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a later read in this process sees the new values.
                onBackPressed();
            }
        });
    }

    /** Marks the chosen avatar; -1, none chosen, marks none. */
    private void showAvatar() {
        for (int i = 0; i < iv_avatars.length; i++) {
            // Highlights only the matching image: with avatarNum 2, index 1 gets the blue-grey
            // background and the other three become transparent.
            iv_avatars[i].setBackgroundColor(i + 1 == avatarNum ? 0xFF5F9EA0 : Color.TRANSPARENT);
        }
    }

    ////////////////////////////////// preferences methods ////////////////////////////////////////////////////////////////
    private int fetchIntPref(String key) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        // -1 when the key was never saved.
        return pref.getInt(key, -1);
    }

    private void saveIntPref(String key, int val) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        editor.apply();
    }

    private String fetchStringPref(String key) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        // Returns the text "null", not a null reference, when the key was never saved; onCreate
        // tests for that text.
        return pref.getString(key, "null");
    }

    private void saveStringPref(String key, String val) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        editor.apply();
    }
    ////////////////////////////////// preferences methods ////////////////////////////////////////////////////////////////
}
