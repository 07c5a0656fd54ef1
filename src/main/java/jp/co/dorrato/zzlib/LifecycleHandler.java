/*
 * Counts activity start, stop, resume and pause callbacks in static counters shared by every
 * instance, and remembers the class of the last started activity. The static queries compare the
 * paired counters to tell whether any activity is currently visible or in the foreground. The
 * counters only count calls once an instance has been registered, as ZzApp does in onCreate.
 */
package jp.co.dorrato.zzlib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Only the difference between a pair matters. For example, A resumes (1,0), then B opens: A
     * pauses (1,1) and B resumes (2,1), so the app still counts as in the foreground.
     */
    private static long resumeCounter = 0;
    private static long pauseCounter = 0;

    private static long startCounter = 0;
    private static long stopCounter = 0;

    /**
     * Set on each start and never cleared, so it may still name an activity that has since
     * stopped; it is null before the first start.
     */
    private static Class currentActivityClass = null;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startCounter;
        currentActivityClass = activity.getClass();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumeCounter;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++pauseCounter;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopCounter;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * アプリ内でActivityがresume状態かチェック
     * @return <code>true</code>：表示中、<code>false</code>：バックグランドなど
     */
    public static boolean isApplicationInForeground() {
        // True while at least one resume has not yet been matched by a pause.
        return resumeCounter > pauseCounter;
    }

    /**
     * アプリケーション全体でのActivityがstart状態かチェック。
     * @return <code>true</code>：表示中、<code>false</code>：バックグランドなど
     */
    public static boolean isApplicationVisible() {
        return startCounter > stopCounter;
    }

    /**
     * 最後にstartしたActivityのクラスを返す
     *
     * @return {@link Class}
     */
    public static Class getCurrentActivityClass() {
        return currentActivityClass;
    }
}
