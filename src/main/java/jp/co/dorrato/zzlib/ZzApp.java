/*
 * Application subclass that keeps itself in a static field from construction, so getInstance can
 * return it, and registers LifecycleHandler on create so activity state is tracked app-wide.
 */
package jp.co.dorrato.zzlib;

import androidx.multidex.MultiDexApplication;

public class ZzApp extends MultiDexApplication {
    protected static ZzApp mApplication;
    public ZzApp() {
        mApplication = this;
    }

    /**
     * アプリケーションのインスタンスを返す
     * アプリケーションのContextをactivityレスなところで使いたいときに使う。
     * @return `{@link ZzApp}`
     */
    public static ZzApp getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new LifecycleHandler());
    }
}
