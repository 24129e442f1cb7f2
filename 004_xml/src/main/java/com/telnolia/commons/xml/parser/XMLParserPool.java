/*
 * Pools ready-configured XML tools, keyed by the string constants below: a Xerces DOM parser, two
 * DocumentBuilders (plain and namespace-aware), a StAX input factory and a Transformer. makeObject
 * builds a new object for a key, and passivateObject resets it when it comes back to the pool.
 * Callers borrow from getPool() with one of these keys and then must give the object back, through
 * a return or invalidate helper, under that same key. Each helper rethrows any pool failure as
 * XMLParserException.
 */
package com.telnolia.commons.xml.parser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.xerces.parsers.DOMParser;

public class XMLParserPool extends BaseKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory {
	
	public static final Object DOM_PARSER = "DOM_PARSER";
	
	public static final Object DOC_BUILDER_PARSER = "DOC_BUILDER_PARSER";
	
	public static final Object DOC_BUILDER_NS_PARSER = "DOC_BUILDER_NS_PARSER";
	
	public static final Object STAX_INPUT_NS_FACTORY = "STAX_INPUT_NS_FACTORY";
	
	public static final Object TRANSFORMER = "TRANSFORMER";
	
	/**
	 * The key is cast to String, so any other key type throws ClassCastException. A null or
	 * unrecognised key matches no branch and yields null. Every DOM and DocumentBuilder variant
	 * turns off external general and parameter entities.
	 */
	public Object makeObject(Object key) throws Exception {
		String type = (String) key;
		Object result = null;
		if(DOM_PARSER.equals(type)) {
			DOMParser domParser = new org.apache.xerces.parsers.DOMParser();
			domParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domParser.setFeature("http://xml.org/sax/features/validation", false);
			domParser.setFeature("http://apache.org/xml/features/validation/schema", false);
			domParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			result = domParser;
		} else if(DOC_BUILDER_PARSER.equals(type)) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			result = factory.newDocumentBuilder();
		} else if(DOC_BUILDER_NS_PARSER.equals(type)) {
			// Differs from DOC_BUILDER_PARSER only in being namespace-aware.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			result = factory.newDocumentBuilder();
		} else if(STAX_INPUT_NS_FACTORY.equals(type)) {
			// Namespace-aware, and asked to report CDATA sections as their own events rather than
			// merging them into plain character events.
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty("javax.xml.stream.isNamespaceAware", true);
			factory.setProperty("http://java.sun.com/xml/stream/properties/report-cdata-event", true);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			result = factory;
		} else if(TRANSFORMER.equals(type)) {
			TransformerFactory factory = TransformerFactory.newInstance();
			result = factory.newTransformer();
		}
		return result;
	}
	
	/**
	 * Called as an object goes back to the pool, so the next borrower starts from a reset parser,
	 * builder or transformer. StAX factories match no branch and go back unchanged.
	 */
	public void passivateObject(Object key, Object obj) throws Exception {
		String type = (String) key;
		if(DOM_PARSER.equals(type)) {
			DOMParser parser = (DOMParser) obj;
			parser.reset();
		} else if(DOC_BUILDER_PARSER.equals(type)||DOC_BUILDER_NS_PARSER.equals(type)) {
			DocumentBuilder builder = (DocumentBuilder) obj;
			builder.reset();
		} else if(TRANSFORMER.equals(type)) {
			Transformer transformer = (Transformer) obj;
			transformer.reset();
		}
		super.passivateObject(key, obj);
	}
	
	/**
	 * Invalidating drops the object from the pool instead of reusing it. The key must match the
	 * one used to borrow: a builder borrowed under DOC_BUILDER_NS_PARSER must go through the NS
	 * helpers, not these.
	 */
	public static void invalidateDocBuilder(final DocumentBuilder parser) {
		try {
			getPool().invalidateObject(DOC_BUILDER_PARSER, parser);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}
	
	public static void returnDocBuilder(final DocumentBuilder parser) {
		try {
			getPool().returnObject(DOC_BUILDER_PARSER, parser);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}
	
	public static void invalidateDocBuilderNS(final DocumentBuilder parser) {
		try {
			getPool().invalidateObject(DOC_BUILDER_NS_PARSER, parser);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}
	
	public static void returnDocBuilderNS(final DocumentBuilder parser) {
		try {
			getPool().returnObject(DOC_BUILDER_NS_PARSER, parser);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}
	
	public static void invalidateDOMParser(final DOMParser parser) {
		try {
			getPool().invalidateObject(DOM_PARSER, parser);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}
	
	public static void returnDOMParser(final DOMParser parser) {
		try {
			getPool().returnObject(DOM_PARSER, parser);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}

	public static void invalidateStAXFactory(final XMLInputFactory factory) {
		try {
			getPool().invalidateObject(STAX_INPUT_NS_FACTORY, factory);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}
	
	public static void returnStAXFactory(final XMLInputFactory factory) {
		try {
			getPool().returnObject(STAX_INPUT_NS_FACTORY, factory);
		} catch (Exception e) {
			throw new XMLParserException(e);
		}
	}
	
	/**
	 * Shared by every caller in the JVM and created on the first getPool call.
	 */
	private static KeyedObjectPool instance;
	
	/**
	 * Synchronized so that concurrent first calls build a single pool. The system properties are
	 * read only at that first call; later changes have no effect.
	 */
	public static synchronized KeyedObjectPool getPool() {
		if(instance==null) {
			int maxActive = Integer.getInteger("xmlparser.pool.maxActive", 100).intValue();
			// maxWait is in milliseconds, so the default of 30000 is 30 seconds.
			int maxWait = Integer.getInteger("xmlparser.expression.pool.maxWait", 30000).intValue();
			GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
			config.maxActive = maxActive;
			config.maxWait = maxWait;
			config.testOnReturn = true;
			// With GROW, a borrow past maxActive makes a new object instead of waiting, so maxWait
			// does not delay a borrow under this action.
			config.whenExhaustedAction = GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW;
			instance = new GenericKeyedObjectPool(new XMLParserPool(), config);
		}
		return instance;
	}
}
