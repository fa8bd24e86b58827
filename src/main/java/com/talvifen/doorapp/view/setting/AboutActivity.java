/*
 * Shows the app's version name and a QR code built by PublicUtil from a fixed download link. The
 * QR image is written to the cache directory and shown only if creation returns a bitmap.
 */
package com.talvifen.doorapp.view.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.VersionUtil;
import com.talvifen.library.util.ViewUtil;

/**
 * 关于界面
 *
 */
public class AboutActivity extends BaseActivity {

    @BindView(R.id.iv_QRCode)
    ImageView qrcCodeImage;
    @BindView(R.id.tv_version)
    TextView versionText;

    private Bitmap qrcBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_about);
        ButterKnife.bind(this);
        initView();
	}

    private void initView() {
        // The version name is read at runtime through VersionUtil, so the label follows the
        // installed build.
        versionText.setText("当前版本：" + VersionUtil.getVersionName(this));

        // 100dp converted to pixels for the current screen density and used for both sides, which
        // gives a square QR image.
        int widthPix = ViewUtil.dp2px(this, 100);
        String content = "http://download.example/ios/app/download.html";
        String filePath = CommonUtil.getCacheFile(this) + "/QRCode_IOS.jpg";
        qrcBitmap = PublicUtil.createQRImage(content, widthPix, widthPix, null, filePath);
        // If the QR bitmap cannot be created, the ImageView keeps whatever its layout defines.
        if (qrcBitmap != null) {
            qrcCodeImage.setImageBitmap(qrcBitmap);
        }
    }

}
