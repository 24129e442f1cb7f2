package com.telnolia.commons.utils.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;

import org.apache.commons.collections.MapUtils;

/**
 * Classe utilitária para a montagem dos layouts.
 * 
 */
public final class SpedComponentUtil {

    public static final String XML_TELNOLIA = "XML TelnoLia";
    public static final String XML_TELNOLIA_ACR = "xml";
    public static final String XML_G2KA_ACR = "xmlfba";
    public static final String DATASUL = "Datasul";
    public static final String DATASUL_ACR = "dts";
    public static final String TXT_TELNOLIA = "TXT TelnoLia";
    public static final String TXT_TELNOLIA_ACR = "txt";
    public static final String TXT_TELNOLIA_PIPELINE = "TXT TelnoLia Pipeline";
    public static final String XML_G2KA = "XML Fiscal Basic";
    public static final String XML_CTE_G2KA = "XML Fiscal Basic";
    public static final String TXT_TELNOLIA_PIPELINE_ACR = "txtpipe";
    public static final String LAYOUT_PROP = "LAYOUT";
    public static final String TYPE_PROP = "TYPE";
    public static final String XML = "XML";
    public static final String TXT = "TXT";
    public static final String TELNOLIA_FISCAL_DOC = "TelnoLiaFiscalDoc";
    public static final String XML_SIMPLIFIED = "Simplificado";
    /**
     * Public and mutable, so changes made by any caller are seen by all. Both collections are
     * filled once in the static block below.
     */
    public static final List<String> COMBO_VALUES = new ArrayList<String>();
    public static final Map<String, String> COMBO_VALUES_ACR = new HashMap<String, String>();
    
    static {
        COMBO_VALUES.add(XML_TELNOLIA);
        COMBO_VALUES.add(DATASUL);
        COMBO_VALUES.add(XML_G2KA);
        // Same text as XML_G2KA, so the list holds this label twice.
        COMBO_VALUES.add(XML_CTE_G2KA);
        COMBO_VALUES.add(TXT_TELNOLIA);
        COMBO_VALUES.add(TELNOLIA_FISCAL_DOC);
        COMBO_VALUES.add(TXT_TELNOLIA_PIPELINE);
        COMBO_VALUES.add(XML);
        COMBO_VALUES.add(TXT);
        COMBO_VALUES.add(XML_SIMPLIFIED);
        
        // Labels without an entry here, such as XML TelnoLia, TelnoLiaFiscalDoc and Simplificado,
        // fall back to "xml" in getLayoutAcronym.
        COMBO_VALUES_ACR.put(TXT_TELNOLIA, TXT_TELNOLIA_ACR);
        COMBO_VALUES_ACR.put(DATASUL, DATASUL_ACR);
        COMBO_VALUES_ACR.put(XML_G2KA, XML_G2KA_ACR);
        COMBO_VALUES_ACR.put(XML_CTE_G2KA, XML_G2KA_ACR);
        COMBO_VALUES_ACR.put(TXT_TELNOLIA_PIPELINE, TXT_TELNOLIA_PIPELINE_ACR);
        COMBO_VALUES_ACR.put(XML, XML_TELNOLIA_ACR);
        COMBO_VALUES_ACR.put(TXT, TXT_TELNOLIA_ACR);
    }
    
    private SpedComponentUtil() {
        // Construtor privado para evitar a criação de objetos dessa classe
    }

    /**
     * Define o layout no combo, usando XML TelnoLia como padrão quando o layout não é conhecido.
     * 
     * @param layout
     *            Layout a ser definido
     * @param combo
     *            Combo que será setado
     */
    public static void setComboItem(String layout, JComboBox combo) {
        // A null or unknown layout selects XML TelnoLia. That label must be one of the combo's
        // items, since an uneditable JComboBox ignores items it does not hold.
        if (layout != null) {
            if (COMBO_VALUES.contains(layout)) {
                combo.setSelectedItem(layout);
            } else {
                combo.setSelectedItem(XML_TELNOLIA);
            }
        } else {
            combo.setSelectedItem(XML_TELNOLIA);

        }
    }

    /**
     * Retorna a sigla do layout, ou a sigla de XML quando o layout não é conhecido.
     */
    public static String getLayoutAcronym(String layout) {
        // Returns the default for a missing key or a null layout. For example, "Datasul" gives
        // "dts" and "Simplificado" gives "xml".
        return MapUtils.getString(COMBO_VALUES_ACR, layout, XML_TELNOLIA_ACR);
    }
}
