/*
 * Checks the device opponent with the helpers from PlayLocalMultiplayerActivityTest: the device
 * answers only after its 600 ms pause, taps on its turn are ignored, it blocks the player, it
 * prefers finishing its own line, and it stays still once the player has won. Some tests preset
 * cells by writing into vals, which skips drawing, so only tapped cells and the device's cells
 * show marks.
 */
package com.soltavia.tictactoe;

import static com.soltavia.tictactoe.PlayLocalMultiplayerActivityTest.mark;
import static com.soltavia.tictactoe.PlayLocalMultiplayerActivityTest.tap;
import static com.soltavia.tictactoe.PlayLocalMultiplayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayAgainstComputerTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity and
     * board.
     */
    private final PlayAgainstComputer game = Robolectric.buildActivity(PlayAgainstComputer.class).setup().get();

    private void pause() {
        // Idles exactly the 600 ms that PlayAgainstComputer waits, so the posted device move runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private int count(int resource) {
        int count = 0;
        for (int cell = 0; cell < 9; cell++) if (mark(game, cell) == resource) count++;
        return count;
    }

    @Test
    public void theDeviceAnswersAfterAPauseAndBlocksALine() {
        tap(game, 0);
        assertEquals("Device's turn", text(game, R.id.local_tv_turn));
        // Taps during the device's turn are refused by isPlayersTurn, so only one blue mark and no
        // red one exist yet.
        tap(game, 4, 8);
        assertEquals(1, count(R.drawable.ic_one_blue));
        assertEquals(0, count(R.drawable.ic_zero_red));
        pause();
        // With one mark of 1 on the board, no line holds two equal marks, so this answer is the
        // random one.
        assertEquals(1, count(R.drawable.ic_zero_red));
        assertEquals("Your turn", text(game, R.id.local_tv_turn));

        // A line through cell 0 that the device's random answer left free: the player takes one of
        // its cells, and the device has to take the other.
        int[][] pairs = {{1, 2}, {3, 6}, {4, 8}};
        // The three pairs share no cell, and the device has taken only one cell, so at least one
        // pair is free and the loop always reaches its check. Example: if the device took 5,
        // tapping 1 gives 1 two cells of the top row and the device must take 2.
        for (int[] pair : pairs) {
            if (game.vals[pair[0]] == -1 && game.vals[pair[1]] == -1) {
                tap(game, pair[0]);
                pause();
                assertEquals(R.drawable.ic_zero_red, mark(game, pair[1]));
                return;
            }
        }
    }

    @Test
    public void theDeviceCompletesItsOwnLineBeforeBlocking() {
        // Preset in vals only: 1 on cell 0 and 0 on cells 3 and 4. Tapping 1 gives 1 two cells of
        // the top row, but the device first finishes its own middle row at 5.
        game.vals[0] = 1;
        game.vals[3] = 0;
        game.vals[4] = 0;
        tap(game, 1);
        pause();
        assertEquals(R.drawable.ic_zero_red, mark(game, 5));
        assertEquals(View.VISIBLE, game.findViewById(R.id.row2).getVisibility());
        assertEquals("OPPONENT WIN", text(ShadowDialog.getLatestDialog(), R.id.dialog_consequence_tv_result));
    }

    @Test
    public void thePlayersWinReadsIWin() {
        game.vals[0] = 1;
        game.vals[1] = 1;
        game.vals[3] = 0;
        game.vals[8] = 0;
        // Cell 2 completes the top row for 1; roundOver then stops the device, and no red mark is
        // drawn after the pause, since the preset 0s were never drawn.
        tap(game, 2);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("I WIN", text(result, R.id.dialog_consequence_tv_result));
        assertEquals(game.getResources().getColor(R.color.CadetBlue),
                ((TextView) result.findViewById(R.id.dialog_consequence_tv_result)).getCurrentTextColor());
        pause();
        assertEquals(0, count(R.drawable.ic_zero_red));
    }
}
