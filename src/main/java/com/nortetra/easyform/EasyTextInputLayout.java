/*
 * The constructor reads three styled-attribute arrays once into final state. The layout then waits
 * for the first EditText child to be added, as XML inflation does through addView, and attaches
 * change and focus listeners to it. validate is the only path that shows a result. It asks the
 * validator, picks the message for the validator's errorType, and adds the error view as a child
 * on first use, so the error text sits after the field.
 */
package com.nortetra.easyform;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout around the EditText given in XML. Its attributes build a FormValidator (the
 * length, value or pattern rule) and the message of each kind of failure; the text is checked when
 * the field loses focus, or on every change with showErrorOn="change", and the message of the
 * failed rule shows below the field until the text passes.
 */
public class EasyTextInputLayout extends LinearLayout {

    // Indexes into R.styleable's arrays, whose ids are sorted: inputAttrs holds errorType at 2.
    private static final int INPUT_ERROR_TYPE = 2;
    private static final int FORM_CHARS_ERROR = 0;
    private static final int FORM_EMPTY_ERROR = 1;
    private static final int FORM_MAX_LENGTH = 2;
    private static final int FORM_MAX_VALUE = 3;
    private static final int FORM_MIN_LENGTH = 4;
    private static final int FORM_MIN_VALUE = 5;
    private static final int FORM_PATTERN = 6;
    private static final int FORM_PATTERN_ERROR = 7;
    private static final int FORM_SHOW_ERROR_ON = 8;
    private static final int FORM_VALUE_ERROR = 9;
    private static final int ERROR_COLOR = 0;
    private static final int ERROR_TEXT_SIZE = 1;

    private final FormValidator validator;
    private final ShowErrorOn showErrorOn;
    /**
     * One message per ErrorType, indexed by ordinal; an entry is null when its attribute is
     * absent, and validate then shows nothing for that failure.
     */
    private final String[] messages = new String[ErrorType.values().length];
    private final TextView errorView;
    /**
     * The first EditText child; null until one is added, and validate relies on it being set
     * because only that EditText's listeners call it.
     */
    private EditText editText;

    public EasyTextInputLayout(Context context) {
        this(context, null);
    }

    public EasyTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        TypedArray input = context.obtainStyledAttributes(attrs, R.styleable.inputAttrs);
        // The attribute's int picks the enum by position, so its values follow ErrorType's
        // declaration order; an absent attribute gives 0, NONE.
        ErrorType errorType = ErrorType.values()[input.getInt(INPUT_ERROR_TYPE, 0)];
        input.recycle();

        TypedArray form = context.obtainStyledAttributes(attrs, R.styleable.formAttrs);
        // Bounds that are absent from the XML reach the validator as -1.
        validator = new FormValidator(errorType, form.getString(FORM_PATTERN),
                form.getFloat(FORM_MIN_VALUE, -1), form.getFloat(FORM_MAX_VALUE, -1),
                form.getInt(FORM_MIN_LENGTH, -1), form.getInt(FORM_MAX_LENGTH, -1));
        // NONE asks only for some text, so its message comes from the empty-text attribute.
        messages[ErrorType.NONE.ordinal()] = form.getString(FORM_EMPTY_ERROR);
        messages[ErrorType.CHARS.ordinal()] = form.getString(FORM_CHARS_ERROR);
        messages[ErrorType.VALUE.ordinal()] = form.getString(FORM_VALUE_ERROR);
        messages[ErrorType.PATTERN.ordinal()] = form.getString(FORM_PATTERN_ERROR);
        // An absent showErrorOn attribute gives the first ShowErrorOn constant.
        showErrorOn = ShowErrorOn.values()[form.getInt(FORM_SHOW_ERROR_ON, 0)];
        form.recycle();

        TypedArray errorState = context.obtainStyledAttributes(attrs, R.styleable.errorStateAttrs);
        errorView = new TextView(context);
        errorView.setTextColor(errorState.getColor(ERROR_COLOR, Color.rgb(211, 47, 47)));
        // The size is set in raw pixels: a given dimension is already in px, and the 12sp default
        // is converted with the display metrics, so it follows the user's font scale.
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorState.getDimension(ERROR_TEXT_SIZE,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())));
        // Hidden and not yet a child; validate attaches it.
        errorView.setVisibility(GONE);
        errorState.recycle();
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only the first EditText is wired, and later ones are added but never checked. The error
        // TextView that validate adds is no EditText, so it passes through here.
        if (editText == null && child instanceof EditText) {
            editText = (EditText) child;
            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Otherwise typing does not re-check, and a shown error stays until the next
                    // check.
                    if (showErrorOn == ShowErrorOn.CHANGE) {
                        validate();
                    }
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus checks nothing, so an error stays visible while the user
                    // edits.
                    if (!hasFocus && showErrorOn == ShowErrorOn.UNFOCUS) {
                        validate();
                    }
                }
            });
        }
    }

    /** Shows the failed rule's message (none when the attributes give no message) or clears it. */
    private void validate() {
        // The message follows validator.errorType, the one rule configured: a failing VALUE rule
        // shows messages[2], the valueError text.
        String message = validator.isValid(editText.getText()) ? null : messages[validator.errorType.ordinal()];
        // Added on the first check, after the EditText, so it appears below the field; this
        // re-enters addView, which skips it as a non-EditText.
        if (errorView.getParent() == null) {
            addView(errorView);
        }
        errorView.setText(message);
        // GONE also frees the space the message took.
        errorView.setVisibility(message == null ? GONE : VISIBLE);
    }
}
