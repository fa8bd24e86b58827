cordova.define('cordova/plugin_list', function (require, exports, module) {
    module.exports = [
        {
            "id": "cordova-plugin-common.EbeiPlugins",
            "file": "plugins/cordova-plugin-common/www/EbeiPlugins.js",
            "pluginId": "cordova-plugin-common",
            "clobbers": [
                "EbeiPlugins"
            ]
        }
    ];
    module.exports.metadata = {
        "cordova-plugin-common": "1.0.0"
    };
});
