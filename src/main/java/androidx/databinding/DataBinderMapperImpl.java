/*
 * Written by hand in place of what the data-binding compiler generates (it is not run in this
 * build). DataBindingUtil creates this class and asks it for bindings; it hands the request to
 * the app's own mapper.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new jp.co.velbemex.android.eclear.DataBinderMapperImpl());
    }
}
