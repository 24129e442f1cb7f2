package com.telnolia.commons.xml.dom;

import com.telnolia.commons.xml.parser.XMLParserPool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 *
 * Classe com métodos utilitários para manipulação de XMLs através do <code>DOM</code> XML API.<br>
 * For W3C DOM specification, please refer to <a href="http://www.w3.org/DOM/">http://www.w3.org/DOM/</a>.
 *
 * @see org.w3c.dom.Document
 * @see org.w3c.dom.Element
 * @see org.w3c.dom.Node
 * @see org.w3c.dom.NodeList
 *
 */
@SuppressWarnings("PMD.ResultOfMethodCallIgnored")
public final class DOMUtils
{
    /** Log da aplicação */
    private static final Logger LOG = LoggerFactory.getLogger(DOMUtils.class);
    /** Fábrica de transformadores de XML */
    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();
    /** Fábrica de expressões XPath */
    private static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
    /** String que representa o início da declaração do XML */
    private static final String BEGIN_XML_DECLARATION = "<?xml";
    /** String que representa o final da declaração do XML */
    private static final String END_XML_DECLARATION = "?>";

    /**
     * Construtor padrão. Ninguém pode instanciar esta classe.
     */
    private DOMUtils() {
    }

    /**
     * Carrega um XML à partir da <code>String</code> passada como argumento.
     *
     * @param xml <code>String</code> contendo um XML
     * @param namespaceAware Indica se o parser deve suporte a namespaces. Normalmente <code>true</code>
     * @return Um documento DOM criado à partir do XML representado pela <code>String</code>
     * passada como argumento
     * @throws SAXException Problema de sintaxe no XML
     * @throws IOException Erro de I/O
     */
    public static Document loadXMLFrom(final String xml, final boolean namespaceAware) throws SAXException, IOException {
        // The string is encoded as UTF-8 bytes before parsing, so the parser reads those bytes
        // rather than the Java characters.
        return loadXMLFrom(xml.getBytes("UTF-8"), namespaceAware);
    }

    /**
     * Carrega um XML à partir do <code>byte[]</code> passado como argumento.
     *
     * @param xml Um <code>byte[]</code> de XML
     * @param namespaceAware Indica se o parser deve suporte a namespaces. Normalmente <code>true</code>
     * @return Um documento DOM criado à partir do XML representado pelo <code>byte[]</code>
     * passado como argumento
     * @throws SAXException Problema de sintaxe no XML
     * @throws IOException Erro de I/O
     */
    @SuppressWarnings("PMD.CloseResource")
    public static Document loadXMLFrom(final byte[] xml, final boolean namespaceAware) throws SAXException, IOException {
        return loadXMLFrom(new ByteArrayInputStream(xml), namespaceAware);
    }

    /**
     * Carrega um XML à partir do <code>InputStream</code> passado como argumento.
     *
     * @param input Stream contendo o XML
     * @param namespaceAware Indica se o parser deve suporte a namespaces. Normalmente <code>true</code>
     * @return Um documento DOM criado à partir do XML representado pelo <code>InputStream</code>
     * passado como argumento
     * @throws SAXException Problema de sintaxe no XML
     * @throws IOException Erro de I/O
     */
    public static Document loadXMLFrom(final InputStream input, final boolean namespaceAware) throws SAXException, IOException {
        DocumentBuilder builder = null;
        Document doc = null;

        try {
            if(namespaceAware){
                // The pool key chosen here must match the key used to return the builder in the
                // finally block; both depend only on namespaceAware.
                builder = (DocumentBuilder) XMLParserPool.getPool().borrowObject(
                        XMLParserPool.DOC_BUILDER_NS_PARSER);
            }else{
                builder = (DocumentBuilder) XMLParserPool.getPool().borrowObject(
                        XMLParserPool.DOC_BUILDER_PARSER);
            }

            // A SAXException or IOException reaches the caller. Any other failure, such as the
            // pool failing to lend a builder, reaches it as a SAXException.
            doc = builder.parse(input);
        }
        catch (final SAXException ex) {
            throw ex;
        }
        catch (final IOException ex) {
            throw ex;
        }
        catch (final Exception ex) {
            LOG.debug(ex.getMessage(), ex);
            throw new SAXException(ex);
        }
        finally{
            // The builder goes back to the pool on every path, including parse failures, so pooled
            // parsers are not lost when input is malformed.
            try {
                if(namespaceAware){
                    XMLParserPool.getPool().returnObject(XMLParserPool.DOC_BUILDER_NS_PARSER, builder);
                }else{
                    XMLParserPool.getPool().returnObject(XMLParserPool.DOC_BUILDER_PARSER, builder);
                }
            }catch (Exception e) {
                LOG.debug(e.getMessage(), e);
            }
            // The caller's stream is closed on every path, failures included.
            input.close();
        }

        return doc;
    }

    /**
     * Returns a String from the specified XML Node.
     *
     * @param node - Node
     * @return XML String
     */
    public static String xmlToString(final Node node) {
        final Source source = new DOMSource(node);
        // This keeps the XML declaration. Use the two-argument overload to omit it.
        return sourceToString(source, false);
    }

    /**
     * Returns a String from the specified XML Node.
     *
     * @param node - Node
     * @param omitXmlDeclaration Indica se a declaração de XML deve ser omitida
     * @return XML String
     */
    public static String xmlToString(final Node node, final boolean omitXmlDeclaration) {
        final Source source = new DOMSource(node);
        return sourceToString(source, omitXmlDeclaration);
    }

    /**
     * Returns a String from the specified XML Source.
     *
     * @param source Origem do XML
     * @return XML String
     */
    public static String sourceToString(final Source source) {
        return sourceToString(source, false);
    }

    /**
     * Returns a String from the specified XML Source.
     *
     * @param source Origem do XML
     * @param omitXml Indica se a declaração de XML deve ser omitida
     * @return XML String
     */
    public static String sourceToString(final Source source, final boolean omitXml)
    {
        StringWriter stringWriter = null;

        try
        {
            stringWriter = new StringWriter();
            final Result result = new StreamResult(stringWriter);
            final Transformer transformer;

            // A new Transformer is created on each call, so the omit-declaration property set
            // below applies only to this call and never to the shared factory.
            transformer = TRANSFORMER_FACTORY.newTransformer();
            if(omitXml) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            transformer.transform(source, result);
            // On any transformer failure the method logs at debug level and returns null instead
            // of throwing.
            return stringWriter.getBuffer().toString();
        }
        catch (final TransformerConfigurationException tce) {
            LOG.debug(tce.getMessage(), tce);
        }
        catch (final TransformerException te) {
            LOG.debug(te.getMessage(), te);
        }
        finally
        {
            if (stringWriter != null)
            {
                try {
                    stringWriter.close();
                }
                catch (final IOException e) {
                    LOG.debug(e.getMessage(), e);
                }
            }
        }

        return null;
    }

    /**
     * Returns a byte array from the specified XML Node.
     *
     * @param node - Node
     * @return XML byte[]
     */
    public static byte[] xmlToByteArray(final Node node)
    {
        final Source source = new DOMSource(node);
        return sourceToByteArray(source);
    }

    /**
     * Returns a byte array from the specified XML Node.
     *
     * @param node - Node
     * @param encoding Codepage
     * @return XML byte[]
     */
    public static byte[] xmlToByteArray(final Node node, final String encoding)
    {
        final Source source = new DOMSource(node);
        return sourceToByteArray(source, encoding);
    }

    /**
     * Returns a byte array from the specified XML Source.
     *
     * @param source Origem do XML
     * @return XML byte[]
     */
    public static byte[] sourceToByteArray(final Source source) {
        return sourceToByteArray(source, null);
    }

    /**
     * Returns a byte array from the specified XML Source.
     *
     * @param source Origem do XML
     * @param encoding Codepage
     * @return XML byte[]
     */
    public static byte[] sourceToByteArray(final Source source, final String encoding)
    {
        OutputStreamWriter writer = null;

        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                if (encoding == null) {
                    // With a null encoding, the writer uses the platform default charset.
                    writer = new OutputStreamWriter(out);
                }
                else {
                    writer = new OutputStreamWriter(out, encoding);
                }
                final Result result = new StreamResult(writer);
                final Transformer transformer = TRANSFORMER_FACTORY.newTransformer();
                if (encoding != null) {
                    // The declaration names the charset the writer encodes in.
                    transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
                }

                transformer.transform(source, result);

                // The bytes are copied out before the finally blocks close the streams.
                return out.toByteArray();
            }
            finally {
                out.close();
            }
        }
        catch (final Exception e) {
            LOG.debug(e.getMessage(), e);
        }
        finally
        {
            if (writer != null)
            {
                try {
                    writer.close();
                }
                catch (final IOException e) {
                    LOG.debug(e.getMessage(), e);
                }
            }
        }

        // On failure this returns an empty array rather than null, which differs from
        // sourceToString.
        return new byte[0];
    }

    /**
     * A partir de uma <code>String</code> que contenha expressões XPath embutidas,
     * esse método avalia todas as expressões encontradas e substitui seus valores
     * na <code>String</code>, que então é retornada.<br>
     * <strong>Observação:</strong> este método não suporta XPaths dentro de XPaths, por exemplo:
     * <code>XPath1{XPath2{/node[@attribute=&quote;</code>.
     *
     * @param text          <code>String<</code> contendo expressões XPath embutidas.
     * @param doc           XML <code>Document</code> a ser processado.
     * @see javax.xml.xpath.XPath
     *
     * @return              Retorna uma nova <code>String</code>, com todas as expressões substituídas pelos seus valores.
     * @throws javax.xml.xpath.XPathExpressionException
     */
    public static String parseXPaths(final String text, final Document doc)
        throws XPathExpressionException
    {
        // index marks the start of the literal text not yet copied; nextDelIx is the next '{' at
        // or after index.
        int index = 0;
        final StringBuilder buffer = new StringBuilder(text.length());
        int nextDelIx = text.indexOf('{');

        while (nextDelIx != -1)
        {
            // The first '}' after the '{' closes the expression, so an expression cannot itself
            // contain '}'. A '}' outside any braces is copied unchanged as literal text.
            final int closeIndex = text.indexOf('}', nextDelIx);

            if (closeIndex == -1)
            {
                // The message gives the position of the unmatched '{' in text.
                throw new IllegalArgumentException(
                    "Syntax error: missing closing delimiter"
                    + " at " + nextDelIx + ".");
            }

            // Example: for "Total: {/order/total} BRL", with the total node's text being "12", the
            // expression is "/order/total" and the result is "Total: 12 BRL".
            final String substring = text.substring(nextDelIx+1,closeIndex);

            /*
             * Coloca na string o pedaço de XPath que está ANTES do início da expressão,
             * ou seja, para texto = "Isto é a {/expressão/xpath}com um pedaço de texto
             * sobrando.", pega e coloca em buffer primeiro o trecho "Isto é a ", e
             * os outros trechos virão em outras iterações.
             */
            buffer.append(text.substring(index,nextDelIx));

            // Avalia o XPath, então troca seu valor na String e atualiza o índice.
            final Node node = ((Node) evalXPathAs(substring, doc, XPathConstants.NODE));

            // Only the first matching node is used, because of XPathConstants.NODE. An empty text
            // content becomes "" and never "null".
            if (node != null)
            {
                String txt = node.getTextContent();

                if (txt == null)
                {
                    txt = "";
                }

                buffer.append(txt);
            }
            else
            {
                // An expression that matches nothing is an error, not an empty substitution.
                throw new IllegalArgumentException("Failed parsing XPath expression " + substring
                        + ": the expression returned no results.");
            }

            //posso ter trechos do XPath no fim da string, neste caso
            //nenhum trecho do XPath é encontrado, o indexOf pode retornar -1 e nem entro no while
            //se encontrar o índice a trabalhar, posso continuar o loop

            //Reanalisa o novo texto, começando na posição do primeiro '{'.
            index = closeIndex+1;
            // The search resumes after the '}', so a "{" inside text that was already substituted
            // is never evaluated again.
            nextDelIx = text.indexOf('{', index);
        }

        // When no '{' was found at all, this copies the whole input unchanged.
        buffer.append(text.substring(index)); //Coloca o trecho depois da última expressão

        return buffer.toString();
    }

    /**
     * Avalia uma expressão XPath no formato <code>String</code> no documento
     * XML passado por parâmetro, e retorna o resultado da expressão como uma
     * <code>String</code>.
     *
     * @param xpathExpr     <code>String</code> contendo a expressão XPath a ser avaliada
     * @param doc           XML <code>Document</code> a ser processado.
     * @return O resultado da expressão XPath avaliada nos dados do Documento XML
     * @throws javax.xml.xpath.XPathExpressionException
     */
    public static String evalXPath(final String xpathExpr, final Document doc)
        throws XPathExpressionException {

        final XPath xpath = XPATH_FACTORY.newXPath();

        final XPathExpression expr = xpath.compile(xpathExpr);

        // The result is the XPath string value. For a node set this is the text of its first node,
        // and an empty node set gives "".
        return expr.evaluate(doc);
    }

    /**
     * Avalia uma expressão XPath no formato <code>String</code> no documento
     * XML passado por parâmetro, e retorna o resultado da expressão como um
     * objeto definido pelo parâmetro <code>returnType</code>:
     * <code>javax.xml.xpath.XPathConstants.*</code>:<br>
     * <ul>
     * <li><code>BOOLEAN</code>: retorna um <code>Boolean</code></li>
     * <li><code>NODE</code>: retorna um <code>Node</code></li>
     * <li><code>NODESET</code>: retorna um <code>NodeList</code></li>
     * <li><code>NUMBER</code>: retorna um <code>Number</code></li>
     * <li><code>STRING</code>: retorna uma <code>String</code></li>
     * </ul>
     *
     * Observação: forma mais simples de uso, quando a expressão não precisa
     * de um contexto de namespace.
     *
     * @param xpathExpr     <code>String</code> contendo a expressão XPath a ser avaliada
     * @param doc           XML <code>Document</code> a ser processado.
     * @param returnType    O tipo de retorno, ver descrição acima.
     * @see                 javax.xml.xpath
     *
     * @return              O resultado da expressão XPath avaliada nos dados do Documento XML,
     *                      retornado no tipo <code>returnType</code>.
     * @throws javax.xml.xpath.XPathExpressionException
     */
    public static Object evalXPathAs(final String xpathExpr, final Document doc,
        final javax.xml.namespace.QName returnType) throws XPathExpressionException {

        // Passing an empty map means no namespace context is installed, so an expression that uses
        // a prefix cannot be resolved.
        return evalXPathAs(xpathExpr, doc, returnType, new HashMap<String, String>());
    }

    /**
     * Avalia uma expressão XPath no formato <code>String</code> no documento
     * XML passado por parâmetro, e retorna o resultado da expressão como um
     * objeto definido pelo parâmetro <code>returnType</code>:
     * <code>javax.xml.xpath.XPathConstants.*</code>:<br>
     * <ul>
     * <li><code>BOOLEAN</code>: retorna um <code>Boolean</code></li>
     * <li><code>NODE</code>: retorna um <code>Node</code></li>
     * <li><code>NODESET</code>: retorna um <code>NodeList</code></li>
     * <li><code>NUMBER</code>: retorna um <code>Number</code></li>
     * <li><code>STRING</code>: retorna uma <code>String</code></li>
     * </ul>
     *
     * Observação: forma mais complicada de uso. Use quando a expressão
     * precisar de um contexto de namespace. Pode alterar um contexto de namespace
     * existente, ou simplesmente adicionar uma configuração para uso em
     * apenas uma chamada.
     *
     * @param xpathExpr     <code>String</code> contendo a expressão XPath a ser avaliada
     * @param doc           XML <code>Document</code> a ser processado.
     * @param returnType    O tipo de retorno, ver descrição acima.
     * @param layoutCodeNs  Alterações ao contexto já existente. Mapeia namespace do XML
     * a um namespace utilizado na expressão.
     * @see                 javax.xml.xpath
     *
     * @return              O resultado da expressão XPath avaliada nos dados do Documento XML,
     *                      retornado no tipo <code>returnType</code>.
     * @throws javax.xml.xpath.XPathExpressionException
     */
    public static Object evalXPathAs(final String xpathExpr, final Document doc,
        final javax.xml.namespace.QName returnType, final Map<String,String> layoutCodeNs)
        throws XPathExpressionException
    {
        // A fresh XPath per call keeps the namespace context set below confined to this single
        // evaluation.
        final XPath xpath = XPATH_FACTORY.newXPath();

        // A null or empty map leaves the XPath without a custom namespace context.
        if (layoutCodeNs != null && !layoutCodeNs.isEmpty()) {

            final NamespaceContext nsContext = new NamespaceContext() {
                @Override
                public String getNamespaceURI(final String prefix) {
                    // A prefix that is absent from the map resolves to "", which means no
                    // namespace. It never resolves to null.
                    String result = "";
                    // The map is read on each lookup during compile and evaluate, not copied, so
                    // it must not change while this call runs.
                    if(layoutCodeNs.containsKey(prefix)){
                        result = layoutCodeNs.get(prefix);
                    }

                    return result;
                }

                @Override
                public String getPrefix(final String uri) {
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(final String val) {
                    return null;
                }
            };
            xpath.setNamespaceContext(nsContext);
        }
        // Prefixes are resolved when the expression is compiled, so the context must be set before
        // this line.
        final XPathExpression expr = xpath.compile(xpathExpr);

        return expr.evaluate(doc, returnType);
    }

    /**
     * Avalia uma expressão XPath no formato <code>String</code> no documento
     * XML passado por parâmetro, e retorna o resultado da expressão como um
     * objeto definido pelo parâmetro <code>returnType</code>:
     * <code>javax.xml.xpath.XPathConstants.*</code>:<br>
     * <ul>
     * <li><code>BOOLEAN</code>: retorna um <code>Boolean</code></li>
     * <li><code>NODE</code>: retorna um <code>Node</code></li>
     * <li><code>NODESET</code>: retorna um <code>NodeList</code></li>
     * <li><code>NUMBER</code>: retorna um <code>Number</code></li>
     * <li><code>STRING</code>: retorna uma <code>String</code></li>
     * </ul>
     *
     * Esse método deve ser usado quando houver a necessidade de usar um contexto de namespace
     * conhecido. Para contextos permutáveis em tempo de execução, utilize o
     * {@link com.telnolia.commons.xml.dom.DOMUtils#evalXPathAs(String, Document, QName, Map)
     * evalXPathAs(String, Document, QName, Map)}.
     *
     * @param xpathExpr     <code>String</code> contendo a expressão XPath a ser avaliada
     * @param doc           XML <code>Document</code> a ser processado.
     * @param returnType    O tipo de retorno, ver descrição acima.
     * @param ctx          Objeto que faz o mapeamento de namespaces, ver descr. do método
     * {@link javax.xml.xpath.XPath#setNamespaceContext(javax.xml.namespace.NamespaceContext)
     * setNamespaceContext()}
     * @see                 javax.xml.xpath
     *
     * @return              O resultado da expressão XPath avaliada nos dados do Documento XML,
     *                      retornado no tipo <code>returnType</code>.
     * @throws javax.xml.xpath.XPathExpressionException
     */
    public static Object evalXPathAs(final String xpathExpr, final Document doc,
        final javax.xml.namespace.QName returnType, final NamespaceContext ctx)
        throws XPathExpressionException
    {
        final XPath xpath = XPATH_FACTORY.newXPath();

        // Here the caller's context replaces any default. Its getPrefix and getPrefixes are left
        // to the caller.
        xpath.setNamespaceContext(ctx);
        final XPathExpression expr = xpath.compile(xpathExpr);

        return expr.evaluate(doc, returnType);
    }

    /**
     * Serializa um elemento usando o DOM Load and Save (LS).
     *
     * @param elm elm
     * @return string
     */
    public static String toString(final Element elm){
    	String result = null;
    	
    	try {
    		// The implementation is found through the DOM bootstrap registry by the "LS" feature
    		// each time the method is called.
    		final DOMImplementationRegistry registry = 
    				DOMImplementationRegistry.newInstance();

    		final DOMImplementationLS impl = (DOMImplementationLS) registry
    				.getDOMImplementation("LS");

    		final LSSerializer writer = impl.createLSSerializer();

    		// writeToString uses the LS serializer's defaults, which can differ from the
    		// Transformer-based xmlToString output.
    		result = writer.writeToString(elm);
    	} catch (Exception e){
    		// Unlike the other helpers, this logs at error level. It still returns null on any
    		// failure.
    		LOG.error(e.getMessage(), e);
    	}
    	return result;
    }

    /**
     * Este método remove o marcador de XML(&lt;xml?&gt;) e retorna um novo byte array
     * contendo o XML sem esse marcador.
     *
     * @param xml Array contendo o XML completo, ex.: <?xml version="1.0" encoding="ISO-8859-1"?><msg>Hello world!
     * @return Array contendo o XML menos o marcador, ex.: <msg>Hello world</msg>
     */
    public static byte[] removeXmlDeclaration(final byte[] xml, final String encoding) {
        // An unknown charset name throws from Charset.forName, and a null name throws
        // IllegalArgumentException. These exceptions reach the caller.
        final Charset charset = Charset.forName(encoding);

        // Decoding and re-encoding with the same charset keeps the output in the encoding the
        // input declared.
        String xmlStr = new String(xml, charset);

        //Remove marcador de XML do XML e gera um XML sem o marcador
        final int startIndex = xmlStr.indexOf(BEGIN_XML_DECLARATION);
        // Everything before the declaration is dropped too, because the substring starts after
        // "?>". Example: "<?xml version=\"1.0\"?><msg/>" becomes "<msg/>".
        if(startIndex >= 0) {
            // This searches for "?>" only from the start of "<?xml", so an earlier "?>" is
            // ignored.
            final int endIndex = xmlStr.indexOf(END_XML_DECLARATION, startIndex);

            xmlStr = xmlStr.substring(endIndex + END_XML_DECLARATION.length());
        }

        // With no declaration found, the content is re-encoded unchanged.
        return xmlStr.getBytes(charset);
    }

    /**
     * Cria um <code>XMLEventReader</code> à partir de um array de byte contendo XML.
     *
     * @param xml Array de byte contendo XML
     * @param encoding Codificação do XML
     * @return Objeto para leitura do XML em modo <i>stream</i>
     * @throws org.xml.sax.SAXException
     * @throws java.io.IOException
     */
    @SuppressWarnings("PMD.CloseResource")
    public static XMLEventReader createStAXReader(final byte[] xml, final String encoding)
        throws SAXException, IOException
    {
        XMLEventReader reader = null;
        XMLInputFactory factory = null;

        try {
            // The factory is borrowed only while the reader is created. The caller keeps the
            // reader, not the factory.
            factory = (XMLInputFactory) XMLParserPool.getPool().borrowObject(
                    XMLParserPool.STAX_INPUT_NS_FACTORY);

            // The encoding argument is passed to the factory when the reader is created, and the
            // byte array is wrapped without a copy being made here.
            reader = factory.createXMLEventReader(new ByteArrayInputStream(xml), encoding);
        }
        catch (final SAXException ex) {
            throw ex;
        }
        catch (final IOException ex) {
            throw ex;
        }
        catch (final Exception ex) {
            // Any failure other than SAXException or IOException is logged at debug level, and
            // null is returned.
            LOG.debug(ex.getMessage(), ex);
        }
        finally{
            try {
                // The factory is returned to the pool on every path, even when reader creation
                // failed.
                XMLParserPool.getPool().returnObject(XMLParserPool.STAX_INPUT_NS_FACTORY, factory);
            }catch (Exception e) {
                LOG.debug(e.getMessage(), e);
            }
        }

        return reader;
    }
}
