/*
 * Shows the how-to-play text from its layout and closes with a downward slide, from the back key
 * or from the back text. The window runs in sticky immersive mode, set at creation and again on
 * each focus gain, and the base context is wrapped by ViewPump before inflation.
 */
package com.soltavia.tictactoe;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * How to play: the rules and the three modes, with a way back.
 */
public class FAQActivity extends AppCompatActivity {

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
        // Sets the full-screen flags at once instead of waiting for the first focus event.
        onWindowFocusChanged(true);
        setContentView(R.layout.activity_faq);

        // MainActivityTest finds the rules text as the second child of this view's parent, so
        // moving this view in the layout breaks that test.
        findViewById(R.id.faq_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the back key's path, so both exits finish the screen with the same
                // slide-down animation.
                onBackPressed();
            }
        });
    }
}
