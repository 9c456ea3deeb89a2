package com.nortetra.easyform;

/**
 * The check a FormValidator applies: NONE only asks for some text, CHARS a length range, VALUE a
 * number range and PATTERN a regular expression. The order matches the errorType attribute's values.
 */
public enum ErrorType {
    NONE,
    CHARS,
    VALUE,
    PATTERN
}
