// Stand-in for the Android Vimeo player (com.ct7ct7ct7.androidvimeoplayer), which no registry serves.
// Here it is a plain FrameLayout holding a TextView; initialize shows the video id.
// Nothing is played or loaded.
package com.ct7ct7ct7.androidvimeoplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class VimeoPlayerView extends FrameLayout {

    private final TextView label;

    public VimeoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void initialize(int videoId) {
        label.setText("Vimeo video " + videoId);
    }
}
