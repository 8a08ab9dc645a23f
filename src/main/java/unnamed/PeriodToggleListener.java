package unnamed;

import com.google.android.material.R;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.timepicker.TimePickerView;

public class PeriodToggleListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final TimePickerView view;

    public PeriodToggleListener(TimePickerView view) {
        this.view = view;
    }

    @Override
    public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // Any button other than the PM one counts as AM.
        boolean clockWiseSelected = checkedId == R.id.material_clock_period_pm_button;

        TimePickerView.OnPeriodChangeListener listener = view.onPeriodChangeListener;
        // Unchecked events are ignored, so only the newly checked button sets the period. The
        // listener must be a TimePickerController.
        if (listener != null && isChecked) {
            // 1 for PM, 0 for AM
            ((TimePickerController) listener).model.setPeriod(clockWiseSelected ? 1 : 0);
        }
    }
}
