/*
 * Builds a US-locale DecimalFormat whose pattern caps fraction digits at two or four. Each
 * with-call replaces the pattern on one shared instance, and create returns that instance itself.
 */
package com.mileren.newwebui.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FormatterBuilder {
    private final DecimalFormat formatter;

    public FormatterBuilder() {
        Locale currentLocale = Locale.US;
        NumberFormat numberFormat = NumberFormat.getNumberInstance(currentLocale);
        formatter = (DecimalFormat) numberFormat;
    }

    public FormatterBuilder withTwoPoints() {
        formatter.applyPattern("#.##");
        return this;
    }

    public FormatterBuilder withFourPoints() {
        formatter.applyPattern("#.####");
        return this;
    }

    public DecimalFormat create() {
        return formatter;
    }
}
