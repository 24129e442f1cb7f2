package com.telnolia.commons.utils.string.template;

import java.util.Map;

/**
 * Implementation of <code>TextTemplateElement</code> interface that
 * represents a fixed string of a template, free of variables.
 */
public final class FixedStringTemplate implements TextTemplateElement {

    /**
     * The matched string.
     */
    private final String text;

    /**
     * Constructor of instances.
     * @param text The matched string
     */
    public FixedStringTemplate(final String text) {
        this.text = text;
    }

    @Override
    public void append(final StringBuilder sb, final Map<String, String> params) {
        // Params are ignored; the text is written exactly as given, so any braces in it stay
        // literal.
        sb.append(text);
    }

}
