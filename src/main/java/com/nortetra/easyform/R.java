package com.nortetra.easyform;

/**
 * The library's resources.
 */
public final class R {
    /**
     * Attribute declarations.
     */
    public static final class styleable {
        /**
         * Each array lists attribute ids for one styleable; an entry's position is the index used to
         * read that attribute.
         */
        public static final int[] inputAttrs = {
                2130969040,
                2130969044,
                2130969217,
                2130969386,
                2130969401,
                2130969562
        };

        public static final int[] errorStateAttrs = {
                2130969613,
                2130969687
        };

        public static final int[] formAttrs = {
                2130969040,
                2130969044,
                2130969386,
                2130969392,
                2130969401,
                2130969406,
                2130969562,
                2130969792,
                2130969805,
                2130969888
        };

        private styleable() {}
    }

    private R() {}
}
