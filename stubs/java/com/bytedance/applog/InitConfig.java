/*
 * Stand-in for ByteDance AppLog's init settings (com.bytedance.applog, not served by any registry):
 * holds what the app sets, for AppLog.init to log.
 */
package com.bytedance.applog;

public class InitConfig {
    private final String appId;
    private final String channel;
    private boolean imeiEnable;
    private boolean autoTrackEnabled;
    private boolean logEnable;
    private boolean enablePlay;
    private int uriConfig;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setImeiEnable(boolean imeiEnable) {
        this.imeiEnable = imeiEnable;
    }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) {
        this.autoTrackEnabled = autoTrackEnabled;
    }

    public void setLogEnable(boolean logEnable) {
        this.logEnable = logEnable;
    }

    public void setEnablePlay(boolean enablePlay) {
        this.enablePlay = enablePlay;
    }

    public void setUriConfig(int uriConfig) {
        this.uriConfig = uriConfig;
    }

    @Override
    public String toString() {
        return "appId=" + appId + " channel=" + channel + " imeiEnable=" + imeiEnable
                + " autoTrackEnabled=" + autoTrackEnabled + " logEnable=" + logEnable
                + " enablePlay=" + enablePlay + " uriConfig=" + uriConfig;
    }
}
