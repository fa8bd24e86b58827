/*
 * Hosts a single VideoFragment in a fullscreen, portrait-locked window that keeps the screen on,
 * with the layout's bottom bar hidden.
 */
package com.talvifen.camera;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lvdu.community.R;

public class VideoActviity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		// Put in before super.onCreate so the flag is in the bundle the superclass receives.
		savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// TRANSLUCENT lets the window surface carry alpha; FLAG_KEEP_SCREEN_ON keeps the display
		// awake only while this window is visible.
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ebei_activity_media);

		// The shared media layout's bottom bar is hidden here.
		findViewById(R.id.view_bottom).setVisibility(View.GONE);

		// A recreated activity keeps the fragment restored with it, so no second one is stacked.
		if (getSupportFragmentManager().findFragmentById(R.id.media_container) == null) {
			VideoFragment videoFragment = new VideoFragment();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.media_container, videoFragment);
			ft.commit();
		}
	}
}
