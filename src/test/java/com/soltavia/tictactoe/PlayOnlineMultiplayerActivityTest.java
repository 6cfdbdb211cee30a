/*
 * Robolectric tests that run two PlayOnlineMultiplayerActivity screens in one process against the
 * same FirebaseDatabase instance, so a creator and a joiner play each other as two devices would.
 * Database callbacks run on the main looper, so each step that writes or taps is followed by
 * idling it before anything is asserted. The helpers follow the app's own flow: start opens the
 * create-or-join dialog, create reads the generated code into the field code, and join types that
 * code on a second screen. For that reason create must run before join in a test. node reads a
 * path back from the database, and dialog finds the newest matching dialog of one activity,
 * because both screens add to a single list of shown dialogs.
 */
package com.soltavia.tictactoe;

import static com.soltavia.tictactoe.MainActivityTest.store;
import static com.soltavia.tictactoe.PlayLocalMultiplayerActivityTest.mark;
import static com.soltavia.tictactoe.PlayLocalMultiplayerActivityTest.tap;
import static com.soltavia.tictactoe.PlayLocalMultiplayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayOnlineMultiplayerActivityTest {

    /**
     * Set by create and then read by join and by the "users/" + code paths, so it is only valid
     * after create has run in the same test.
     */
    private String code;

    @Before
    public void serverVersion() {
        // With "0.6.12" stored here no update dialog appears;
        // anotherVersionOnTheServerShowsTheUpdateDialog writes "0.6.13" to get one and calls this
        // again to return to the normal case.
        FirebaseDatabase.getInstance().getReference("update").child("online").setValue("0.6.12");
        idle();
    }

    private static void idle() {
        // Runs every task already due on the main looper, including posted database callbacks, but
        // not tasks delayed into the future; those need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlayOnlineMultiplayerActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; a null intent means no game
        // link, so the create-or-join dialog opens.
        PlayOnlineMultiplayerActivity activity = Robolectric.buildActivity(PlayOnlineMultiplayerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The newest dialog of the activity that holds the view id. */
    private static Dialog dialog(Activity activity, int id) {
        // The shown list still holds dialogs that were later dismissed, which is why
        // theLinkOpensThisScreenAndJoinsItsGame can find the dismissed create-or-join dialog and
        // check isShowing.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // Both screens of a test show the same dialog layouts, so matching only the view id
            // would mix them up; the dialog's base context identifies the activity that owns it,
            // and null comes back when that activity shows no such dialog.
            if (((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog.findViewById(id) != null) return dialog;
        }
        return null;
    }

    /** The creator's screen, its game created with mark one or zero; the code goes to the field code. */
    private PlayOnlineMultiplayerActivity create(boolean one) {
        PlayOnlineMultiplayerActivity creator = start(null);
        Dialog cj = dialog(creator, R.id.dialog_cj_btnOK);
        // The generated code is read before OK is pressed, since the joiner needs it and the field
        // is disabled in create mode.
        code = ((EditText) cj.findViewById(R.id.dialog_cj_et_code)).getText().toString();
        cj.findViewById(R.id.dialog_cj_btnOK).performClick();
        // After OK a second dialog offers the two marks, and the chosen one becomes the creator's
        // mark for the first round.
        dialog(creator, R.id.dialog_zerone_iv_one).findViewById(one ? R.id.dialog_zerone_iv_one : R.id.dialog_zerone_iv_zero).performClick();
        // Lets the game written by the creator reach the database before a joiner looks it up.
        idle();
        return creator;
    }

    private static PlayOnlineMultiplayerActivity join(String code) {
        PlayOnlineMultiplayerActivity joiner = start(null);
        Dialog cj = dialog(joiner, R.id.dialog_cj_btnOK);
        // Switches the dialog to join mode before the code is typed and confirmed.
        cj.findViewById(R.id.dialog_cj_join).performClick();
        ((EditText) cj.findViewById(R.id.dialog_cj_et_code)).setText(code);
        cj.findViewById(R.id.dialog_cj_btnOK).performClick();
        // Runs the lookup of the typed code and the profile exchange, so both screens show their
        // opponent before the helper returns.
        idle();
        return joiner;
    }

    private static void play(Activity activity, int cell) {
        tap(activity, cell);
        idle();
    }

    private static String result(Activity activity) {
        // Reads the outcome line from the newest result dialog of that activity; this throws if
        // none has been shown yet.
        return text(dialog(activity, R.id.dialog_consequence_tv_result), R.id.dialog_consequence_tv_result);
    }

    private static Object node(String path) {
        // A one-slot array lets the anonymous listener hand its value back out.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Builds a User from the node, giving null when the path holds no object.
                value[0] = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The listener is never removed, but only the first snapshot, delivered by this idle, is
        // returned.
        idle();
        return value[0];
    }

    @Test
    public void createAndJoinByTheTypedCode() {
        store("Alice", "Norway", 3, 2, 1, 2);
        PlayOnlineMultiplayerActivity creator = start(null);
        Dialog cj = dialog(creator, R.id.dialog_cj_btnOK);
        EditText et_code = cj.findViewById(R.id.dialog_cj_et_code);
        code = et_code.getText().toString();
        // Five digits with a non-zero first digit, so from 10000 to 99999.
        assertTrue(code.matches("[1-9][0-9]{4}"));
        assertFalse(et_code.isEnabled());
        cj.findViewById(R.id.dialog_cj_shareCode).performClick();
        // Sharing starts a chooser, so the share intent itself is the one wrapped in its
        // EXTRA_INTENT.
        Intent share = shadowOf(creator).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://link.game.example/code?id=" + code));
        cj.findViewById(R.id.dialog_cj_btnOK).performClick();
        dialog(creator, R.id.dialog_zerone_iv_one).findViewById(R.id.dialog_zerone_iv_one).performClick();
        idle();

        store("Bob", "Chile", 1, 4, -1, 4);
        PlayOnlineMultiplayerActivity joiner = join(code);
        // Each screen shows the profile stored before the other screen started, with Alice's stats
        // formatted as "Badge: 3 LEVEL 2 VIP" and Bob's as "Badge: 1 LEVEL 4".
        assertEquals("Bob", text(creator, R.id.play_tv_name_opp));
        assertEquals("Chile", text(creator, R.id.play_tv_country_opp));
        assertEquals("Badge: 1 LEVEL 4", text(creator, R.id.play_tv_score_opp));
        assertEquals("Alice", text(joiner, R.id.play_tv_name_opp));
        assertEquals("Norway", text(joiner, R.id.play_tv_country_opp));
        assertEquals("Badge: 3 LEVEL 2 VIP", text(joiner, R.id.play_tv_score_opp));

        // The creator plays one, which opens.
        assertEquals(View.VISIBLE, creator.findViewById(R.id.play_tv_myTurn).getVisibility());
        // The player who chose one opens the game, so the joiner waits on the opponent-turn view.
        assertEquals(View.VISIBLE, joiner.findViewById(R.id.play_rl_oppTurn).getVisibility());
        // A tap out of turn changes nothing on either board.
        play(joiner, 4);
        assertEquals(android.R.color.transparent, mark(creator, 4));

        play(creator, 0);
        // The same move shows blue on the mover's board and red on the opponent's.
        assertEquals(R.drawable.ic_one_blue, mark(creator, 0));
        assertEquals(R.drawable.ic_one_red, mark(joiner, 0));
        assertEquals(View.VISIBLE, joiner.findViewById(R.id.play_tv_myTurn).getVisibility());
        // A second tap by the creator before the joiner moves is ignored.
        play(creator, 1);
        assertEquals(android.R.color.transparent, mark(joiner, 1));
        // A tap on an occupied cell is ignored and the turn stays with the joiner.
        play(joiner, 0);
        assertEquals(R.drawable.ic_one_blue, mark(creator, 0));
        assertEquals(View.VISIBLE, joiner.findViewById(R.id.play_tv_myTurn).getVisibility());

        play(joiner, 4);
        assertEquals(R.drawable.ic_zero_blue, mark(joiner, 4));
        assertEquals(R.drawable.ic_zero_red, mark(creator, 4));
        assertEquals(View.VISIBLE, creator.findViewById(R.id.play_tv_myTurn).getVisibility());
    }

    @Test
    public void aWinRaisesTheWinnersLevelsAndTheNextRoundCanBeADraw() {
        store("Alice", "Norway", 2, 2, -1, 1);
        PlayOnlineMultiplayerActivity creator = create(true);
        store("Bob", "Chile", 5, 5, -1, 3);
        PlayOnlineMultiplayerActivity joiner = join(code);

        // Cells below 3 go to the creator, giving creator 0, joiner 3, creator 1, joiner 4; the
        // creator's 2 then completes the top row 0-1-2.
        for (int cell : new int[]{0, 3, 1, 4}) play(cell < 3 ? creator : joiner, cell);
        play(creator, 2);
        // The line through the winning row shows on both boards.
        assertEquals(View.VISIBLE, creator.findViewById(R.id.row1).getVisibility());
        assertEquals(View.VISIBLE, joiner.findViewById(R.id.row1).getVisibility());
        // The result dialogs appear only after a delay of up to one second, so the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("I WIN", result(creator));
        assertEquals("OPPONENT WIN", result(joiner));
        // Minor 2 rises to 3, over major 2: minor 1, major 3.
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("myTicTacToePref", 0);
        assertEquals(1, pref.getInt("sp_MinorLevel", 0));
        assertEquals(3, pref.getInt("sp_MajorLevel", 0));

        // By now the node holds the next round: the marks have swapped (creator 0, joiner 1), the
        // joiner is still live, and the creator's board shows cell 0 empty again.
        User next = (User) node("users/" + code);
        assertEquals(0, next.creator_val);
        assertEquals(1, next.joiner_val);
        assertEquals(1, next.joiner_live);
        assertEquals("Bob", next.joiner_name);
        assertEquals(-4, next.val0);
        assertEquals(android.R.color.transparent, mark(creator, 0));
        // Both result dialogs are closed before the next round starts.
        dialog(creator, R.id.dialog_consequence_btn_ok).findViewById(R.id.dialog_consequence_btn_ok).performClick();
        dialog(joiner, R.id.dialog_consequence_btn_ok).findViewById(R.id.dialog_consequence_btn_ok).performClick();

        // The joiner plays one now and opens.
        int[] cells = {0, 1, 2, 4, 3, 5, 7, 6, 8};
        // Even steps go to the joiner, who plays 0, 2, 3, 7 and 8 while the creator plays 1, 4, 5
        // and 6. No row, column or diagonal belongs to one side, so the full board ends in a draw.
        for (int i = 0; i < cells.length; i++) play(i % 2 == 0 ? joiner : creator, cells[i]);
        assertEquals("It's a DRAW", result(creator));
        assertEquals("It's a DRAW", result(joiner));
    }

    @Test
    public void theJoinerTakesTheNextRoundWhenItHearsOfTheWinAfterTheCreator() {
        PlayOnlineMultiplayerActivity creator = create(true);
        PlayOnlineMultiplayerActivity joiner = join(code);
        for (int cell : new int[]{0, 3, 1, 4}) play(cell < 3 ? creator : joiner, cell);
        // The winning move reaches the joiner half a second after the creator sees it, so the
        // creator's next round arrives while the joiner still shows the finished board.
        tap(creator, 2);
        while (creator.findViewById(R.id.row1).getVisibility() != View.VISIBLE) shadowOf(Looper.getMainLooper()).runOneTask();
        // The loop above ran tasks one at a time and stopped as soon as the creator drew its line,
        // before the joiner's copy was handled; advanceBy then moves the clock on without running
        // anything.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // This runs everything due within the next two seconds, including the joiner's late
        // delivery, both result dialogs and the creator's reset of the board.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("OPPONENT WIN", result(joiner));
        // The joiner stays in the game and, now holding the opening mark, has the first turn of
        // the new round.
        assertEquals(1, ((User) node("users/" + code)).joiner_live);
        assertEquals(View.VISIBLE, joiner.findViewById(R.id.play_tv_myTurn).getVisibility());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheGameOrTheUpdate() {
        PlayOnlineMultiplayerActivity creator = create(true);
        ActivityController<PlayOnlineMultiplayerActivity> controller = Robolectric.buildActivity(PlayOnlineMultiplayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.game.example/code?id=" + code))).setup();
        idle();
        PlayOnlineMultiplayerActivity joiner = controller.get();
        joiner.onBackPressed();
        // The joiner leaves through back and is destroyed, so its listeners on the game and on the
        // version should no longer fire.
        controller.pause().stop().destroy();
        play(creator, 0);
        // The creator's move never reaches the closed joiner's board.
        assertEquals(android.R.color.transparent, mark(joiner, 0));
        FirebaseDatabase.getInstance().getReference("update").child("online").setValue("0.6.13");
        idle();
        // A version change still shows the update dialog on the live creator but not on the
        // destroyed joiner.
        assertNull(dialog(joiner, R.id.dialog_update_btn_update));
        assertNotNull(dialog(creator, R.id.dialog_update_btn_update));
    }

    @Test
    public void theLinkOpensThisScreenAndJoinsItsGame() {
        store("Alice", "Norway", 3, 2, 1, 2);
        PlayOnlineMultiplayerActivity creator = create(false);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.game.example/code?id=" + code));
        // The link resolves to this activity through the package manager, which shows that the app
        // declares a handler for it.
        assertEquals(PlayOnlineMultiplayerActivity.class.getName(),
                creator.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        store("Bob", "Chile", 1, 4, -1, 4);
        PlayOnlineMultiplayerActivity joiner = start(link);
        // Opened from the link, the joiner dismisses its create-or-join dialog and joins the code
        // in the link.
        assertFalse(dialog(joiner, R.id.dialog_cj_btnOK).isShowing());
        assertEquals("Alice", text(joiner, R.id.play_tv_name_opp));
        assertEquals("Bob", text(creator, R.id.play_tv_name_opp));
        // Joining through the link marks the joiner live in the game node.
        assertEquals(1, ((User) node("users/" + code)).joiner_live);
    }

    @Test
    public void aCodeWithNoGameLeavesTheBoardIdle() {
        // No create in this test wrote a game, so "00000" matches none.
        PlayOnlineMultiplayerActivity joiner = join("00000");
        play(joiner, 4);
        assertEquals(android.R.color.transparent, mark(joiner, 4));
        assertEquals(View.VISIBLE, joiner.findViewById(R.id.play_rl_oppTurn).getVisibility());
        // Joining an unknown code writes nothing at its path and leaves the joiner waiting on the
        // opponent-turn view.
        assertNull(node("users/00000"));
    }

    @Test
    public void anotherVersionOnTheServerShowsTheUpdateDialog() {
        // No idle is needed here, because start idles before the check.
        FirebaseDatabase.getInstance().getReference("update").child("online").setValue("0.6.13");
        PlayOnlineMultiplayerActivity online = start(null);
        Dialog update = dialog(online, R.id.dialog_update_btn_update);
        assertTrue(update.isShowing());
        update.findViewById(R.id.dialog_update_btn_update).performClick();
        // Update opens the app's Play Store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.soltavia.tictactoe",
                shadowOf(online).getNextStartedActivity().getDataString());
        update.findViewById(R.id.dialog_update_tv_close).performClick();
        // Closing the update dialog finishes the screen instead of letting play continue.
        assertTrue(online.isFinishing());

        // Restores the matching version, so a fresh screen skips the update dialog and shows the
        // create-or-join dialog again.
        serverVersion();
        online = start(null);
        assertNull(dialog(online, R.id.dialog_update_btn_update));
        assertNotNull(dialog(online, R.id.dialog_cj_btnOK));
    }
}
