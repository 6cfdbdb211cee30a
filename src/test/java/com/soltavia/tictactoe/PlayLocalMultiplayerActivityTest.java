/*
 * Plays the two-player board through taps only, checking marks, turn text, overlays, result
 * dialogs, ignored taps and a draw. The tap, mark and text helpers here are also imported by
 * PlayAgainstComputerTest.
 */
package com.soltavia.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayLocalMultiplayerActivityTest {

    /**
     * The index is the cell number, so CELLS[4] is the centre cell.
     */
    static final int[] CELLS = {R.id.iv_0, R.id.iv_1, R.id.iv_2, R.id.iv_3, R.id.iv_4, R.id.iv_5, R.id.iv_6, R.id.iv_7, R.id.iv_8};

    static void tap(Activity activity, int... cells) {
        for (int cell : cells) activity.findViewById(CELLS[cell]).performClick();
    }

    /** The resource that a cell shows: a mark, or android.R.color.transparent when empty. */
    static int mark(Activity activity, int cell) {
        // Robolectric's shadow reports which resource the drawable was loaded from.
        return shadowOf(((ImageView) activity.findViewById(CELLS[cell])).getDrawable()).getCreatedFromResId();
    }

    static String text(Object from, int id) {
        // Accepts either a dialog or an activity, so the same helper reads turn text and result
        // text.
        View view = from instanceof Dialog ? ((Dialog) from).findViewById(id) : ((Activity) from).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aWinShowsItsLineAndWinnerAndOkClearsTheBoard() {
        PlayLocalMultiplayerActivity local = Robolectric.buildActivity(PlayLocalMultiplayerActivity.class).setup().get();
        assertEquals("ONE's turn", text(local, R.id.local_tv_turn));
        // 1 takes 0 and 1, 0 takes 3 and 4; the next tap on 2 completes the top row for 1.
        tap(local, 0, 3, 1, 4);
        assertEquals(R.drawable.ic_one_blue, mark(local, 0));
        assertEquals(R.drawable.ic_zero_red, mark(local, 3));
        tap(local, 2);
        assertEquals(View.VISIBLE, local.findViewById(R.id.row1).getVisibility());
        // Only the winning line's overlay is shown; the other rows stay hidden.
        assertEquals(View.INVISIBLE, local.findViewById(R.id.row2).getVisibility());
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("ONE WINS", text(result, R.id.dialog_consequence_tv_result));

        result.findViewById(R.id.dialog_consequence_btn_ok).performClick();
        assertFalse(result.isShowing());
        assertEquals(View.INVISIBLE, local.findViewById(R.id.row1).getVisibility());
        for (int cell = 0; cell < 9; cell++) assertEquals(android.R.color.transparent, mark(local, cell));
        assertEquals("ONE's turn", text(local, R.id.local_tv_turn));

        // The next round is won by zero on the last line that checkConditions tests.
        tap(local, 0, 2, 1, 4, 8, 6);
        assertEquals(View.VISIBLE, local.findViewById(R.id.diagbltr).getVisibility());
        result = ShadowDialog.getLatestDialog();
        assertEquals("ZERO WINS", text(result, R.id.dialog_consequence_tv_result));
        result.findViewById(R.id.dialog_consequence_btn_backToMain).performClick();
        assertTrue(local.isFinishing());
    }

    @Test
    public void aTakenCellChangesNothingAndAFullBoardWithNoLineIsADraw() {
        PlayLocalMultiplayerActivity local = Robolectric.buildActivity(PlayLocalMultiplayerActivity.class).setup().get();
        // The second tap on cell 0 is ignored, so the cell keeps its mark and it is still ZERO's
        // turn.
        tap(local, 0, 0);
        assertEquals(R.drawable.ic_one_blue, mark(local, 0));
        assertEquals("ZERO's turn", text(local, R.id.local_tv_turn));

        // Leads to 1s on 0, 2, 3, 7 and 8 and 0s on 1, 4, 5 and 6; no dialog may appear before the
        // ninth mark.
        tap(local, 1, 2, 4, 3, 5, 7, 6);
        assertEquals(null, ShadowDialog.getLatestDialog());
        // The ninth mark fills the board with no three equal marks on any line, so the result is a
        // draw.
        tap(local, 8);
        assertEquals("It's a DRAW", text(ShadowDialog.getLatestDialog(), R.id.dialog_consequence_tv_result));
    }
}
