/*
 * Shows the platform time picker, starting from the hour and minute passed in as arguments and
 * using the device's 12- or 24-hour setting.
 */
package org.galdarel.tool.magnetsearch;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

public class TimePickerFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing keys fall back to 7:00.
        int hour = getArguments().getInt("hour", 7);
        int minute = getArguments().getInt("minute", 0);

        // The chosen time goes to the target fragment, which must implement OnTimeSetListener or
        // this cast throws.
        TimePickerDialog.OnTimeSetListener otsl = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
        return new TimePickerDialog(getActivity(), otsl, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
