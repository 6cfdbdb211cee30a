package com.soltavia.tictactoe;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The player plays 1 and opens each round; the device plays 0 and answers each move after a short
 * pause. The board and its rules are PlayLocalMultiplayerActivity's.
 */
public class PlayAgainstComputer extends PlayLocalMultiplayerActivity {

    private final Handler handler_device = new Handler();
    private final Random rand = new Random();

    @Override
    protected boolean isPlayersTurn() {
        // Cell taps count only on 1's turn, so the player cannot place 0 during the device's
        // pause.
        return move == 1;
    }

    @Override
    protected void place(int cell) {
        super.place(cell);
        // super.place has already flipped the turn, so 0 here means the player just moved. The
        // device's own place leaves move at 1, so it never reposts itself.
        if (!roundOver && move == 0) {
            handler_device.postDelayed(new Runnable() {
                @Override
                public void run() {
                    place(deviceCell());
                }
            }, 600);
        }
    }

    @Override
    protected void showTurn() {
        tv_turn.setText(move == 1 ? "Your turn" : "Device's turn");
    }

    @Override
    protected String resultText(int who_won) {
        return who_won == 1 ? "I WIN" : "OPPONENT WIN";
    }

    /** Completes a line of its own where it can, else blocks the player's, else takes a free cell at random. */
    private int deviceCell() {
        // The device's own win (0) is tried before blocking the player (1).
        int cell = completeLine(0);
        if (cell == -1) cell = completeLine(1);
        if (cell != -1) return cell;
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            if (vals[i] == -1) free.add(i);
        }
        // The list has at least one cell: a full board ends the round in checkConditions, so no
        // answer is posted for it.
        return free.get(rand.nextInt(free.size()));
    }

    /** The free cell of a line that holds two of who's marks, or -1. */
    private int completeLine(int who) {
        for (int[] line : LINES) {
            int count = 0, free = -1;
            for (int cell : line) {
                if (vals[cell] == who) count++;
                else if (vals[cell] == -1) free = cell;
            }
            // A count of 2 plus a free cell means the third cell is empty, not the other side's.
            if (count == 2 && free != -1) return free;
        }
        return -1;
    }
}
