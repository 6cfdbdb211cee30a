/*
 * Runs one game board: a tap on any of nine cells passes through isPlayersTurn to place, which
 * writes the side's mark into vals, draws it, flips move and calls checkConditions. A completed
 * line or a full board ends the round with a dialog that cannot be dismissed by tapping outside or
 * by back; its OK button clears the board in the same activity and its other button leaves. vals,
 * move and roundOver are state the subclass reads. isPlayersTurn, place, showTurn and resultText
 * are the hooks it overrides. clearBoard resets move, so 1 opens every round.
 */
package com.soltavia.tictactoe;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Two players take turns on one device, one playing 1 and the other 0; 1 opens each round.
 * PlayAgainstComputer extends it and adds the device's move.
 */
public class PlayLocalMultiplayerActivity extends AppCompatActivity {

    /** The eight lines in the order that the online checkConditions tests them, with their overlays. */
    protected static final int[][] LINES = {
            {0, 1, 2}, {3, 4, 5}, {6, 7, 8},
            {0, 3, 6}, {1, 4, 7}, {2, 5, 8},
            {0, 4, 8}, {2, 4, 6}
    };
    /**
     * Overlay views, index for index with LINES: checkConditions shows LINE_IDS[i] for a win on
     * LINES[i], so both arrays must keep the same order.
     */
    private static final int[] LINE_IDS = {
            R.id.row1, R.id.row2, R.id.row3,
            R.id.col1, R.id.col2, R.id.col3,
            R.id.diagtlbr, R.id.diagbltr
    };

    /**
     * iv_cells[i] draws vals[i]; cells are numbered 0 to 8 row by row, so 0, 1, 2 is the top row.
     */
    private ImageView[] iv_cells;
    protected TextView tv_turn;

    /** -1 is an empty cell; 0 and 1 are the marks. */
    protected final int[] vals = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * The mark of the side to play next, 1 or 0; place flips it with 1 - move.
     */
    protected int move = 1;
    /**
     * Set by showResult and cleared by clearBoard; while it is set, place ignores every call.
     */
    protected boolean roundOver = false;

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
        // Sets the full-screen flags straight away, before the window's first focus event.
        onWindowFocusChanged(true);
        setContentView(R.layout.activity_play_local_multiplayer);

        tv_turn = findViewById(R.id.local_tv_turn);
        iv_cells = new ImageView[]{
                findViewById(R.id.iv_0), findViewById(R.id.iv_1), findViewById(R.id.iv_2),
                findViewById(R.id.iv_3), findViewById(R.id.iv_4), findViewById(R.id.iv_5),
                findViewById(R.id.iv_6), findViewById(R.id.iv_7), findViewById(R.id.iv_8)
        };
        for (int i = 0; i < 9; i++) {
            // A final copy of i for the listener to capture; each listener keeps its own cell
            // number.
            final int cell = i;
            iv_cells[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps go through isPlayersTurn, so a subclass can refuse them while the other
                    // side is to move.
                    if (isPlayersTurn()) place(cell);
                }
            });
        }
        // Starts the first round: empty cells, hidden overlays, move 1 and the turn text.
        clearBoard();
    }

    /** Any side may tap here; against the device only the player, on 1's turn. */
    protected boolean isPlayersTurn() {
        // Here both sides share the screen, so every tap is accepted.
        return true;
    }

    /** Puts the side to move in a free cell, then hands the turn over or ends the round. */
    protected void place(int cell) {
        // A taken cell or a finished round changes nothing and keeps the turn; tapping 0 twice
        // leaves it ZERO's turn, as the test checks.
        if (roundOver || vals[cell] != -1) return;
        vals[cell] = move;
        iv_cells[cell].setImageDrawable(ContextCompat.getDrawable(this,
                move == 1 ? R.drawable.ic_one_blue : R.drawable.ic_zero_red));
        iv_cells[cell].startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_from_invisible));
        // Flips before showTurn and checkConditions, so the turn text names the next side, and
        // code running after super.place sees the side that now has to move.
        move = 1 - move;
        showTurn();
        // Runs last, so the mark just placed is already in vals when the lines are tested.
        checkConditions();
    }

    protected void showTurn() {
        tv_turn.setText(move == 1 ? "ONE's turn" : "ZERO's turn");
    }

    protected String resultText(int who_won) {
        return who_won == 1 ? "ONE WINS" : "ZERO WINS";
    }

    /** The first line of three equal marks wins; a full board with no line is a draw. */
    private void checkConditions() {
        // Stops at the first line in LINES order that holds three equal marks. If one move
        // completes two lines at once, only the earlier line's overlay is shown.
        for (int i = 0; i < LINES.length; i++) {
            // Empty cells are -1, and that value is excluded here, so three empty cells never
            // count as a line.
            int who = vals[LINES[i][0]];
            if (who != -1 && who == vals[LINES[i][1]] && who == vals[LINES[i][2]]) {
                findViewById(LINE_IDS[i]).setVisibility(View.VISIBLE);
                findViewById(LINE_IDS[i]).startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_from_invisible));
                showResult(who);
                return;
            }
        }
        // With no line, any empty cell means play goes on; only a full board with no line reaches
        // the draw, passed as -1.
        for (int val : vals) {
            if (val == -1) return;
        }
        showResult(-1);
    }

    private void clearBoard() {
        for (int i = 0; i < 9; i++) {
            vals[i] = -1;
            // Uses a transparent colour resource instead of no drawable, so the test helper mark
            // reads android.R.color.transparent for an empty cell.
            iv_cells[i].setImageResource(android.R.color.transparent);
        }
        for (int id : LINE_IDS) findViewById(id).setVisibility(View.INVISIBLE);
        // Reset here, so 1 opens the new round whichever side moved last.
        move = 1;
        roundOver = false;
        showTurn();
    }

    /** who_won is the winner's mark, 0 or 1, or -1 for a draw. */
    private void showResult(int who_won) {
        // Set before the dialog is built, so taps on the board while it shows are ignored by
        // place.
        roundOver = true;

        final Dialog dialog_res = new Dialog(PlayLocalMultiplayerActivity.this);
        dialog_res.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_res.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog_res.setContentView(R.layout.layout_dialog_consequence);
        // With both kinds of cancel off, only the dialog's two buttons close it.
        dialog_res.setCanceledOnTouchOutside(false);
        dialog_res.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window_res = dialog_res.getWindow();
        lp.copyFrom(window_res.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window_res.setAttributes(lp);

        // The window is made unfocusable until show() has run, so showing it leaves the
        // full-screen flags in place; the flag is cleared again right after show().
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

        TextView tv_result = dialog_res.findViewById(R.id.dialog_consequence_tv_result);
        Button btn_okay = dialog_res.findViewById(R.id.dialog_consequence_btn_ok);
        Button btn_backToMain = dialog_res.findViewById(R.id.dialog_consequence_btn_backToMain);

        // On a draw the result text keeps the colour from the layout; only a win recolours it.
        if (who_won == -1) {
            tv_result.setText("It's a DRAW");
        } else {
            tv_result.setText(resultText(who_won));
            // Blue for 1 and red for 0, the same colours as the two marks' drawables.
            tv_result.setTextColor(getResources().getColor(who_won == 1 ? R.color.CadetBlue : R.color.IndianRed));
        }

        btn_backToMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_res.dismiss();
                // Dismisses the dialog before leaving, so the finishing activity does not keep it
                // open.
                onBackPressed();
            }
        });

        btn_okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_res.dismiss();
                // Clears the board for a new round in the same activity; roundOver goes back to
                // false and taps count again.
                clearBoard();
            }
        });

        dialog_res.show();
        dialog_res.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
