package unnamed;

import android.text.Editable;
import android.text.TextUtils;

import com.google.android.material.internal.TextWatcherAdapter;

public class IntegerTextWatcher extends TextWatcherAdapter {

    public final InputPresenter holder;

    public IntegerTextWatcher(InputPresenter holder) {
        this.holder = holder;
    }

    /**
     * Empty text stores 0. Text that is not a valid int is ignored and the model keeps its last
     * value, e.g. "-" or anything above Integer.MAX_VALUE.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try{
            if (TextUtils.isEmpty(s)) {
                holder.model.setValue(0);
                return;
            }
            int x = Integer.parseInt(s.toString());
            holder.model.setValue(x);
        } catch (NumberFormatException nfe) {}
    }

}
