/*
 * Turns XML files, open random-access files and streams into DomDataHandler trees and writes them
 * back. Every read goes through parse, which builds a namespace-aware DOM, checks the root's local
 * name, strips whitespace-only text between elements and wraps the root. Every write goes through
 * toBytes, which serializes the handler's element with two-space indentation. One shared instance
 * is offered, and it keeps no state between calls.
 */
package com.oracle.cie.common.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Reads and writes DOM-backed data handlers as XML files. */
public class DataHandlerProvider
{
    private static final DataHandlerProvider INSTANCE = new DataHandlerProvider();

    public static DataHandlerProvider getInstance()
    {
        return INSTANCE;
    }

    /** @return an empty root element of that name in that namespace */
    public IDataHandler create(final String namespace, final String rootName, final ClassLoader loader)
      throws DataHandlerException
    {
        // Each call builds a fresh document, so handlers from separate create calls belong to
        // different documents; DomDataHandler adopts or imports a node when one is added to the
        // other.
        final Document document = newBuilder().newDocument();
        final Element root = document.createElementNS(namespace, rootName);
        document.appendChild(root);
        return new DomDataHandler(root, loader);
    }

    /** Parses a file; its root element must have the local name given. */
    public IDataHandler create(final String namespace, final String rootName, final File file, final ClassLoader loader)
      throws DataHandlerException
    {
        try
        {
            // parse closes the stream opened here, also when parsing fails, and the file name
            // serves as the source in error messages.
            return parse(rootName, Files.newInputStream(file.toPath()), file.toString(), loader);
        }
        catch(IOException e)
        {
            throw new DataHandlerException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /** Parses the whole content of an open file; its root element must have the local name given. */
    public IDataHandler read(final String namespace, final String rootName, final RandomAccessFile file, final ClassLoader loader)
      throws DataHandlerException
    {
        try
        {
            // The whole file is read from offset 0 whatever the current position; its length is
            // cast to int, so the content must fit in one array.
            final byte[] content = new byte[(int)file.length()];
            file.seek(0);
            file.readFully(content);
            // The root name is used as the source in error messages, since a RandomAccessFile
            // carries no name.
            return parse(rootName, new ByteArrayInputStream(content), rootName, loader);
        }
        catch(IOException e)
        {
            throw new DataHandlerException("Cannot read " + rootName + ": " + e.getMessage(), e);
        }
    }

    public void save(final IDataHandler handler, final File file) throws DataHandlerException
    {
        try
        {
            final File parent = file.getAbsoluteFile().getParentFile();
            if(parent != null)
            {
                parent.mkdirs();
            }
            Files.write(file.toPath(), toBytes(handler));
        }
        catch(IOException e)
        {
            throw new DataHandlerException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /** Replaces the whole content of an open file. */
    public void save(final IDataHandler handler, final RandomAccessFile file) throws DataHandlerException
    {
        try
        {
            // Serializing before truncating means a serialization failure leaves the file's old
            // content in place.
            final byte[] content = toBytes(handler);
            // Truncating drops any tail left by longer old content, and seek(0) writes from the
            // start; the file stays open, as it belongs to the caller.
            file.setLength(0);
            file.seek(0);
            file.write(content);
        }
        catch(IOException e)
        {
            throw new DataHandlerException("Cannot write " + handler.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Parses a stream, which it closes; its root element must have the local name given. */
    public IDataHandler create(final String namespace, final String rootName, final InputStream in, final String source,
                               final ClassLoader loader)
      throws DataHandlerException
    {
        return parse(rootName, in, source, loader);
    }

    private IDataHandler parse(final String rootName, final InputStream in, final String source, final ClassLoader loader)
      throws DataHandlerException
    {
        try(InputStream stream = in)
        {
            final Element root = newBuilder().parse(stream).getDocumentElement();
            final String name = DomDataHandler.localName(root);
            // Only the local name is compared; the namespace argument of the public methods takes
            // no part, so a root of that name in any namespace is accepted.
            if(!name.equals(rootName))
            {
                throw new DataHandlerException(source + " holds a " + name + " element, not a " + rootName);
            }
            // Indentation text between elements is dropped, so the tree holds only elements and
            // real text, and save adds fresh indentation on output.
            stripWhitespace(root);
            return new DomDataHandler(root, loader);
        }
        catch(SAXException | IOException e)
        {
            throw new DataHandlerException("Cannot parse " + source + ": " + e.getMessage(), e);
        }
    }

    private static void stripWhitespace(final Node parent)
    {
        Node node = parent.getFirstChild();
        while(node != null)
        {
            final Node next = node.getNextSibling();
            // A whitespace-only text node is removed only when it has a sibling; as an element's
            // sole child it is kept as that element's text. For example, <a>\n  <b> </b>\n</a>
            // loses both newline nodes but keeps the space inside b.
            if(node.getNodeType() == Node.TEXT_NODE && node.getTextContent().trim().isEmpty()
               && (node.getPreviousSibling() != null || next != null))
            {
                parent.removeChild(node);
            }
            else if(node.getNodeType() == Node.ELEMENT_NODE)
            {
                stripWhitespace(node);
            }
            node = next;
        }
    }

    private byte[] toBytes(final IDataHandler handler) throws DataHandlerException
    {
        try
        {
            // Only DomDataHandler is supported; any other IDataHandler implementation fails this
            // cast with ClassCastException.
            Node node = ((DomDataHandler)handler).getElement();
            // A nested element is serialized from a parentless deep copy, leaving the live tree as
            // it is; a document's root is written as it stands.
            if(node.getParentNode() != null && node.getParentNode().getNodeType() != Node.DOCUMENT_NODE)
            {
                node = node.cloneNode(true);
            }
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toByteArray();
        }
        catch(TransformerException e)
        {
            throw new DataHandlerException("Cannot write " + handler.getName() + ": " + e.getMessage(), e);
        }
    }

    private static DocumentBuilder newBuilder() throws DataHandlerException
    {
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return the name without its prefix, which
            // localName and the root-name check rely on.
            factory.setNamespaceAware(true);
            factory.setIgnoringElementContentWhitespace(true);
            return factory.newDocumentBuilder();
        }
        catch(ParserConfigurationException e)
        {
            throw new DataHandlerException(e.getMessage(), e);
        }
    }
}
