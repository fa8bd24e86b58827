/*
 * Callback pair reporting success with a data string, or failure with an error code.
 */
package com.talvifen.doorapp.view;

import com.talvifen.doorapp.http.EbeiErrorCode;

public interface OnLoadFinishListener {
	public void onSuccess(String ebeiData);

	public void onFailure(EbeiErrorCode error);
}
