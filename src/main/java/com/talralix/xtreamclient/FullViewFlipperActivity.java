package com.talralix.xtreamclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the launcher's flipper image full screen. Extras: "resID" (the drawable to show) and
 * "childIndex" (the flipper child that was clicked). A tap or back closes it.
 */
public class FullViewFlipperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_view_flipper);
        Launcher.hideActionBar(this);

        ImageView image = findViewById(R.id.full_view_image);
        // 0 (no extra) keeps the layout's image.
        int resID = getIntent().getIntExtra("resID", 0);
        if (resID != 0) {
            image.setImageResource(resID);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the activity through the default Activity handling.
                finish();
            }
        });
    }
}
