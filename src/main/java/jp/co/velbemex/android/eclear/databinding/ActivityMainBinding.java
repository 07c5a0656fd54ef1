/*
 * Written by hand in place of what the data-binding compiler generates (it is not run in this
 * build): the binding of activity_main, a single WebView with the variable activity.
 */
package jp.co.velbemex.android.eclear.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import jp.co.velbemex.android.eclear.screen.MainActivity;

public abstract class ActivityMainBinding extends ViewDataBinding {
    @NonNull
    public final WebView webView;

    @Bindable
    protected MainActivity mActivity;

    protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
            WebView webView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webView = webView;
    }

    public abstract void setActivity(@Nullable MainActivity activity);

    @Nullable
    public MainActivity getActivity() {
        return mActivity;
    }
}
