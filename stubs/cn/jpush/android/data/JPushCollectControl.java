// Stand-in for the push SDK's collection settings (the SDK is not served here): plain, no logic.
package cn.jpush.android.data;

public class JPushCollectControl {
    public static class Builder {
        public Builder imei(boolean enable) {
            return this;
        }

        public Builder imsi(boolean enable) {
            return this;
        }

        public Builder mac(boolean enable) {
            return this;
        }

        public Builder ssid(boolean enable) {
            return this;
        }

        public Builder bssid(boolean enable) {
            return this;
        }

        public Builder wifi(boolean enable) {
            return this;
        }

        public Builder cell(boolean enable) {
            return this;
        }

        /**
         * The flags set above are dropped, unlike the SDK, whose control keeps them.
         */
        public JPushCollectControl build() {
            return new JPushCollectControl();
        }
    }
}
