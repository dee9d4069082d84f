/*
 * Decodes a Base64 protection-header blob, cuts it to the length its own 10-byte prefix declares,
 * and reads the key and licensing fields out of the XML that follows. The constructor does all the
 * work in one pass. It trims the bytes, keeps a Base64 copy without line breaks, and then calls
 * readProtectionHeader. That method adds a UTF-16 XML declaration, parses the result with a DOM
 * parser that refuses DOCTYPE, checks that the root is WRMHEADER, and walks the tree to fill the
 * fields. isRead reports whether that whole pass succeeded; fields stay at their null or -1
 * defaults when nothing sets them.
 */
package com.telvinex.AmazonPlayReady;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class AmznPlayReadyProtectionHeader {
    private final static String TAG = "@@@AmznPRProtectionHeader";

    private byte[] mProtectionHeader = null;
    private byte[] mBase64Header = null;
    private boolean mIsRead = false;
    /**
     * -1 means no valid KEYLEN element has been parsed; readProtectionHeader logs the value only
     * when it differs from -1.
     */
    private int  mKEYLEN = -1;
    private String mALGID = null;
    private String mKID = null;
    private String mCHECKSUM = null;
    private String mLA_URL = null;
    private String mLUI_URL = null;
    private String mDS_ID = null;

    /**
     * Creates new AmznPlayReadyProtectionHeader
     *
     * @param header - The PlayReady ProtectionHeader Object generated from the File(Array of Bytes)
     */
    public AmznPlayReadyProtectionHeader (String header) {
        // The String is the Base64 text, so decoding turns it back into the raw header, prefix
        // included.
        byte[] data = Base64.decode(header.getBytes(), Base64.DEFAULT);
        int headerSize = data.length;
        if (data.length >= 10) {
            // Bytes 8 and 9 hold a little-endian 16-bit length for the XML part that follows the
            // 10-byte prefix. For example, 0x34 and 0x02 give 0x0234 = 564, so declaredSize is
            // 574.
            int declaredSize = 10 + ((data[8] & 0xFF) | ((data[9] & 0xFF) << 8));
            // Taking the minimum means a declared size larger than the decoded data never reads
            // past its end. Input shorter than 10 bytes is kept whole.
            headerSize = Math.min(declaredSize, data.length);
        }
        mProtectionHeader = new byte[headerSize];
        for (int i = 0; i < headerSize; i++) {
            mProtectionHeader[i] = data[i];
        }
        // Re-encoding the trimmed bytes makes the Base64 form match mProtectionHeader exactly,
        // with no trailing data the length prefix excludes.
        mBase64Header = Base64.encode(mProtectionHeader, Base64.NO_WRAP);
        // read PlayReady Header
        readProtectionHeader(mProtectionHeader);
    }


    public String getProtectionHeader() {
        // Builds text from the raw bytes with the default charset; the player compares these
        // strings to detect a header it has already seen.
        return new String(mProtectionHeader);
    }
    public byte[] getBase64ByteHeader () {
        return mBase64Header;
    }

    public byte[] getByteHeader () {
        return mProtectionHeader;
    }

    public boolean isRead () {
        return mIsRead;
    }

    public int getKEYLEN() {
        return mKEYLEN;
    }

    public String getALGID() {
        return mALGID;
    }

    public String getKID() {
        return mKID;
    }

    public String getCHECKSUM() {
        return mCHECKSUM;
    }

    public String getLA_URL() {
        return mLA_URL;
    }

    public String getLUI_URL() {
        return mLUI_URL;
    }

    public String getDS_ID() {
        return mDS_ID;
    }

    /**
     * This is private method, read the protection header
     */
    private void readProtectionHeader(byte[] protectionHeader) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so external entities are never resolved
        try {
            // Some parsers reject this feature name; parsing then goes on with the factory
            // defaults.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }

        try {
            // Returns null when the prefixed copy cannot be built; that is logged and mIsRead
            // stays false.
            byte[] xmlBytes = buildValidXML(protectionHeader);
            if (xmlBytes == null) {
                Log.v(TAG, "Invalid PlayReady header");
                return;
            }

            InputStream xmlStream = new ByteArrayInputStream(xmlBytes);

            InputSource is = new InputSource(xmlStream);

            DocumentBuilder builder = factory.newDocumentBuilder();

            Document doc = builder.parse(is);

            String rootNodeName = doc.getDocumentElement().getNodeName();

            // Only a WRMHEADER document element is accepted; anything else leaves mIsRead false.
            if (!rootNodeName.equals("WRMHEADER")) {
                Log.v(TAG, "WRMHEADER not found");
                return;
            }

            if (doc.hasChildNodes()) {
                // Starts from the document's children, so the WRMHEADER element itself is visited
                // and searched recursively.
                boolean bFound = extractHeaderElement(doc.getChildNodes());
                if (!bFound) {
                    return;
                }
            }

            if (mKEYLEN != -1) {
                Log.v(TAG, "KEYLEN     : " + mKEYLEN);
            }
            if (mALGID != null) {
                Log.v(TAG, "ALGID      : " + mALGID);
            }
            if (mKID != null) {
                Log.v(TAG, "KID        : " + mKID);
            }
            if (mCHECKSUM != null) {
                Log.v(TAG, "CHECKSUM   : " + mCHECKSUM);
            }
            if (mLA_URL != null) {
                Log.v(TAG, "LA_URL     : " + mLA_URL);
            }
            if (mLUI_URL != null) {
                Log.v(TAG, "LUI_URL    : " + mLUI_URL);
            }
            if (mDS_ID != null) {
                Log.v(TAG, "DS_ID      : " + mDS_ID);
            }

        } catch (Exception e) {
            Log.v(TAG, "Failed to process PlayReady ProtectionHeader");
            Log.v(TAG, e.getMessage());
            return;
        }

        // Reached only when the XML parsed, the root matched and extraction did not fail.
        mIsRead = true;
    }

    private byte[] buildValidXML (byte[] protectionHeader) {
        byte[] validXml = null;
        try {
            byte[] xmlVersion =
                    "<?xml version=\"1.0\" encoding=\"utf-16\"?>".getBytes("UTF-16LE");

            // The 10-byte prefix is dropped and the declaration is prepended. The declaration has
            // 39 characters, which is 78 bytes in UTF-16LE with no byte-order mark. A 574-byte
            // header therefore gives 78 + 564 = 642 bytes.
            int xmlSize = xmlVersion.length + protectionHeader.length - 10;
            validXml = new byte[xmlSize];
            int index = 0;
            for (int i = 0; i < xmlVersion.length; i++) {
                validXml[index++] = xmlVersion[i];
            }

            // A header under 10 bytes makes the buffer smaller than the declaration; the copy then
            // throws, the catch swallows it, and null is returned.
            for (int i = 10; i < protectionHeader.length; i++) {
                validXml[index++] = protectionHeader[i];
            }
        } catch (Exception e) {
        }

        return validXml;
    }

    /**
     * Depth-first walk that keeps only element nodes. A known tag name stores that element's text;
     * any other element with children is searched recursively. A repeated tag overwrites the
     * earlier value.
     */
    private boolean extractHeaderElement(NodeList nodeList) {
        boolean bRet = false;

        for (int i = 0 ; i < nodeList.getLength() ; i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String nodeName = node.getNodeName();
            if (nodeName.equals("KEYLEN")) {
                try {
                    // A non-numeric KEYLEN aborts the whole walk. The false result propagates up
                    // through every recursive level.
                    mKEYLEN = Integer.parseInt(node.getTextContent());
                } catch (Exception e) {
                    Log.v(TAG, "Invalid KEYLEN "+nodeName);
                    return bRet;
                }
            }
            else if (nodeName.equals("ALGID")) {
                mALGID = node.getTextContent();
            }
            else if (nodeName.equals("KID")) {
                mKID = node.getTextContent();
            }
            else if (nodeName.equals("CHECKSUM")) {
                mCHECKSUM = node.getTextContent();
            }
            else if (nodeName.equals("LA_URL")) {
                mLA_URL = node.getTextContent();
            }
            else if (nodeName.equals("LUI_URL")) {
                mLUI_URL = node.getTextContent();
            }
            else if (nodeName.equals("DS_ID")) {
                mDS_ID = node.getTextContent();
            }
            else if (node.hasChildNodes()) {
                if (!extractHeaderElement(node.getChildNodes())) {
                    return bRet;
                }
            }
        }

        // True even when no known element was found; only a bad KEYLEN yields false.
        return true;
    }
}
