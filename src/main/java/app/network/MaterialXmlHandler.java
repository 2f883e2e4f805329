package app.network;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the GETEVENTDOWNLOAD answer (parsed without namespaces): one mgns1:eventDownload holding
 * materialID, fileName and content, the file's bytes in Base64. The content is written to the file
 * given, its folders made as needed. An answer without content (a status text, or the session
 * timeout page) is refused with a SAXException.
 */
public class MaterialXmlHandler extends DefaultHandler {
    private final File file;
    private StringBuilder content = null;
    private boolean written = false;

    public MaterialXmlHandler(File file) {
        this.file = file;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equals("mgns1:content")) {
            content = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (content != null) {
            content.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("mgns1:content") && content != null) {
            byte[] data = Base64.decode(content.toString(), Base64.DEFAULT);
            content = null;
            File folder = file.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new SAXException("Unable to create folder " + folder);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                throw new SAXException(e);
            }
            written = true;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (!written) {
            throw new SAXException("The answer carries no mgns1:content.");
        }
    }
}
