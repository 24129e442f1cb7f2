package com.telnolia.commons.utils.string.template;

import java.util.Map;

/**
 * Implementation of <code>TextTemplateElement</code> interface
 * that represents a fixed string and a variable of a template.
 */
public final class VariableTemplate implements TextTemplateElement {

    /**
     * The fixed string preceding the variable.
     */
    private final String text;

    /**
     * The name of the matched variable.
     */
    private final String varName;

    /**
     * Constructor of instances.
     * @param text The fixed string
     * @param varName The name of the variable
     */
    public VariableTemplate(final String text, final String varName) {
        this.text = text;
        this.varName = varName;
    }

    @Override
    public void append(final StringBuilder sb, final Map<String, String> params) {
        sb.append(text);
        // A key mapped to null counts as present, and StringBuilder then appends "null". The map
        // must not be null, since it is always consulted here.
        if (params.containsKey(varName)) {
            sb.append(params.get(varName));
        } else {
            // unknown variables are written back unchanged
            sb.append('{').append(varName).append('}');
        }
    }
}
