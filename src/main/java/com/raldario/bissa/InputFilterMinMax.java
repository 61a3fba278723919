package com.raldario.bissa;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Refuses an edit unless the resulting text is a whole number within [min, max]; an emptied field
 * is let through (TopUp's watcher puts "0" back).
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String destTxt = dest.toString();
        String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
        if (resultingTxt.isEmpty()) {
            return null;
        }
        try {
            int input = Integer.parseInt(resultingTxt);
            if (input >= min && input <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number: refused below
        }
        return "";
    }
}
