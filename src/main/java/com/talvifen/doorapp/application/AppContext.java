/*
 * Entry application for Tinker: enables every patch type and hands all application logic to
 * EbeiApplication through TinkerLoader, with load-time verification off.
 */
package com.talvifen.doorapp.application;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

public class AppContext extends TinkerApplication {

    public AppContext() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.talvifen.doorapp.application.EbeiApplication",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
