package com.talvifen.doorapp.view;

/**
 * Told by a media fragment once its camera or recorder is set up, so the host can end a mode switch.
 */
public interface OnInitializeListener {

	void onFinished();
}
