/*
 * Lazily builds one shared keyed pool of compiled XPath expressions, keyed by the expression
 * itself, and acts as that pool's factory, compiling a key's text whenever the pool needs a new
 * object.
 */
package com.telnolia.commons.xml.xpath;

import javax.xml.xpath.XPathFactory;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * The pool of {@link javax.xml.xpath.XPathExpression} objects.
 */
public class XPathExpressionPool extends BaseKeyedPoolableObjectFactory {
	private static final XPathFactory XPATH_FACT = XPathFactory.newInstance();
	private static KeyedObjectPool instance;
	
    /**
     * The key's toString() is taken as the expression text, so a key that is not valid XPath fails
     * here with the compile exception.
     */
    public Object makeObject(Object expr) throws Exception {
    	return XPATH_FACT.newXPath().compile(expr.toString());
    }
    
    public static synchronized KeyedObjectPool getPool() {
    	if (instance == null) {
	    	// Both limits come from system properties, defaulting to 10 active objects per key and
	    	// 30000 for maxWait.
	    	final int maxActive = Integer.getInteger("xpath.expression.pool.maxActive", 10);
	    	final int maxWait = Integer.getInteger("xpath.expression.pool.maxWait", 30000);
	    	
	    	GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
	    	config.maxActive = maxActive;
	    	config.maxWait = maxWait;
	    	instance = new GenericKeyedObjectPool(new XPathExpressionPool(), config);
    	}

    	return instance;
    }
}
