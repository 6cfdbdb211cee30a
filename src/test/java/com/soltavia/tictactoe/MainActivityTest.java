package com.soltavia.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void store(String name, String country, int minor, int major, int vip, int avatar) {
        context.getSharedPreferences("myTicTacToePref", 0).edit()
                .putString("sp_NickName", name).putString("sp_Country", country)
                .putInt("sp_MinorLevel", minor).putInt("sp_MajorLevel", major)
                .putInt("sp_VIPLevel", vip).putInt("sp_AvatarNum", avatar).commit();
    }

    /** Starts MainActivity as a device's launcher does: from the manifest's MAIN/LAUNCHER entry. */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.soltavia.tictactoe");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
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
        assertEquals("Badge: 3 LEVEL 2 VIP", ((TextView) main.findViewById(R.id.main_tv_score)).getText().toString());
        ImageView avatar = main.findViewById(R.id.main_iv_avatar);
        assertEquals(R.drawable.avatar2, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        store("Bob", "Chile", 1, 4, -1, 4);
        controller.pause().resume();
        assertEquals("Bob", ((TextView) main.findViewById(R.id.main_tv_name)).getText().toString());
        assertEquals("Chile", ((TextView) main.findViewById(R.id.main_tv_country)).getText().toString());
        assertEquals("Badge: 1 LEVEL 4", ((TextView) main.findViewById(R.id.main_tv_score)).getText().toString());
        assertEquals(R.drawable.avatar4, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
