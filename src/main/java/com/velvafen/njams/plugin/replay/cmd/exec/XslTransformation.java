package com.velvafen.njams.plugin.replay.cmd.exec;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an XSL transformer with the provided file.
 *
 */
public class XslTransformation {
    /**
     * Holds one Transformer built once from the stylesheet. A JAXP Transformer is not safe for
     * concurrent use, so calls must not overlap.
     */
    private static final Logger LOG = LoggerFactory.getLogger(XslTransformation.class);

    private final Transformer transformer;


    /**
     * Create new instance.
     *
     * @param xslt The XSLT file.
     * @throws TransformerConfigurationException if failed to create transformation.
     */
    public XslTransformation(File xslt) throws TransformerConfigurationException {
        LOG.debug("Initializing XSLT from {}", xslt.getAbsolutePath());
        final TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Factories that do not know this attribute throw IllegalArgumentException. Setup then
        // continues without the restriction.
        try {
            // do not resolve external DTDs or entities from the transformed input
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            LOG.debug("Transformer factory does not support restricting external DTD access.");
        }
        // The stylesheet is compiled here, so a missing or invalid file fails at construction, not
        // on the first transform.
        transformer = transformerFactory.newTransformer(new StreamSource(xslt));
    }


    /**
     * Transforms the given XML input using the XSLT file.
     *
     * @param inputXml The XML to transform.
     * @return The transformed XML
     * @throws TransformerException if transformation failed.
     */
    public String transform(String inputXml) throws TransformerException {
        final Writer writer = new StringWriter();
        // Each call parses the input string anew. Malformed input surfaces as
        // TransformerException.
        transformer.transform(new StreamSource(new StringReader(inputXml)), new StreamResult(writer));
        final String result = writer.toString();
        // Logs the full input and output, so enable trace only for small payloads.
        LOG.trace("Apply XSLT to\n{}\n>>>>> result:\n{}", inputXml, result);
        return result;
    }
}
