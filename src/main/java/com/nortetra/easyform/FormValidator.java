/*
 * Checks one form field's text against a single rule: a length range, a numeric range, a regular
 * expression, or, by default, just being non-empty. The full constructor picks the rule from its
 * arguments, with -1 meaning unset, and isValid applies only that one rule.
 */
package com.nortetra.easyform;

import android.text.TextUtils;

import java.util.regex.Pattern;

class FormValidator {

    public ErrorType errorType = ErrorType.NONE;

    public String pattern = "";

    public float minValue = -Float.MAX_VALUE;
    public float maxValue = Float.MAX_VALUE;

    public int minLength = 0;
    public int maxLength = Integer.MAX_VALUE;

    public FormValidator() {}

    /**
     * Later checks override earlier ones: a non-null pattern beats length bounds, which beat value
     * bounds, and the errorType argument survives only when none is given. For example minValue 5
     * with maxValue -1 gives a VALUE rule accepting 5 up to Float.MAX_VALUE.
     */
    public FormValidator(ErrorType errorType, String pattern, float minValue, float maxValue, int minLength, int maxLength) {
        this.errorType = errorType;

        if (minValue != -1 || maxValue != -1) {
            this.errorType = ErrorType.VALUE;
            this.minValue = minValue == -1 ? -Float.MAX_VALUE : minValue;
            this.maxValue = maxValue == -1 ? Float.MAX_VALUE : maxValue;
        }
        if (minLength != -1 || maxLength != -1) {
            this.errorType = ErrorType.CHARS;
            this.minLength = Math.max(0, minLength);
            this.maxLength = maxLength == -1 ? Integer.MAX_VALUE : maxLength;
        }
        // Even an empty pattern counts as set, since only null is skipped.
        if (pattern != null) {
            this.errorType = ErrorType.PATTERN;
            this.pattern = pattern;
        }
    }

    public final boolean isValid(CharSequence fieldContent) {
        boolean isInvalid = false;

        switch (errorType) {
            case CHARS:
                if (fieldContent.length() < minLength || fieldContent.length() > maxLength) {
                    isInvalid = true;
                }
                break;
            case VALUE:
                try {
                    // Text that does not parse as a float, including empty text, is invalid.
                    float fieldValue = Float.parseFloat(fieldContent.toString());

                    if (fieldValue < minValue || fieldValue > maxValue) {
                        isInvalid = true;
                    }
                } catch (Exception e) {
                    isInvalid = true;
                }
                break;
            case PATTERN:
                // matches requires the whole text to fit the pattern, not just part of it.
                if (!Pattern.compile(pattern).matcher(fieldContent.toString()).matches()) {
                    isInvalid = true;
                }
                break;
            default:
                // NONE, and any type without a case of its own, accepts any non-empty text.
                isInvalid = TextUtils.isEmpty(fieldContent.toString());
                break;
        }

        return !isInvalid;
    }
}
