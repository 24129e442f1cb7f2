package com.telnolia.base.xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transforms XML by an XSL stylesheet through JAXP. One instance may be shared: nothing of a call
 * is kept in fields.
 */
public class XSLProcessor {

    /**
     * Each property becomes a stylesheet parameter. Stylesheet and transform errors reach the
     * caller.
     */
    public void XSL(InputStream xml, InputStream xsl, OutputStream out, Properties params) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
        for (String name : params.stringPropertyNames()) {
            transformer.setParameter(name, params.getProperty(name));
        }
        transformer.transform(new StreamSource(xml), new StreamResult(out));
    }
}
