package com.zaltator.app.ui.TableViewCells.CellData;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterUtils {

    /**
     * Lets through letters, digits and spaces only; any other typed or pasted character (symbols,
     * emoji) is dropped.
     */
    public static InputFilter getUserNameFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder kept = new StringBuilder();
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isLetterOrDigit(c) || c == ' ') {
                        kept.append(c);
                    }
                }
                // null keeps the input unchanged.
                return kept.length() == end - start ? null : kept;
            }
        };
    }
}
