/*
 * Hosts one camera fragment in a full-screen window with a transparent status bar. It writes
 * IS_FIT_STATUS_BAR as false into the state bundle before super.onCreate reads it, and adds a
 * QPICameraFragment to media_container only when that container is still empty.
 */
package com.talvifen.camera;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;

import com.talvifen.library.util.view.StatusBarCompat;
import com.lvdu.community.R;

public class QPICameraActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On a first launch there is no bundle, so an empty one is made only to carry the flag
		// into super.onCreate.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		StatusBarCompat.compat(this, Color.TRANSPARENT);
		setContentView(R.layout.ebei_activity_media);
		findViewById(R.id.view_bottom).setVisibility(View.GONE);

		// A recreated activity keeps the fragment restored with it; a second one would compete for
		// the camera.
		if (getSupportFragmentManager().findFragmentById(R.id.media_container) == null) {
			QPICameraFragment cameraFragment = new QPICameraFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.media_container, cameraFragment);
			ft.commit();
		}

	}


}
