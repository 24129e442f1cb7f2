package com.telnolia.commons.utils.string.template;

import java.util.Map;

/**
 * Represents an element of a string template composed of a variable or a fixed
 * string (having no variables).
 */
public interface TextTemplateElement {

    /**
     * Method invoked to write the contents of this object in the
     * specified <code>StringBuilder</code>.
     * @param sb The StringBuilder in which the content will be written
     * @param params Values of the variables of the string
     */
    void append(StringBuilder sb, Map<String, String> params);

}
