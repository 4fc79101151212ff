/*
 * Rejects an edit if any character in the inserted range is a backslash, slash, asterisk, question
 * mark or tilde. The empty-string return drops the whole insertion. Returning null keeps the input
 * unchanged.
 */
package com.talridex.usbaudioplayershared;

import android.text.InputFilter;
import android.text.Spanned;

public class FileNameInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        char currentChar = 0;
        for (int i = start; i < end; ++i) {
            // Letters and digits skip the checks, and other punctuation such as dots or spaces
            // passes through.
            if (Character.isLetterOrDigit(currentChar = source.charAt(i)) == false)
            {
                // Now check exceptions
                if (currentChar == '\\')
                    return "";

                if (currentChar == '/')
                    return "";

                if (currentChar == '*')
                    return "";

                if (currentChar == '?')
                    return "";

                if (currentChar == '~')
                    return "";
            }

        }

        return null;
    }
}
