/*
 * Runs one online tic-tac-toe session between two devices over a Firebase Realtime Database node
 * under "users", keyed by a five-digit code, using board marks 0 and 1. The creator picks a mark
 * in selectValue, and createGame writes the whole node. The joiner arrives by typed code or by
 * link and adds its profile to that same node. On each device a value listener copies the node
 * into the val/check fields and the board, taps write a cell and hand move to the other mark, and
 * checkConditions finds a line or a full board. restartGame then clears the round, updates the
 * stored level, shows the result and, on the creator, writes the next round.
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
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.nekocode.badge.BadgeDrawable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.wang.avi.AVLoadingIndicatorView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.security.SecureRandom;
import java.util.Random;

/**
 * The whole session lives in instance fields that the click handlers, Firebase listeners,
 * CountDownTimers and posted Handler runnables read and write directly. All of these run on the
 * main thread, so the order of writes inside one callback decides what the next callback sees.
 */
public class PlayOnlineMultiplayerActivity extends AppCompatActivity {

    private static final String TAG = PlayOnlineMultiplayerActivity.class.getSimpleName();

    /**
     * Re-applies immersive full-screen flags each time the window regains focus, for example after
     * a dialog closes. onCreate and the joiner's registration path also call it directly with true
     * so the bars are hidden without waiting for a focus event.
     */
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

    /**
     * Each timer re-pops the title of its dialog (create/join, result, select-value) every five
     * seconds by restarting itself in onFinish. It keeps pulsing until onDestroy cancels it.
     */
    private CountDownTimer cdt_title_dialog_cj, cdt_title_dialog_restart, cdt_title_dialog_selectVal;

    /**
     * Leaves the screen with the slide-down transition instead of the default back handling. The
     * update dialog's close button and both result dialogs' back-to-main buttons also call it.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /**
     * Wraps the base context so ViewPump can intercept inflation of this activity's views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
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
        // The listeners and the title timers would otherwise keep updating this closed screen.
        FirebaseDatabase.getInstance().getReference("update").child("online").removeEventListener(listener_update);
        // Each game listener is null until its role's OK path attaches it, so only the listener
        // this device registered is removed here.
        if (listener_me != null) mFirebaseDRUsers.child(userId).removeEventListener(listener_me);
        if (listener_opp != null) mFirebaseDRUsers.child(userId).removeEventListener(listener_opp);
        // The create/join timer is always assigned, because createORjoin runs from onCreate. The
        // select-value and result timers exist only after their dialogs have been shown, hence
        // their null checks.
        cdt_title_dialog_cj.cancel();
        if (cdt_title_dialog_selectVal != null) cdt_title_dialog_selectVal.cancel();
        if (cdt_title_dialog_restart != null) cdt_title_dialog_restart.cancel();
    }

    /**
     * Board cells in row-major order: iv_n sits at row n / 3 and column n % 3. checkConditions
     * relies on exactly this layout for its row, column and diagonal triples.
     */
    private ImageView iv_0, iv_1, iv_2, iv_3, iv_4, iv_5, iv_6, iv_7, iv_8;

    private AVLoadingIndicatorView pb_loading;
    private Vibrator vibe;
    private Animation pop_small_me, pop_small_opp, pop_small_det_me, pop_small_det_opp;

    /**
     * Preference file and key names for the local player's profile. fetchIntPref returns -1 for a
     * missing key and fetchStringPref returns the text "null".
     */
    private final String PrefName = "myTicTacToePref";
    private String sp_NickName = "sp_NickName";
    private String sp_Country = "sp_Country";
    private String sp_AvatarNum = "sp_AvatarNum";
    private String sp_Vibrate = "sp_Vibrate";
    private String sp_MinorLevel = "sp_MinorLevel";
    private String sp_MajorLevel = "sp_MajorLevel";
    private String sp_VIPLevel = "sp_VIPLevel";

    private TextView tv_name_me, tv_name_opp, tv_country_me, tv_country_opp, tv_badge_me, tv_badge_opp;
    private ImageView iv_avatar_me, iv_avatar_opp;

    private DatabaseReference mFirebaseDRUsers;
    private ValueEventListener listener_update, listener_me, listener_opp;
    private FirebaseDatabase mFirebaseInstance;

    private String userId;

    /**
     * Vibration defaults to on. onCreate turns it off only when the stored preference is exactly
     * the text "false".
     */
    private boolean vibrate = true;

    /**
     * These flags make each device attach its game listener at most once, even when createGame
     * runs again for every new round or OK is pressed again.
     */
    private boolean
            creator_first_run = true,
            joiner_first_run = true;

    /**
     * While after_restart is true, both listeners skip snapshots so a finished round stays on
     * screen. checkN becomes true once cell n is taken; it blocks further taps on that cell and
     * feeds the draw test.
     */
    private boolean
            after_restart = false,
            check0 = false, check1 = false, check2 = false,
            check3 = false, check4 = false, check5 = false,
            check6 = false, check7 = false, check8 = false;

    /**
     * JoinGameUserId stays empty unless the launching intent carried a data URI. In that case it
     * holds the URI's last five characters, which is the length of every code getCJCode produces.
     */
    private String JoinGameUserId = "",
            creator_name = "",
            joiner_name = "",
            creator_country = "",
            joiner_country = "";

    /**
     * Profile values copied from preferences or from the node; -1 means not set, matching
     * fetchIntPref's default.
     */
    private int creator_avatar_num = -1,
            joiner_avatar_num = -1;

    private int creator_minor_level = -1,
            joiner_minor_level = -1;

    private int creator_major_level = -1,
            joiner_major_level = -1;

    private int creator_vipLevel = -1,
            joiner_vipLevel = -1;

    /**
     * Distinct negative sentinels. Because no two cells start equal, checkConditions finds no line
     * until three real marks fill one. Because move (-3) never equals myVal (-1) before a node
     * arrives, taps are ignored until a round exists.
     */
    private int
            creator_val = -1,
            joiner_val = -2,
            move = -3,
            val0 = -4, val1 = -5, val2 = -6,
            val3 = -7, val4 = -8, val5 = -9,
            val6 = -10, val7 = -11, val8 = -12;

    /**
     * 1 once that side is present on the node, -1 when absent. The joiner's listener registers
     * whenever it reads joiner_live as -1.
     */
    private int creator_live = -1, joiner_live = -1;

    /**
     * 1 for the creator role, 2 for the joiner role. Set by the dialog tabs or a join link, it
     * decides which node mark becomes myVal and which branch restartGame takes.
     */
    private int my_selection_cj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies immersive flags at creation, before any focus change has arrived.
        onWindowFocusChanged(true);

        setContentView(R.layout.activity_play_online_multiplayer);

        // Reads a join code from a launching link. With no data URI, getData() returns null, the
        // resulting exception is caught, and JoinGameUserId stays empty, so the normal create/join
        // choice is shown.
        try {
            Intent intent = getIntent();
            intent.getAction();
            Uri u = intent.getData();
            // Example: a URI ending in "id=48213" yields "48213". Only the length is assumed; the
            // characters are not checked.
            JoinGameUserId = u.toString().substring(u.toString().length() - 5).trim();
        } catch (Exception e) {
            e.printStackTrace();
        }

        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Because a missing key gives the text "null" rather than a null reference, equals is safe
        // to call here and leaves vibration on.
        String isVibrate = fetchStringPref(sp_Vibrate);
        if(isVibrate.equals("false")) vibrate = false;

        pop_small_me = AnimationUtils.loadAnimation(this, R.anim.pop_small);
        pop_small_opp = AnimationUtils.loadAnimation(this, R.anim.pop_small);
        pop_small_det_me = AnimationUtils.loadAnimation(this, R.anim.pop_small);
        pop_small_det_opp = AnimationUtils.loadAnimation(this, R.anim.pop_small);

        tv_name_me = findViewById(R.id.play_tv_name_me);
        tv_name_opp = findViewById(R.id.play_tv_name_opp);
        tv_country_me = findViewById(R.id.play_tv_country_me);
        tv_country_opp = findViewById(R.id.play_tv_country_opp);
        tv_badge_me = findViewById(R.id.play_tv_score_me);
        tv_badge_opp = findViewById(R.id.play_tv_score_opp);

        iv_avatar_me = findViewById(R.id.play_iv_me);
        iv_avatar_opp = findViewById(R.id.play_iv_opp);

        // Taps on avatars and detail rows only play a pop animation and start no game action.
        // After a win, restartGame's OK button clicks the local detail row programmatically to
        // play that pop.
        iv_avatar_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_avatar_me.startAnimation(pop_small_det_me);
            }
        });

        iv_avatar_opp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_avatar_opp.startAnimation(pop_small_det_me);
            }
        });

        findViewById(R.id.play_ll_user_details_me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.play_ll_user_details_me).startAnimation(pop_small_det_me);
            }
        });

        findViewById(R.id.play_ll_user_details_opp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.play_ll_user_details_opp).startAnimation(pop_small_det_me);
            }
        });

        // Fills the local player's name, country, badge line and avatar from preferences before
        // any network data arrives.
        displayUserDetails();

        // Every game node lives under "users", one child per code; the update check reads a
        // separate path.
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDRUsers = mFirebaseInstance.getReference("users");
        checkForUpdate();

        // Runs after mFirebaseDRUsers is set, because a join link presses OK inside createORjoin
        // and attaches the joiner's listener immediately.
        createORjoin();

        pb_loading = findViewById(R.id.play_loading);
        pb_loading.smoothToShow();

        iv_0 = findViewById(R.id.iv_0);
        iv_1 = findViewById(R.id.iv_1);
        iv_2 = findViewById(R.id.iv_2);
        iv_3 = findViewById(R.id.iv_3);
        iv_4 = findViewById(R.id.iv_4);
        iv_5 = findViewById(R.id.iv_5);
        iv_6 = findViewById(R.id.iv_6);
        iv_7 = findViewById(R.id.iv_7);
        iv_8 = findViewById(R.id.iv_8);

        // An empty cell shows a transparent image; restartGame returns every cell to this state
        // between rounds.
        iv_0.setImageResource(android.R.color.transparent);
        iv_1.setImageResource(android.R.color.transparent);
        iv_2.setImageResource(android.R.color.transparent);
        iv_3.setImageResource(android.R.color.transparent);
        iv_4.setImageResource(android.R.color.transparent);
        iv_5.setImageResource(android.R.color.transparent);
        iv_6.setImageResource(android.R.color.transparent);
        iv_7.setImageResource(android.R.color.transparent);
        iv_8.setImageResource(android.R.color.transparent);

        // Cell 0 (top left) belongs to row1, col1 and diagtlbr. A tap acts only on this device's
        // turn (myVal == move) and only on an empty cell. The cell is painted in the own-move
        // colour and recorded locally, then move is handed to the other mark and the cell value is
        // written as a separate child write. Because val0 already equals myVal locally, the
        // listener's echo of this write fails the val0 != user.val0 test, so the cell is not
        // repainted as an opponent mark.
        iv_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check0) {
                    markCell(v, myVal, false);
                    check0 = true;
                    val0 = myVal;
                    // myVal is 0 or 1 whenever this branch is reached, since move only ever holds
                    // -3, 0 or 1. The turn passes by writing the other mark into move.
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    // Written after move, so a listener may briefly see the new move before the
                    // new cell value arrives in a later event.
                    updateCellInteger("val0", myVal);
                }
            }
        });

        // Cell 1 (top middle) belongs to row1 and col2; it follows the same turn and occupancy
        // rules as cell 0.
        iv_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check1) {
                    markCell(v, myVal, false);
                    check1 = true;
                    val1 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val1", myVal);
                }
            }
        });

        // Cell 2 (top right) belongs to row1, col3 and the diagbltr diagonal.
        iv_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check2) {
                    markCell(v, myVal, false);
                    check2 = true;
                    val2 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val2", myVal);
                }
            }
        });

        // Cell 3 (middle left) belongs to row2 and col1.
        iv_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check3) {
                    markCell(v, myVal, false);
                    check3 = true;
                    val3 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val3", myVal);
                }
            }
        });

        // Cell 4 (centre) belongs to four lines: row2, col2 and both diagonals.
        iv_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check4) {
                    markCell(v, myVal, false);
                    check4 = true;
                    val4 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val4", myVal);
                }
            }
        });

        // Cell 5 (middle right) belongs to row2 and col3.
        iv_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check5) {
                    markCell(v, myVal, false);
                    check5 = true;
                    val5 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val5", myVal);
                }
            }
        });

        // Cell 6 (bottom left) belongs to row3, col1 and diagbltr.
        iv_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check6) {
                    markCell(v, myVal, false);
                    check6 = true;
                    val6 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val6", myVal);
                }
            }
        });

        // Cell 7 (bottom middle) belongs to row3 and col2.
        iv_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check7) {
                    markCell(v, myVal, false);
                    check7 = true;
                    val7 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val7", myVal);
                }
            }
        });

        // Cell 8 (bottom right) belongs to row3, col3 and diagtlbr.
        iv_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myVal == move && !check8) {
                    markCell(v, myVal, false);
                    check8 = true;
                    val8 = myVal;
                    if (myVal == 0) {
                        updateCellInteger("move", 1);
                    } else if (myVal == 1) {
                        updateCellInteger("move", 0);
                    }
                    updateCellInteger("val8", myVal);
                }
            }
        });

    }
    /**
     * Watches update/online for as long as the screen lives and compares its string form with the
     * version string built into this screen. Any mismatch opens a blocking dialog, including a
     * missing node, because string concatenation turns null into "null". Every mismatching change
     * opens another dialog. Close leaves the game; update opens the app's store page.
     */
    private void checkForUpdate() {
        listener_update = FirebaseDatabase.getInstance().getReference("update").child("online").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!"0.6.12".equals("" + dataSnapshot.getValue())) {

                    final Dialog dialog_update = new Dialog(PlayOnlineMultiplayerActivity.this);
                    dialog_update.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog_update.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog_update.setContentView(R.layout.layout_dialog_update_check);
                    dialog_update.setCanceledOnTouchOutside(false);
                    dialog_update.setCancelable(false);

                    // Stretches the dialog to the full screen width while keeping its height to
                    // its content.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window_update = dialog_update.getWindow();
                    lp.copyFrom(window_update.getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window_update.setAttributes(lp);

                    // The dialog is not focusable while it is being shown, so it does not take
                    // focus and bring the system bars back. The flag is cleared right after show
                    // so the dialog can then receive touches.
                    dialog_update.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog_update.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                    dialog_update.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    );

                    Button btn_update = dialog_update.findViewById(R.id.dialog_update_btn_update);
                    TextView tv_cancel = dialog_update.findViewById(R.id.dialog_update_tv_close);

                    tv_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_update.dismiss();
                            onBackPressed();
                        }
                    });

                    btn_update.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.soltavia.tictactoe"));
                            startActivity(i);
                        }
                    });

                    dialog_update.show();
                    dialog_update.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            }

            // A cancelled or denied read is ignored, so no update prompt appears in that case.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Builds the local badge line: "Badge: ", then the minor level number, a LEVEL badge with the
     * major level and, only when a VIP preference is stored, a VIP badge. It then sets name,
     * country and avatar. It runs at start and again after each result dialog's OK, so a saved
     * level-up appears.
     */
    private void displayUserDetails() {
        BadgeDrawable badgeDrawableOne = new BadgeDrawable.Builder()
                .type(1)
                .badgeColor(Color.BLACK)
                .number(fetchIntPref(sp_MinorLevel))
                .build();

        BadgeDrawable badgeDrawableTwo = new BadgeDrawable.Builder()
                .type(8)
                .badgeColor(0xffcc9933)
                .text1("LEVEL")
                .text2(fetchIntPref(sp_MajorLevel)+"")
                .padding(sp2px(2), sp2px(2), sp2px(2), sp2px(2), sp2px(2))
                .strokeWidth(sp2px(1))
                .build();

        String VIPLevelString = "";
        // -1 is fetchIntPref's missing-key value, so any stored VIP value, even 0, shows the
        // badge.
        if(fetchIntPref(sp_VIPLevel) != -1) {
            VIPLevelString = "VIP";
        }
        BadgeDrawable badgeDrawable = new BadgeDrawable.Builder()
                .type(2)
                .badgeColor(0xff336699)
                .text1(VIPLevelString)
                .build();

        // Two spans are concatenated without VIP and three with it, each separated by a space.
        SpannableString spannable_badge;
        if (VIPLevelString.isEmpty())
            spannable_badge = new SpannableString(TextUtils.concat("Badge: ",badgeDrawableOne.toSpannable(), " ", badgeDrawableTwo.toSpannable()));
        else
            spannable_badge = new SpannableString(TextUtils.concat("Badge: ",badgeDrawableOne.toSpannable(), " ", badgeDrawableTwo.toSpannable(), " ", badgeDrawable.toSpannable()));

        tv_name_me.setText(fetchStringPref(sp_NickName));
        tv_country_me.setText(fetchStringPref(sp_Country));
        tv_badge_me.setText(spannable_badge);

        // Avatar drawables are looked up by the name "avatar" plus the stored number. With no
        // stored number, the layout's default image stays.
        int avatarNum = fetchIntPref(sp_AvatarNum);
        if(avatarNum != -1) {
            String avatarImage = "avatar" + avatarNum;
            try {
                int idImage = getResources().getIdentifier(avatarImage, "drawable", getPackageName());
                iv_avatar_me.setImageResource(idImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The opponent profile is copied from the node by whichever listener runs. These placeholders
     * show until the first snapshot, and displayOppDetails reads only the level and VIP fields.
     */
    private String oppName = "TicTacToe";
    private String oppCountry = "TicTacToe";
    private int oppMinorLevel = -1;
    private int oppMajorLevel = -1;
    private int oppVIPLevel = -1;
    private int oppAvatarNum = -1;

    /**
     * Builds the same badge line as displayUserDetails, but from the opponent fields; the
     * listeners set the opponent's name, country and avatar themselves. Called by both listeners
     * and after each result dialog's OK.
     */
    private void displayOppDetails() {
        BadgeDrawable badgeDrawableOne = new BadgeDrawable.Builder()
                .type(1)
                .badgeColor(Color.BLACK)
                .number(oppMinorLevel)
                .build();

        BadgeDrawable badgeDrawableTwo = new BadgeDrawable.Builder()
                .type(8)
                .badgeColor(0xffcc9933)
                .text1("LEVEL")
                .text2(oppMajorLevel+"")
                .padding(sp2px(2), sp2px(2), sp2px(2), sp2px(2), sp2px(2))
                .strokeWidth(sp2px(1))
                .build();

        String VIPLevelString = "";
        if(oppVIPLevel != -1) {
            VIPLevelString = "VIP";
        }
        BadgeDrawable badgeDrawable = new BadgeDrawable.Builder()
                .type(2)
                .badgeColor(0xff336699)
                .text1(VIPLevelString)
                .build();

        SpannableString spannable_badge;
        if (VIPLevelString.isEmpty())
            spannable_badge = new SpannableString(TextUtils.concat("Badge: ",badgeDrawableOne.toSpannable(), " ", badgeDrawableTwo.toSpannable()));
        else
            spannable_badge = new SpannableString(TextUtils.concat("Badge: ",badgeDrawableOne.toSpannable(), " ", badgeDrawableTwo.toSpannable(), " ", badgeDrawable.toSpannable()));

        tv_badge_opp.setText(spannable_badge);
    }

    /**
     * Converts scaled pixels to whole pixels, rounding to nearest. For example, 2 sp at
     * scaledDensity 2.625 gives 5.25 + 0.5 = 5.75, cast to 5; at 3.0 it gives 6.5, cast to 6.
     */
    public int sp2px(float spValue) {
        return (int) (spValue * getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /**
     * Shows the blocking create/join dialog. It draws a fresh code into userId and starts on the
     * create tab. On OK it either opens mark selection (creator) or attaches the joiner's listener
     * to the typed code (joiner). A non-empty JoinGameUserId skips the choice by pressing OK
     * programmatically right after show. selectValue's back button calls this method again, which
     * draws a new code.
     */
    private void createORjoin() {
        final Dialog dialog_cj = new Dialog(PlayOnlineMultiplayerActivity.this);
        dialog_cj.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_cj.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_cj.setContentView(R.layout.layout_dialog_create_join);
        dialog_cj.setCanceledOnTouchOutside(false);
        dialog_cj.setCancelable(false);

        dialog_cj.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        final Animation mPop = AnimationUtils.loadAnimation(this, R.anim.pop);
        // A five-second timer whose onFinish pops the title and starts the same timer again,
        // giving a repeating pulse without a Handler loop.
        cdt_title_dialog_cj = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                dialog_cj.findViewById(R.id.dialog_cj_title).startAnimation(mPop);
                cdt_title_dialog_cj.start();
            }
        }.start();

        final TextView id_create = dialog_cj.findViewById(R.id.dialog_cj_create);
        final TextView id_join = dialog_cj.findViewById(R.id.dialog_cj_join);
        final EditText et_code = dialog_cj.findViewById(R.id.dialog_cj_et_code);
        ImageView btn_ok = dialog_cj.findViewById(R.id.dialog_cj_btnOK);
        TextView btn_back = dialog_cj.findViewById(R.id.dialog_cj_tv_back);
        TextView btn_close = dialog_cj.findViewById(R.id.dialog_cj_tv_close);

        final TextView tv_shareCode = dialog_cj.findViewById(R.id.dialog_cj_shareCode);

        // Back and close behave the same way: dismiss the dialog and leave with the slide-down
        // transition.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_cj.dismiss();
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        });

        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_cj.dismiss();
                finish();
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        });

        // Shares a text message with a join link that ends in this device's code. A device opened
        // by that link reads the code from the link's last five characters in onCreate.
        tv_shareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Play TicTacToe with me.\n\nJoin — http://link.game.example/code?id=" + userId + "\n\n" +
                        "Download Game — " + "https://play.google.com/store/apps/details?id=com.soltavia.tictactoe");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Share with"));
            }
        });

        // Codes run from 10000 to 99999 (see getCJCode), so they always have five digits. On the
        // create tab the field only displays the code and is read-only.
        userId = getCJCode() + "";
        et_code.setText(userId);
        et_code.setEnabled(false);

        // The default role is creator, which matches the tab state shown when the dialog opens.
        my_selection_cj = 1;
        id_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                my_selection_cj = 1;
                dialog_cj.findViewById(R.id.dialog_cj_create_bar).setVisibility(View.VISIBLE);
                dialog_cj.findViewById(R.id.dialog_cj_join_bar).setVisibility(View.INVISIBLE);
                tv_shareCode.setVisibility(View.VISIBLE);
                et_code.setText(userId);
                et_code.setEnabled(false);

                // Tab switches re-apply immersive flags on the dialog's own decor view, which is
                // separate from the activity window's.
                dialog_cj.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }
        });
        // Switches to the joiner role: the code field is cleared and unlocked for typing, and the
        // share action is hidden.
        id_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                my_selection_cj = 2;
                dialog_cj.findViewById(R.id.dialog_cj_create_bar).setVisibility(View.INVISIBLE);
                dialog_cj.findViewById(R.id.dialog_cj_join_bar).setVisibility(View.VISIBLE);
                tv_shareCode.setVisibility(View.INVISIBLE);
                et_code.setText("");
                et_code.setEnabled(true);
                // Posted so it runs after this click returns and the field is enabled. SHOW_FORCED
                // opens the keyboard, then the field takes focus.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInputFromWindow(et_code.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                        et_code.requestFocus();
                    }
                });

                dialog_cj.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN
                );
            }
        });

        // For the joiner, userId becomes the trimmed text in the field; the creator keeps its
        // generated code.
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(my_selection_cj == 1) {

                } else if(my_selection_cj == 2) {
                    userId = et_code.getText().toString().trim();
                }

                if(my_selection_cj == 1) {
                    selectValue();
                }
                else if (my_selection_cj == 2) {
                    // Attached only once per screen, so pressing OK again does not stack a second
                    // listener on the node.
                    if(joiner_first_run) {
                        addUserChangeListener_opp();
                        joiner_first_run = false;
                    }
                }

                // Dismissed in both roles; the creator continues in the select dialog that
                // selectValue has just shown.
                dialog_cj.dismiss();
            }
        });

        // show can throw if the activity window is no longer valid; the exception is only printed.
        try {
            dialog_cj.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A join link bypasses the tabs: it fills the code, sets the joiner role and presses OK,
        // which attaches the listener and dismisses the dialog at once.
        if(!JoinGameUserId.isEmpty()) {
            et_code.setText(JoinGameUserId);
            userId = JoinGameUserId;
            my_selection_cj = 2;
            btn_ok.performClick();
        }
    }
    /**
     * Lets the creator pick mark 0 or 1 in a blocking dialog. Picking dismisses the dialog and
     * calls select_zero or select_one, which write the game node. Back returns to a fresh
     * create/join dialog with a new code.
     */
    private void selectValue() {
        final Dialog dialog_sv = new Dialog(PlayOnlineMultiplayerActivity.this);
        dialog_sv.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_sv.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_sv.setContentView(R.layout.layout_dialog_select_zerone);
        dialog_sv.setCanceledOnTouchOutside(false);
        dialog_sv.setCancelable(false);

        // Uses the same not-focusable-while-showing step as the update dialog to keep the system
        // bars hidden.
        dialog_sv.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog_sv.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog_sv.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN
        );

        final Animation mPop = AnimationUtils.loadAnimation(this, R.anim.pop);
        cdt_title_dialog_selectVal = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                dialog_sv.findViewById(R.id.dialog_zerone_title).startAnimation(mPop);
                cdt_title_dialog_selectVal.start();
            }
        }.start();

        final ImageView zero = dialog_sv.findViewById(R.id.dialog_zerone_iv_zero);
        final ImageView one = dialog_sv.findViewById(R.id.dialog_zerone_iv_one);

        TextView btn_back = dialog_sv.findViewById(R.id.dialog_zerone_tv_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createORjoin();
                dialog_sv.dismiss();
            }
        });

        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_sv.dismiss();
                select_zero();
            }
        });
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_sv.dismiss();
                select_one();
            }
        });

        dialog_sv.show();
        dialog_sv.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    /**
     * The creator takes 0 and the joiner 1. Both select methods set move to 1, so the player
     * holding 1 moves first, which here is the joiner.
     */
    private void select_zero() {
        creator_val = 0;
        joiner_val = 1;
        move = 1;
        createGame();
        // myVal is set after createGame returns; the creator listener also derives it from
        // creator_val whenever a snapshot arrives.
        myVal = 0;
    }
    /**
     * The creator takes 1, and since move is again 1, the creator moves first.
     */
    private void select_one() {
        creator_val = 1;
        joiner_val = 0;
        move = 1;
        createGame();
        myVal = 1;
    }

    /**
     * Writes the whole round as one User to users/userId, replacing any earlier round. Creator
     * fields come from preferences. The joiner side carries this device's joiner fields, which on
     * the creator never leave their initial or reset values, so joiner_live is written as -1 and
     * the joiner registers again every round. Board values are whatever val0..val8 hold, which are
     * the sentinels both on first run and after restartGame.
     */
    private void createGame() {
        creator_name = fetchStringPref(sp_NickName);
        creator_country = fetchStringPref(sp_Country);
        creator_minor_level = fetchIntPref(sp_MinorLevel);
        creator_major_level = fetchIntPref(sp_MajorLevel);
        creator_vipLevel = fetchIntPref(sp_VIPLevel);
        creator_avatar_num = fetchIntPref(sp_AvatarNum);
        // Marks the creator as present on the node.
        creator_live = 1;

        User user = new User(
                creator_name, joiner_name,
                creator_country, "",
                creator_avatar_num, joiner_avatar_num,
                creator_minor_level, -1,
                creator_major_level, -1,
                creator_vipLevel, -1,
                creator_val, joiner_val, move,
                val0, val1, val2,
                val3, val4, val5,
                val6, val7, val8,
                creator_live, joiner_live
        );

        // setValue replaces the whole node, so cell values from the previous round do not survive
        // into the new one.
        mFirebaseDRUsers.child(userId).setValue(user);

        if (creator_first_run) {
            addUserChangeListener_me();
            creator_first_run = false;
        }

        // Clears the round-over gate so the listener processes the new node.
        after_restart = false;
    }
    /**
     * The creator's copy of the node. While after_restart is false, each snapshot updates the
     * opponent details, the role marks, move and any newly filled cells, then the turn banner, and
     * then calls checkConditions. Snapshots that arrive while a finished round is shown are
     * dropped, not kept.
     */
    private void addUserChangeListener_me() {
        listener_me = mFirebaseDRUsers.child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                User user = dataSnapshot.getValue(User.class);

                if (!after_restart) {

                    // A null value means the node is absent; nothing on screen changes.
                    if (user == null) {
                        Log.e(TAG, "User data is null!");
                        return;
                    }

                    Log.e(TAG, "Data changed!: "
                            + user.creator_name + ", " + user.joiner_name + ", "
                            + user.creator_country + ", " + user.joiner_country + ", "
                            + user.creator_minor_level + ", " + user.joiner_minor_level + ", "
                            + user.creator_major_level + ", " + user.joiner_major_level + ", "
                            + user.creator_vip + ", " + user.joiner_vip + ", "
                            + user.creator_val + ", " + user.joiner_val + ", "
                            + user.move + ", "
                            + user.val0 + ", " + user.val1 + ", " + user.val2 + ", "
                            + user.val3 + ", " + user.val4 + ", " + user.val5 + ", "
                            + user.val6 + ", " + user.val7 + ", " + user.val8 + ", "
                            + user.creator_live + ", " + user.joiner_live
                    );

                    // The creator's opponent is the joiner side of the node. These fields are
                    // filled even before the joiner arrives, using the node's placeholder values.
                    oppName = user.joiner_name;
                    oppCountry = user.joiner_country;
                    oppMinorLevel = user.joiner_minor_level;
                    oppMajorLevel = user.joiner_major_level;
                    oppVIPLevel = user.joiner_vip;
                    oppAvatarNum = user.joiner_avatar_num;

                    // The joiner's name, country, badge and avatar are shown only once it has
                    // registered with joiner_live 1.
                    if (user.joiner_live == 1) {
                        tv_name_opp.setText(user.joiner_name);
                        tv_country_opp.setText(user.joiner_country);
                        displayOppDetails();

                        int avatarNum = user.joiner_avatar_num;
                        if(avatarNum != -1) {
                            String avatarImage = "avatar" + avatarNum;
                            try {
                                int idImage = getResources().getIdentifier(avatarImage, "drawable", getPackageName());
                                iv_avatar_opp.setImageResource(idImage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Marks come from the node so both devices agree; myVal is then picked by
                    // role.
                    creator_val = user.creator_val;
                    joiner_val = user.joiner_val;

                    if (my_selection_cj == 1)
                        myVal = creator_val;
                    else if (my_selection_cj == 2)
                        myVal = joiner_val;

                    move = user.move;

                    // A cell is copied only when it differs from the local value and holds a real
                    // mark (0 or 1 rather than a negative sentinel). Cells this device just played
                    // already match, so only the other player's marks are painted red here.
                    // Example: local val4 = -8 and node val4 = 1 give check4 true, val4 = 1 and a
                    // red 1 in the centre.
                    if (val0 != user.val0 && user.val0 >= 0) {
                        check0 = true;
                        val0 = user.val0;
                        markCell(iv_0, user.val0, true);
                    }
                    if (val1 != user.val1 && user.val1 >= 0) {
                        check1 = true;
                        val1 = user.val1;
                        markCell(iv_1, user.val1, true);
                    }
                    if (val2 != user.val2 && user.val2 >= 0) {
                        check2 = true;
                        val2 = user.val2;
                        markCell(iv_2, user.val2, true);
                    }
                    if (val3 != user.val3 && user.val3 >= 0) {
                        check3 = true;
                        val3 = user.val3;
                        markCell(iv_3, user.val3, true);
                    }
                    if (val4 != user.val4 && user.val4 >= 0) {
                        check4 = true;
                        val4 = user.val4;
                        markCell(iv_4, user.val4, true);
                    }
                    if (val5 != user.val5 && user.val5 >= 0) {
                        check5 = true;
                        val5 = user.val5;
                        markCell(iv_5, user.val5, true);
                    }
                    if (val6 != user.val6 && user.val6 >= 0) {
                        check6 = true;
                        val6 = user.val6;
                        markCell(iv_6, user.val6, true);
                    }
                    if (val7 != user.val7 && user.val7 >= 0) {
                        check7 = true;
                        val7 = user.val7;
                        markCell(iv_7, user.val7, true);
                    }
                    if (val8 != user.val8 && user.val8 >= 0) {
                        check8 = true;
                        val8 = user.val8;
                        markCell(iv_8, user.val8, true);
                    }

                    // The turn banner follows move: this device's turn when move equals its mark,
                    // otherwise the opponent banner.
                    if(myVal == move) {
                        findViewById(R.id.play_rl_oppTurn).setVisibility(View.INVISIBLE);
                        findViewById(R.id.play_tv_myTurn).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.play_rl_oppTurn).setVisibility(View.VISIBLE);
                        findViewById(R.id.play_tv_myTurn).setVisibility(View.INVISIBLE);
                    }

                    // somethingHappened is never reset to false. After the first
                    // win, this line no longer clears after_restart; restartGame clears it
                    // instead.
                    checkConditions();
                    if(!somethingHappened) after_restart = false;

                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Failed to read user", error.toException());
            }
        });
    }

    /**
     * The joiner's copy of the node. It handles cells and the turn the same way as the creator's
     * listener, adds a registration that writes the joiner profile into the node, and keeps
     * snapshots that arrive during a finished round so restartGame can replay them.
     */
    private void addUserChangeListener_opp() {
        listener_opp = mFirebaseDRUsers.child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!after_restart) {

                    User user = dataSnapshot.getValue(User.class);

                    if (user == null) {
                        Log.e(TAG, "User data is null!");
                        return;
                    }

                    Log.e(TAG, "Data changed!: "
                            + user.creator_name + ", " + user.joiner_name + ", "
                            + user.creator_country + ", " + user.joiner_country + ", "
                            + user.creator_minor_level + ", " + user.joiner_minor_level + ", "
                            + user.creator_major_level + ", " + user.joiner_major_level + ", "
                            + user.creator_vip + ", " + user.joiner_vip + ", "
                            + user.creator_val + ", " + user.joiner_val + ", "
                            + user.move + ", "
                            + user.val0 + ", " + user.val1 + ", " + user.val2 + ", "
                            + user.val3 + ", " + user.val4 + ", " + user.val5 + ", "
                            + user.val6 + ", " + user.val7 + ", " + user.val8 + ", "
                            + user.creator_live + ", " + user.joiner_live
                    );

                    // The joiner's opponent is the creator side of the node.
                    oppName = user.creator_name;
                    oppCountry = user.creator_country;
                    oppMinorLevel = user.creator_minor_level;
                    oppMajorLevel = user.creator_major_level;
                    oppVIPLevel = user.creator_vip;
                    oppAvatarNum = user.creator_avatar_num;

                    // The joiner registers itself once, while the game node has no joiner yet
                    if (user.joiner_live == -1) {
                        joiner_name = fetchStringPref(sp_NickName);
                        joiner_country = fetchStringPref(sp_Country);
                        joiner_avatar_num = fetchIntPref(sp_AvatarNum);
                        joiner_minor_level = fetchIntPref(sp_MinorLevel);
                        joiner_major_level = fetchIntPref(sp_MajorLevel);
                        joiner_vipLevel = fetchIntPref(sp_VIPLevel);
                        joiner_live = 1;
                        // Rebuilds the full node from the snapshot with only the joiner fields
                        // replaced, so the creator's marks, move and board carry over. This write
                        // fires the listener again with joiner_live 1, which skips this branch.
                        User user1 = new User(

                                user.creator_name, joiner_name,
                                user.creator_country, joiner_country,
                                user.creator_avatar_num, joiner_avatar_num,
                                user.creator_minor_level, joiner_minor_level,
                                user.creator_major_level, joiner_major_level,
                                user.creator_vip, joiner_vipLevel,
                                user.creator_val, user.joiner_val, user.move,
                                user.val0, user.val1, user.val2,
                                user.val3, user.val4, user.val5,
                                user.val6, user.val7, user.val8,
                                user.creator_live, joiner_live
                        );
                        mFirebaseDRUsers.child(userId).setValue(user1);

                        tv_name_opp.setText(user.creator_name);
                        tv_country_opp.setText(user.creator_country);
                        displayOppDetails();

                        int avatarNum = user.creator_avatar_num;
                        if (avatarNum != -1) {
                            String avatarImage = "avatar" + avatarNum;
                            try {
                                int idImage = getResources().getIdentifier(avatarImage, "drawable", getPackageName());
                                iv_avatar_opp.setImageResource(idImage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Re-hides the system bars, which the join keyboard may have left visible.
                        onWindowFocusChanged(true);
                    }

                    creator_val = user.creator_val;
                    joiner_val = user.joiner_val;

                    if (my_selection_cj == 1)
                        myVal = creator_val;
                    else if (my_selection_cj == 2)
                        myVal = joiner_val;

                    move = user.move;

                    // Same rule as the creator's listener: only changed real marks are copied, and
                    // they are painted as the opponent's.
                    if (val0 != user.val0 && user.val0 >= 0) {
                        check0 = true;
                        val0 = user.val0;
                        markCell(iv_0, user.val0, true);
                    }
                    if (val1 != user.val1 && user.val1 >= 0) {
                        check1 = true;
                        val1 = user.val1;
                        markCell(iv_1, user.val1, true);
                    }
                    if (val2 != user.val2 && user.val2 >= 0) {
                        check2 = true;
                        val2 = user.val2;
                        markCell(iv_2, user.val2, true);
                    }
                    if (val3 != user.val3 && user.val3 >= 0) {
                        check3 = true;
                        val3 = user.val3;
                        markCell(iv_3, user.val3, true);
                    }
                    if (val4 != user.val4 && user.val4 >= 0) {
                        check4 = true;
                        val4 = user.val4;
                        markCell(iv_4, user.val4, true);
                    }
                    if (val5 != user.val5 && user.val5 >= 0) {
                        check5 = true;
                        val5 = user.val5;
                        markCell(iv_5, user.val5, true);
                    }
                    if (val6 != user.val6 && user.val6 >= 0) {
                        check6 = true;
                        val6 = user.val6;
                        markCell(iv_6, user.val6, true);
                    }
                    if (val7 != user.val7 && user.val7 >= 0) {
                        check7 = true;
                        val7 = user.val7;
                        markCell(iv_7, user.val7, true);
                    }
                    if (val8 != user.val8 && user.val8 >= 0) {
                        check8 = true;
                        val8 = user.val8;
                        markCell(iv_8, user.val8, true);
                    }

                    if (myVal == move) {
                        findViewById(R.id.play_rl_oppTurn).setVisibility(View.INVISIBLE);
                        findViewById(R.id.play_tv_myTurn).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.play_rl_oppTurn).setVisibility(View.VISIBLE);
                        findViewById(R.id.play_tv_myTurn).setVisibility(View.INVISIBLE);
                    }

                    checkConditions();
                    if(!somethingHappened) after_restart = false;

                } else {
                    // The creator's next round can arrive before this joiner's own delayed reset;
                    // restartGame applies it then.
                    snapshot_after_restart = dataSnapshot;
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "Failed to read user", error.toException());
            }
        });
    }

    /**
     * Paints a 0 or 1 into the given cell: blue for this device's move (op false), red for the
     * opponent's (op true). It then pops the cell in and, when enabled, vibrates for 50 ms.
     */
    private void markCell(View v, int value, boolean op) {
        // Callers pass only the board ImageViews, so the cast holds.
        ImageView iv = (ImageView) v;

        if (value == 0 && !op)
            iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_zero_blue));
        if (value == 1 && !op)
            iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_one_blue));

        if (value == 0 && op)
            iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_zero_red));
        if (value == 1 && op)
            iv.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_one_red));

        iv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_from_invisible));
        if (vibrate) vibe.vibrate(50);
    }

    /**
     * This device's mark for the current round: 0 or 1 during play, -1 between rounds or before a
     * role is known. Since move only ever holds -3, 0 or 1, a value of -1 disables taps.
     */
    private int myVal = -1;
    /**
     * Set whenever a line is found; both listeners read it right after calling checkConditions.
     */
    private boolean somethingHappened = false;
    /**
     * Tests the three rows, then the three columns, then the two diagonals, then a full board, and
     * acts only on the first match. A line sets after_restart so the listeners skip snapshots,
     * shows that line's overlay and calls restartGame after one second with the winning mark. A
     * full board without a line is a draw and restarts at once with -1. Both devices run this
     * check, so each restarts its own screen.
     */
    private void checkConditions() {
        // Sentinels are distinct and negative, so three cells can be equal only once all three
        // hold the same real mark.
        if(val0 == val1 && val1 == val2) {
        
            after_restart = true;
            somethingHappened = true;
            // Each overlay (row1..row3, col1..col3, diagtlbr, diagbltr) stays visible until
            // restartGame hides all eight.
            findViewById(R.id.row1).setVisibility(View.VISIBLE);
            findViewById(R.id.row1).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The winner is the line's shared mark: val0 of 0 restarts with 0, anything
                    // else with 1. Every cell on a completed line is checked, so no tap can change
                    // val0 during the one-second delay.
                    if (val0 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(val3 == val4 && val4 == val5) {
        
            after_restart = true;
            somethingHappened = true;
            findViewById(R.id.row2).setVisibility(View.VISIBLE);
            findViewById(R.id.row2).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (val3 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(val6 == val7 && val7 == val8) {
        
            after_restart = true;
            somethingHappened = true;
            findViewById(R.id.row3).setVisibility(View.VISIBLE);
            findViewById(R.id.row3).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (val6 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(val0 == val3 && val3 == val6) {
        
            after_restart = true;
            somethingHappened = true;
            findViewById(R.id.col1).setVisibility(View.VISIBLE);
            findViewById(R.id.col1).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (val0 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(val1 == val4 && val4 == val7) {
        
            after_restart = true;
            somethingHappened = true;
            findViewById(R.id.col2).setVisibility(View.VISIBLE);
            findViewById(R.id.col2).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (val1 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(val2 == val5 && val5 == val8) {
        
            after_restart = true;
            somethingHappened = true;
            findViewById(R.id.col3).setVisibility(View.VISIBLE);
            findViewById(R.id.col3).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (val2 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(val0 == val4 && val4 == val8) {
        
            after_restart = true;
            somethingHappened = true;
            findViewById(R.id.diagtlbr).setVisibility(View.VISIBLE);
            findViewById(R.id.diagtlbr).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (val0 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(val2 == val4 && val4 == val6) {
        
            after_restart = true;
            somethingHappened = true;
            findViewById(R.id.diagbltr).setVisibility(View.VISIBLE);
            findViewById(R.id.diagbltr).startAnimation(AnimationUtils.loadAnimation(PlayOnlineMultiplayerActivity.this, R.anim.pop_from_invisible));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (val2 == 0)
                        restartGame(0);
                    else
                        restartGame(1);
                }
            }, 1000);
        
        } else if(check0 && check1 && check2 && check3 && check4 && check5 && check6 && check7 && check8) {
            // A draw restarts immediately, with no overlay and no delay.
            after_restart = true;
            restartGame(-1);
        }
    }

    /**
     * Prevents a second restartGame call from opening another result dialog until OK on the
     * current one clears it. Back to main never clears it, because that button leaves the screen.
     */
    private boolean dont_display_restart_twice_please = false;
    /**
     * The newest snapshot that reached the joiner while after_restart was set.
     */
    private DataSnapshot snapshot_after_restart;
    /**
     * Ends a round on this device. It clears the board fields, cell images and line overlays. If
     * no result dialog is open, it updates the stored level on a win, shows the result and
     * prepares the next round by role: the creator writes the next node itself with the marks
     * swapped, while the joiner forgets its marks and waits. Finally it replays any snapshot the
     * joiner held back.
     */
    private void restartGame(int who_won) {
        // Cleared first so the next snapshot, or the replayed one, is processed.
        after_restart = false;
        creator_name = "";
        joiner_name = "";
        // Resets to the initial sentinels, so checkConditions sees no line on the empty board and
        // taps wait for a new move.
        move = -3;
        val0 = -4; val1 = -5; val2 = -6;
        val3 = -7; val4 = -8; val5 = -9;
        val6 = -10; val7 = -11; val8 = -12;

        check0 = false; check1 = false; check2 = false;
        check3 = false; check4 = false; check5 = false;
        check6 = false; check7 = false; check8 = false;

        iv_0.setImageResource(android.R.color.transparent);
        iv_1.setImageResource(android.R.color.transparent);
        iv_2.setImageResource(android.R.color.transparent);
        iv_3.setImageResource(android.R.color.transparent);
        iv_4.setImageResource(android.R.color.transparent);
        iv_5.setImageResource(android.R.color.transparent);
        iv_6.setImageResource(android.R.color.transparent);
        iv_7.setImageResource(android.R.color.transparent);
        iv_8.setImageResource(android.R.color.transparent);

        findViewById(R.id.row1).setVisibility(View.INVISIBLE);
        findViewById(R.id.row2).setVisibility(View.INVISIBLE);
        findViewById(R.id.row3).setVisibility(View.INVISIBLE);
        findViewById(R.id.col1).setVisibility(View.INVISIBLE);
        findViewById(R.id.col2).setVisibility(View.INVISIBLE);
        findViewById(R.id.col3).setVisibility(View.INVISIBLE);
        findViewById(R.id.diagtlbr).setVisibility(View.INVISIBLE);
        findViewById(R.id.diagbltr).setVisibility(View.INVISIBLE);

        if(!dont_display_restart_twice_please) {
            dont_display_restart_twice_please = true;

            if (my_selection_cj == 1) { // CREATOR
                String resString = "OPPONENT WIN";
                // A win means the winning mark equals this round's mark; a draw passes -1, which
                // never matches 0 or 1. On a win, minor rises by one and rolls over past major:
                // minor 3, major 3 becomes minor 1, major 4. Both values are saved to preferences.
                if (who_won == myVal) {
                    creator_minor_level = creator_minor_level + 1;
                    if (creator_minor_level > creator_major_level) {
                        creator_minor_level = 1;
                        creator_major_level = creator_major_level + 1;
                    }
                    saveIntPref(sp_MinorLevel, creator_minor_level);
                    saveIntPref(sp_MajorLevel, creator_major_level);
                    resString = "I WIN";
                }

                final String final_str_title;
                if (who_won == -1) // -1 marks a draw
                    final_str_title = "It's a DRAW";
                else final_str_title = resString;

                // Cleared before select_zero or select_one, which set it to the new mark.
                myVal = -1;
                // The creator swaps marks for the next round. With creator_val 1, select_zero
                // gives the creator 0 and the joiner 1, and since move is 1 the joiner starts.
                // With 0, the creator gets 1 and starts. createGame writes the new node here,
                // before the result dialog even appears.
                if (creator_val == 1) {
                    select_zero();
                } else if (creator_val == 0) {
                    select_one();
                }
                findViewById(R.id.play_rl_oppTurn).setVisibility(View.VISIBLE);
                findViewById(R.id.play_tv_myTurn).setVisibility(View.INVISIBLE);

                // The result dialog cannot be cancelled, so only its two buttons close it.
                final Dialog dialog_res = new Dialog(PlayOnlineMultiplayerActivity.this);
                dialog_res.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_res.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog_res.setContentView(R.layout.layout_dialog_consequence);
                dialog_res.setCanceledOnTouchOutside(false);
                dialog_res.setCancelable(false);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window_res = dialog_res.getWindow();
                lp.copyFrom(window_res.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window_res.setAttributes(lp);

                dialog_res.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog_res.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog_res.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN
                );

                final Animation mPop = AnimationUtils.loadAnimation(this, R.anim.pop_from_invisible);
                // Uses the same title-pulse pattern; stored in the field so onDestroy can cancel
                // it.
                cdt_title_dialog_restart = new CountDownTimer(5000, 5000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        dialog_res.findViewById(R.id.dialog_consequence_title).startAnimation(mPop);
                        cdt_title_dialog_restart.start();
                    }
                }.start();

                TextView tv_result = dialog_res.findViewById(R.id.dialog_consequence_tv_result);
                Button btn_okay = dialog_res.findViewById(R.id.dialog_consequence_btn_ok);
                Button btn_backToMain = dialog_res.findViewById(R.id.dialog_consequence_btn_backToMain);
                tv_result.setText(final_str_title);

                // The text colour follows the outcome; a draw keeps the layout's colour.
                if (final_str_title.equals("I WIN")) {
                    tv_result.setTextColor(getResources().getColor(R.color.CadetBlue));
                } else if (final_str_title.equals("OPPONENT WIN")) {
                    tv_result.setTextColor(getResources().getColor(R.color.IndianRed));
                }

                btn_backToMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_res.dismiss();
                        onBackPressed();
                    }
                });

                // OK reopens the result guard, refreshes both badge lines so a new level shows,
                // and pops this player's own detail row after a win.
                btn_okay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_res.dismiss();
                        dont_display_restart_twice_please = false;

                        displayUserDetails();
                        displayOppDetails();

                        if (final_str_title.equals("I WIN")) {
                            findViewById(R.id.play_ll_user_details_me).performClick();
                        }

                        Random rand = new Random();
                        int[] diceVal = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                        int randomNum = rand.nextInt(diceVal.length);
                        int randomVal = diceVal[randomNum];
                    }
                });

                dialog_res.show();
                dialog_res.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            } else { // JOINER
                // The joiner uses the same win and level rule, with its joiner_* level fields read
                // from preferences when it registered.
                String resString = "OPPONENT WIN";
                if (who_won == myVal) {
                    joiner_minor_level = joiner_minor_level + 1;
                    if (joiner_minor_level > joiner_major_level) {
                        joiner_minor_level = 1;
                        joiner_major_level = joiner_major_level + 1;
                    }
                    saveIntPref(sp_MinorLevel, joiner_minor_level);
                    saveIntPref(sp_MajorLevel, joiner_major_level);
                    resString = "I WIN";
                }

                final String final_str_title;
                if (who_won == -1) // -1 marks a draw
                    final_str_title = "It's a DRAW";
                else final_str_title = resString;

                // The joiner resets its marks to the initial sentinels and writes nothing. The
                // creator's next node, arriving through the listener or the held-back snapshot,
                // assigns the new marks.
                myVal = -1;
                creator_val = -1;
                joiner_val = -2;
                findViewById(R.id.play_rl_oppTurn).setVisibility(View.VISIBLE);
                findViewById(R.id.play_tv_myTurn).setVisibility(View.INVISIBLE);

                // Same result dialog as in the creator branch, built and shown the same way.
                final Dialog dialog_res = new Dialog(PlayOnlineMultiplayerActivity.this);
                dialog_res.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog_res.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog_res.setContentView(R.layout.layout_dialog_consequence);
                dialog_res.setCanceledOnTouchOutside(false);
                dialog_res.setCancelable(false);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window_res = dialog_res.getWindow();
                lp.copyFrom(window_res.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window_res.setAttributes(lp);

                dialog_res.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog_res.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog_res.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN
                );

                final Animation mPop = AnimationUtils.loadAnimation(this, R.anim.pop_from_invisible);
                cdt_title_dialog_restart = new CountDownTimer(5000, 5000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        dialog_res.findViewById(R.id.dialog_consequence_title).startAnimation(mPop);
                        cdt_title_dialog_restart.start();
                    }
                }.start();

                TextView tv_result = dialog_res.findViewById(R.id.dialog_consequence_tv_result);
                Button btn_okay = dialog_res.findViewById(R.id.dialog_consequence_btn_ok);
                Button btn_backToMain = dialog_res.findViewById(R.id.dialog_consequence_btn_backToMain);
                tv_result.setText(final_str_title);

                if (final_str_title.equals("I WIN")) {
                    tv_result.setTextColor(getResources().getColor(R.color.CadetBlue));
                } else if (final_str_title.equals("OPPONENT WIN")) {
                    tv_result.setTextColor(getResources().getColor(R.color.IndianRed));
                }

                btn_backToMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_res.dismiss();
                        onBackPressed();
                    }
                });

                btn_okay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_res.dismiss();
                        dont_display_restart_twice_please = false;

                        displayUserDetails();
                        displayOppDetails();

                        if (final_str_title.equals("I WIN")) {
                            findViewById(R.id.play_ll_user_details_me).performClick();
                        }

                        Random rand = new Random();
                        int[] diceVal = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
                        int randomNum = rand.nextInt(diceVal.length);
                        int randomVal = diceVal[randomNum];
                    }
                });

                dialog_res.show();
                dialog_res.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

        }

        // Only the joiner's listener stores a snapshot here, so on the creator this is always null
        // and listener_opp is never reached. The replay runs even when the guard skipped the
        // dialog, and after after_restart is cleared, so the snapshot is processed rather than
        // stored again.
        if (snapshot_after_restart != null) {
            DataSnapshot dataSnapshot = snapshot_after_restart;
            snapshot_after_restart = null;
            listener_opp.onDataChange(dataSnapshot);
        }
    }

    /**
     * Writes one string child of the current game node; the rest of the node is left as it is.
     */
    private void updateCellString (String child, String obj) {
        mFirebaseDRUsers.child(userId).child(child).setValue(obj);
    }

    /**
     * Writes one integer child of the current game node, such as "move" or "val4". Listeners on
     * the node then receive the whole node with that child changed.
     */
    private void updateCellInteger (String child, int obj) {
        mFirebaseDRUsers.child(userId).child(child).setValue(obj);
    }

    /**
     * nextInt(90000) gives 0 to 89999, so codes run from 10000 to 99999 and always have five
     * digits, matching the five characters onCreate reads from a join link.
     */
    private static int getCJCode() {
        return new SecureRandom().nextInt(90000) + 10000;
    }

    /**
     * Returns -1 for a missing key; callers treat -1 as not set.
     */
    private int fetchIntPref (String sp_NAME) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        return pref.getInt(sp_NAME, -1);
    }

    /**
     * apply writes to disk in the background, but the new value is visible to later reads of these
     * preferences at once.
     */
    private void saveIntPref (String sp_NAME, int val) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(sp_NAME, val);
        edit.apply();
    }

    /**
     * A missing key gives the literal text "null", which is what an unset nickname or country
     * would display.
     */
    private String fetchStringPref (String sp_NAME) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        return pref.getString(sp_NAME, "null");
    }

    /**
     * The string counterpart of saveIntPref, using the same preference file.
     */
    private void saveStringPref (String sp_NAME, String val) {
        SharedPreferences pref = getSharedPreferences(PrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(sp_NAME, val);
        edit.apply();
    }
}
