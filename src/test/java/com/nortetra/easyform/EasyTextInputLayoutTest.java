/*
 * Checks that EasyTextInputLayout validates the EditText added to it. With rule attributes and
 * showErrorOn "change", an error TextView becomes the layout's second child as soon as the text
 * breaks a rule, and is hidden once the text passes. With only emptyError set, the check waits
 * until the field loses focus.
 */
package com.nortetra.easyform;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import hk.schoolink.skhycmcj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyTextInputLayoutTest {

    /** The rule and message come from the layout's attributes, read at R.styleable's fixed ids. */
    @Test
    public void fieldShowsTheMessageOfTheRuleItsTextBreaks() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.minLength, "3")
                .addAttribute(R.attr.charsError, "Too short")
                .addAttribute(R.attr.showErrorOn, "change")
                .build();
        EasyTextInputLayout layout = new EasyTextInputLayout(context, attrs);
        EditText field = new EditText(context);
        layout.addView(field);

        // Going through getEditText shows that addView took the field as the layout's own input.
        layout.getEditText().setText("ab");
        // The error view sits after the field, at child index 1.
        TextView error = (TextView) layout.getChildAt(1);
        assertEquals("Too short", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());

        // Three characters meet minLength 3, so the same view turns GONE rather than being
        // removed.
        field.setText("abc");
        assertEquals(View.GONE, error.getVisibility());
    }

    /** Without attributes the field asks for some text, checked when it loses focus. */
    @Test
    public void plainFieldIsCheckedOnUnfocusOnly() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.emptyError, "Required")
                .build();
        EasyTextInputLayout layout = new EasyTextInputLayout(context, attrs);
        EditText field = new EditText(context);
        layout.addView(field);

        field.setText("");
        // A single child means no error view exists yet, so an empty text alone triggers nothing
        // here.
        assertEquals(1, layout.getChildCount());
        // The layout installed this listener on the field; calling it with false acts as the field
        // losing focus.
        field.getOnFocusChangeListener().onFocusChange(field, false);
        assertEquals("Required", ((TextView) layout.getChildAt(1)).getText().toString());
    }
}
