/*
 * Main menu screen of the tic-tac-toe app: it shows the player's stored nickname, country, avatar
 * and a row of badges, runs looping pop and rotation animations, and routes taps to settings,
 * about, FAQ, the store page, a share chooser and a game-mode picker dialog. Persistent state
 * lives in one private SharedPreferences file read through fetchIntPref and fetchStringPref, where
 * an absent int reads as -1 and an absent string as "null", and those defaults act as "not set"
 * markers throughout. onCreate wires the views and listeners and then calls displayUserDetails,
 * which onResume calls again so values changed on other screens show on return. Once an earlier
 * onCreate has recorded the first run, a rate prompt appears one second after creation unless the
 * stored rate answer is 1 or 2.
 */
package com.soltavia.tictactoe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.nekocode.badge.BadgeDrawable;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MainActivity extends AppCompatActivity {

    /**
     * Name of the single preferences file; every helper below opens it in MODE_PRIVATE, so all
     * keys share one store.
     */
    private final String PrefName = "myTicTacToePref";
    /**
     * Keys into that file; the profile and level keys are only read on this screen, while
     * sp_firstRun and sp_rateUs are also written here.
     */
    private String sp_NickName = "sp_NickName";
    private String sp_Country = "sp_Country";
    private String sp_AvatarNum = "sp_AvatarNum";
    private String sp_Vibrate = "sp_Vibrate";
    private String sp_MinorLevel = "sp_MinorLevel";
    private String sp_MajorLevel = "sp_MajorLevel";
    private String sp_VIPLevel = "sp_VIPLevel";
    /**
     * Reads -1 until the end of the first onCreate writes 1; the rate prompt is only considered
     * when it reads 1, so a brand-new install never sees the prompt on its first creation.
     */
    private String sp_firstRun = "sp_firstRun";
    /**
     * A stored 1 or 2 suppresses the rate prompt; the "never" and "rate" buttons here write 2,
     * while "later" writes nothing, so the prompt returns on the next onCreate.
     */
    private String sp_rateUs = "sp_rateUs";

    private TextView tv_title, tv_score, tv_name, tv_country;
    private ImageView iv_logo, iv_avatar, iv_settings, iv_about, iv_share, iv_store, iv_howToPlay;

    // animations
    private Animation rotation, pop;
    private CountDownTimer cdt_title_dialog_selectVal;
    /**
     * Self-restarting 5-second timer that pops the title; it must be cancelled in onDestroy or it
     * keeps rescheduling itself.
     */
    private CountDownTimer cdt_title;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Refreshes the profile on every resume so edits made in settings appear on return; on a
        // fresh launch this runs a second time right after onCreate's own call.
        displayUserDetails();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer restarts itself in onFinish, so without this cancel it would keep firing and
        // animating the views of a destroyed screen; onCreate always assigns it, so it is not null
        // here.
        cdt_title.cancel();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so layout inflation for this screen passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied each time the window regains focus, for example after
        // a dialog closes, so the system bars hide again.
        if (hasFocus){
            View decorView = getWindow().getDecorView();
            // Hide the status and navigation bars (sticky immersive mode).
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called by hand so immersive mode applies at creation instead of waiting for the first
        // real focus callback.
        onWindowFocusChanged(true);
        setContentView(R.layout.activity_main);

        // Only on a creation after sp_firstRun was saved as 1 on an earlier onCreate.
        if (fetchIntPref(sp_firstRun) == 1){
            // Example: an unanswered prompt reads -1, so both tests pass and the dialog is built;
            // after "never" or "rate" it reads 2 and the block is skipped.
            if (fetchIntPref(sp_rateUs) != 2 && fetchIntPref(sp_rateUs) != 1){
                ///////Open the "Rate Our Game" Dialog///////
                final Dialog dialog_rate = new Dialog(MainActivity.this);
                dialog_rate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_rate.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog_rate.setContentView(R.layout.layout_dialog_rate_game);
                dialog_rate.setCanceledOnTouchOutside(true);
                dialog_rate.setCancelable(true);

                // Copies the dialog's current attributes first so that only width and height
                // change; the dialog spans the screen width and wraps its content height.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = dialog_rate.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                // The dialog is kept unfocusable while it is shown so showing it does not bring
                // the system bars back; the flag is cleared just after show() in the delayed
                // runnable.
                dialog_rate.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog_rate.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog_rate.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

                final Button btn_never = dialog_rate.findViewById(R.id.dialog_rate_btn_never);
                final Button btn_later = dialog_rate.findViewById(R.id.dialog_rate_btn_later);
                final Button btn_rate = dialog_rate.findViewById(R.id.dialog_rate_btn_rate);

                btn_never.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_rate.dismiss();
                        // Storing 2 stops the prompt from appearing on any later creation.
                        saveIntPref(sp_rateUs, 2);
                    }
                });

                btn_later.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No preference is written, so the prompt is offered again on the next
                        // onCreate.
                        dialog_rate.dismiss();
                    }
                });

                btn_rate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_rate.dismiss();
                        // The answer is saved before the store page opens, so the prompt stays
                        // suppressed even if the user never returns to this screen.
                        saveIntPref(sp_rateUs, 2);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.soltavia.tictactoe"));
                        startActivity(intent);
                    }
                });

                // Handler on the main thread delays showing the dialog by 1000 ms after creation.
                final Handler handler_rate = new Handler();
                handler_rate.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have finished or been recreated within that second.
                        if (isFinishing() || isDestroyed()) return;
                        dialog_rate.show();
                        // Let the dialog window take focus again
                        dialog_rate.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }, 1000);
            }
        }

        //////////////////////// change sp_firstRun to 1 when loaded before //////////////////////////
        saveIntPref(sp_firstRun, 1);

        //////////////////////////// load animations //////////////////////////////
        pop = AnimationUtils.loadAnimation (this, R.anim.pop);

        ////////////////////////////// Assign IDs //////////////////////////////
        iv_logo = findViewById(R.id.main_iv_logo);
        iv_avatar = findViewById(R.id.main_iv_avatar);
        iv_settings = findViewById(R.id.main_iv_settings);
        iv_share = findViewById(R.id.main_iv_share);
        iv_about = findViewById(R.id.main_iv_about);
        iv_store = findViewById(R.id.main_iv_store);
        iv_howToPlay = findViewById(R.id.main_iv_question);
        tv_name = findViewById(R.id.main_tv_name);
        tv_country = findViewById(R.id.main_tv_country);
        tv_score = findViewById(R.id.main_tv_score);
        tv_title = findViewById(R.id.main_tv_title);

        ////////////// Set On Click Listeners to buttons that have no functionality except shake ///////////////////
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_title.startAnimation(pop);
            }
        });
        // This listener is replaced by an identical one each time displayUserDetails runs.
        findViewById(R.id.main_ll_user_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.main_ll_user_details).startAnimation(pop);
            }
        });
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_avatar.startAnimation(pop);
            }
        });

        //Countdown Timers
        cdt_title = new CountDownTimer(5000, 5000) {
            // Interval and total are both 5000 ms, so ticks carry no work; all behaviour happens
            // in onFinish, once every 5 seconds.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Pops the title once per 5-second cycle.
                tv_title.startAnimation(pop);
                // Restarting from inside onFinish keeps the loop going until onDestroy cancels
                // cdt_title.
                cdt_title.start();
            }
        }.start();

        //Rotate the game logo
        rotation = AnimationUtils.loadAnimation (this, R.anim.clockwise_rotation);
        // INFINITE keeps the logo spinning until the view or activity goes away.
        rotation.setRepeatCount (Animation.INFINITE);
        iv_logo.startAnimation(rotation);

        //Rotate the settings button
        rotation = AnimationUtils.loadAnimation (this, R.anim.clockwise_rotation);
        // A freshly loaded Animation is used so the logo and settings icon do not share one
        // instance; the field ends up holding the settings icon's animation.
        rotation.setRepeatCount (Animation.INFINITE);
        iv_settings.startAnimation (rotation);

        //////////////////////////////////// Assign Listeners to Image Buttons //////////////////////////////
        iv_logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the spinning logo is the entry point to starting a game.
                openPlayGameTypeSelectDialog();
            }
        });

        iv_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SettingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(SettingsIntent);
                // Settings slides in from the top; on return, onResume reloads the profile from
                // preferences.
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            }
        });
        iv_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent AboutIntent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(AboutIntent);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            }
        });
        iv_howToPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent HowToPlayIntent = new Intent(MainActivity.this, FAQActivity.class);
                startActivity(HowToPlayIntent);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
            }
        });
        iv_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app's store listing with ACTION_VIEW; the system picks the handling
                // app.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.soltavia.tictactoe"));
                startActivity(intent);
            }
        });
        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "I'm playing TicTacToe.\n" + "Join me — https://play.google.com/store/apps/details?id=com.soltavia.tictactoe");
                shareIntent.setType("text/plain");
                // createChooser always shows the picker instead of reusing a default share target.
                startActivity(Intent.createChooser(shareIntent, "Share with"));
            }
        });

        // First fill of the profile views, after every view field above has been assigned.
        displayUserDetails();
    }

    /**
     * Builds a new game-mode dialog on each logo tap; each of the three mode rows dismisses the
     * dialog before starting its game screen with a left slide, and the back label only dismisses.
     */
    private void openPlayGameTypeSelectDialog(){
        //////////// FIND THE LAYOUT, ASSIGN IDS & LISTENERS /////////////////////////
        final Dialog dialog_sv = new Dialog(MainActivity.this);
        dialog_sv.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_sv.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_sv.setContentView(R.layout.layout_dialog_select_game);
        dialog_sv.setCanceledOnTouchOutside(true);
        dialog_sv.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog_sv.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Same focus pattern as the rate prompt: unfocusable while showing so immersive mode
        // survives, then cleared after show().
        dialog_sv.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog_sv.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog_sv.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        final LinearLayout dialog_selectGame_android = dialog_sv.findViewById(R.id.dialog_selectGame_android);
        final LinearLayout dialog_selectGame_local = dialog_sv.findViewById(R.id.dialog_selectGame_local);
        final LinearLayout dialog_selectGame_friend = dialog_sv.findViewById(R.id.dialog_selectGame_friend);

        final TextView dialog_selectGame_tv_back = dialog_sv.findViewById(R.id.dialog_selectGame_tv_back);

        dialog_selectGame_tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_sv.dismiss();
            }
        });
        dialog_selectGame_android.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_sv.dismiss();
                Intent intent = new Intent(MainActivity.this, PlayAgainstComputer.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        dialog_selectGame_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_sv.dismiss();
                Intent intent = new Intent(MainActivity.this, PlayLocalMultiplayerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        dialog_selectGame_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_sv.dismiss();
                Intent intent = new Intent(MainActivity.this, PlayOnlineMultiplayerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        //////////////OPEN THE DIALOG///////////////////////////////////
        dialog_sv.show();
        // Cleared only after show() so the window exists with immersive flags set before it can
        // take focus and receive touches and keys.
        dialog_sv.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Rebuilds the badge row and profile texts from preferences; it relies on every view field and
     * pop already being set by onCreate, so it must not run before that.
     */
    private void displayUserDetails(){
        // create a badge drawable
        final BadgeDrawable successBadgeDrawable = new BadgeDrawable.Builder()
                .type(1)
                .badgeColor(Color.BLACK)
                .number(fetchIntPref(sp_MinorLevel))
                .build();

        // Example: MajorLevel stored as 3 shows a "LEVEL 3" badge; if never stored it reads -1 and
        // shows "LEVEL -1". Padding and stroke are converted from sp so they scale with text size.
        final BadgeDrawable levelBadgeDrawable = new BadgeDrawable.Builder()
                .type(8)
                .badgeColor(0xFFCC9933)
                .text1("LEVEL")
                .text2(fetchIntPref(sp_MajorLevel) + "")
                .padding(sp2px(2), sp2px(2), sp2px(2), sp2px(2), sp2px(2))
                .strokeWidth(sp2px(1))
                .build();

        // Any stored VIP value other than -1, including 0, counts as VIP; an absent key gives an
        // empty text and hides the VIP badge.
        final String vipText = (fetchIntPref(sp_VIPLevel) != -1) ? "VIP" : "";

        final BadgeDrawable VIPBadgeDrawable = new BadgeDrawable.Builder()
                .type(2)
                .badgeColor(0xFF336699)
                .text1(vipText)
                .build();

        // covert the badge drawable to spannableString
        final SpannableString spannableString;
        // Without VIP the row is "Badge: " plus the minor and level badges; with VIP a third badge
        // is appended after another space.
        if (vipText.isEmpty()){
            spannableString = new SpannableString(
                    TextUtils.concat(
                            "Badge: ",
                            successBadgeDrawable.toSpannable(),
                            " ",
                            levelBadgeDrawable.toSpannable()
                    )
            );
        } else {
            spannableString = new SpannableString(
                    TextUtils.concat(
                            "Badge: ",
                            successBadgeDrawable.toSpannable(),
                            " ",
                            levelBadgeDrawable.toSpannable(),
                            " ",
                            VIPBadgeDrawable.toSpannable()
                    )
            );
        }

        // Re-registers the pop listener on each call; the new listener replaces the previous one.
        findViewById(R.id.main_ll_user_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.main_ll_user_details).startAnimation(pop);
            }
        });

        // An absent nickname or country shows the literal text "null", the string default of
        // fetchStringPref.
        tv_name.setText(fetchStringPref(sp_NickName));
        tv_country.setText(fetchStringPref(sp_Country));
        tv_score.setText(spannableString);

        // set avatar image
        int avatarNum = fetchIntPref(sp_AvatarNum);
        // -1 means no avatar has been stored, so the layout's own image is left in place.
        if (avatarNum != -1) {
            String name = "avatar" + avatarNum;
            try {
                // The drawable is resolved by name at runtime, for example avatarNum 4 looks up
                // "avatar4"; an exception here is printed rather than propagated.
                int avatar = getResources().getIdentifier(name, "drawable", getPackageName());
                iv_avatar.setImageResource(avatar);
                iv_avatar.startAnimation(pop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int sp2px(float val) {
        // Converts sp to whole pixels, rounding half up; example: 2 sp at scaledDensity 1.5 gives
        // 3.0 + 0.5, truncated to 3 px, and 1 sp gives 1.5 + 0.5 = 2 px.
        return (int) (val * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    ////////////////////////////////// preferences methods ////////////////////////////////////////////////////////////////
        private int fetchIntPref(String key) {
            SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            // -1 is the "not set" marker that the rate, VIP and avatar checks compare against.
            return pref.getInt(key, -1);
        }

        private void saveIntPref(String key, int val) {
            SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, val);
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so a fetch right after sees the new value.
            editor.apply();
        }

        private String fetchStringPref(String key) {
            SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            // Absent keys come back as the four-letter string "null", not a Java null, so callers
            // can pass the result straight to setText.
            return pref.getString(key, "null");
        }

        private void saveStringPref(String key, String val) {
            SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, val);
            // Saved asynchronously in the same way as saveIntPref.
            editor.apply();
        }
    ////////////////////////////////// preferences methods ////////////////////////////////////////////////////////////////
}
