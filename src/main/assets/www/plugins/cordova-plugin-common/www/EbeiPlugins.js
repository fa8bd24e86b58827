cordova.define("cordova-plugin-common.EbeiPlugins", function (require, exports, module) {
    var exec = require('cordova/exec');

    // 原生方法及其参数个数；参数之后可再传成功回调和失败回调，
    // 例如 EbeiPlugins.showToast("你好", success, error)
    var actions = {
        showToast: 1,
        setNavigationBarHidden: 1,
        setNavigationRightButtons: 1,
        cleanNavigationRightButton: 0,
        setNavigationItemTitle: 1,
        setBackButtonHidden: 1,
        goBack: 0,
        settingView: 0,
        openDoorView: 0,
        visitorPassView: 0,
        getLocalUserInfo: 0,
        takePhoto: 1,
        payByApp: 3,
        networkStatusFunc: 0,
        showTokenInvalidAlert: 0,
        showParamInvalidAlert: 1,
        weatherView: 1,
        outUrlView: 1,
        getFileBase64: 1,
        previewFile: 1,
        setCurrentProject: 1,
        shareURLToWeixin: 4,
        shareByApp: 3
    };

    Object.keys(actions).forEach(function (action) {
        var count = actions[action];
        exports[action] = function () {
            var args = Array.prototype.slice.call(arguments, 0, count);
            exec(arguments[count], arguments[count + 1], "EbeiPlugins", action, args);
        };
    });
});
