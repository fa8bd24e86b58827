/*
 * Shows a camera's preview on a SurfaceView and sizes itself to the preview's aspect ratio. The
 * camera can arrive before or after the surface: surfaceCreated attaches a camera that is already
 * set, and setCamera attaches to a surface that already exists. mSurfaceCreated records which of
 * these holds. surfaceChanged starts the preview and surfaceDestroyed stops it, while onMeasure
 * reads the camera's current preview size on every layout.
 */
package com.talvifen.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview. setCamera fills the supported size lists; the view keeps the aspect
 * of the camera's preview size, turned upright for portrait.
 */
public class QPICameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Filled from the camera's parameters by setCamera; null until a camera is set, and kept after
	 * the camera is detached.
	 */
	public List<Camera.Size> mSupportedPreviewSizes;
	public List<Camera.Size> mSupportedPictureSizes;

	private Camera mCamera;
	private SurfaceHolder mHolder;
	private boolean mSurfaceCreated;

	public QPICameraPreview(Context context) {
		this(context, null);
	}

	public QPICameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * Null detaches the camera. A camera given while the surface exists is shown on it at once.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
			mSupportedPictureSizes = parameters.getSupportedPictureSizes();
			if (mSurfaceCreated) {
				try {
					mCamera.setPreviewDisplay(mHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			requestLayout();
		}
	}

	/**
	 * Attaches the holder and starts the preview at once, without waiting for surfaceChanged, and
	 * unlike setCamera it does so even before surfaceCreated.
	 */
	public void switchCamera(Camera camera) {
		setCamera(camera);
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		requestLayout();
		camera.startPreview();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		Camera.Size size = null;
		if (mCamera != null) {
			try {
				size = mCamera.getParameters().getPreviewSize();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (size != null && size.width > 0 && size.height > 0 && width > 0 && height > 0) {
			// The sensor is landscape: in portrait the preview's height runs along the view's width.
			boolean portrait = width < height;
			int previewWidth = portrait ? size.height : size.width;
			int previewHeight = portrait ? size.width : size.height;
			// This shrinks whichever side is too long. For a 1080×1600 portrait view and a
			// 1920×1080 preview, the preview becomes 1080 wide by 1920 high. Then 1080·1920 >
			// 1600·1080, so the height is kept and the width becomes 1600·1080/1920 = 900.
			if (width * previewHeight > height * previewWidth) {
				width = height * previewWidth / previewHeight;
			} else {
				height = width * previewHeight / previewWidth;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			try {
				mCamera.startPreview();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first, so a camera set while the surface is gone waits for the next
		// surfaceCreated.
		mSurfaceCreated = false;
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
