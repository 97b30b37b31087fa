/*
 * Saves an ETPage to an XML file and loads it back, mapping each group, device and key to nested
 * ETGroup, ETDevice and ETKey elements whose attributes hold their fields as text. save and load
 * each set the shared m_xml_file first. write then streams the whole tree through an
 * XmlSerializer, and read runs a SAX parse whose ETHandler rebuilds the page in place. The handler
 * empties the page's group list before parsing and builds each object when its start tag arrives.
 * It adds the object to its parent only when the end tag closes, so reading depends on the nesting
 * that write produces.
 */
package com.eltezo.ir.bean;

import android.util.Xml;

import com.eltezo.ir.etclass.AIR;
import com.eltezo.ir.util.Tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class ETXML {
    private static final String TAG = ETXML.class.getSimpleName();

    /**
     * Target file shared by load, save, write and read. It stays null until load or save sets it,
     * so read, though public, needs one of them to have run first.
     */
    private File m_xml_file = null;

    /**
     * When the file does not exist this returns without touching the page, so its current groups
     * stay as they were; otherwise read replaces them.
     */
    public void load(String file, ETPage page) throws Exception {
        m_xml_file = new File(file);
        if (m_xml_file.exists()) {
            read(page);
        }
    }

    /**
     * The file is created if absent, then write overwrites it from the start, because a
     * FileOutputStream opened without append truncates existing content.
     */
    public void save(String file, ETPage page) throws Exception {
        m_xml_file = new File(file);
        if (!m_xml_file.exists()) {
            m_xml_file.createNewFile();
        }

        write(page);
    }

    /**
     * Every attribute is formatted by the standard toString of its type, e.g. an int 3 as "3", a
     * float 12.0f as "12.0" and a boolean as "true" or "false". The parse calls in ETHandler read
     * exactly these forms back.
     */
    private void write(ETPage page) throws Exception {
        FileOutputStream out = new FileOutputStream(m_xml_file);
        try {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument(null, Boolean.valueOf(true));
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag(null, "ETPage");
        List<ETGroup> groups = page.GetGroupList();
        for (ETGroup group : groups) {
            serializer.startTag(null, "ETGroup");
            serializer.attribute(null, "name", group.GetGroupName());
            serializer.attribute(null, "type", Integer.valueOf(group.GetGroupType()).toString());
            serializer.attribute(null, "res", Integer.toString(group.GetGroupRes()));
            serializer.attribute(null, "uid", Integer.toString(group.GetUid()));
            serializer.attribute(null, "locationId", Integer.toString(group.GetLocationId()));

            //dev list
            List<ETDevice> devices = group.GetDeviceList();
            for (ETDevice device : devices) {
                serializer.startTag(null, "ETDevice");
                serializer.attribute(null, "name", device.GetDeviceName());
                serializer.attribute(null, "type", Integer.valueOf(device.GetDeviceType()).toString());
                serializer.attribute(null, "state", Integer.valueOf(device.GetDeviceState()).toString());
                serializer.attribute(null, "res", Integer.valueOf(device.GetDeviceRes()).toString());
                serializer.attribute(null, "brandindex", Integer.valueOf(device.GetBrandIndex()).toString());
                serializer.attribute(null, "brandpos", Integer.valueOf(device.GetBrandPos()).toString());
                serializer.attribute(null, "codeindex", Integer.valueOf(device.GetCodeGroupIndex()).toString());
                // A null command data is stored as the fixed text "0a", so after a load such a
                // device holds that text rather than null.
                if (device.GetCmdData() == null) {
                    serializer.attribute(null, "cmddata", "0a");
                } else {
                    serializer.attribute(null, "cmddata", device.GetCmdData());
                }

                //key list
                List<ETKey> keys = device.getKeyList();
                for (ETKey key : keys) {
                    serializer.startTag(null, "ETKey");
                    serializer.attribute(null, "id", Long.valueOf(key.GetKeyId()).toString());
                    String keyname = key.GetKeyName();
                    // Image keys store only res and text keys only name. The reader checks isimage
                    // to pick which one to parse, so both sides must keep this split. A null name
                    // is written as the text "null" and is read back as that string.
                    if (key.isImage()) {
                        serializer.attribute(null, "res", Integer.valueOf(key.GetKeyRes()).toString());
                    } else {
                        if (keyname == null) {
                            keyname = "null";
                        }
                        serializer.attribute(null, "name", keyname);
                    }
                    serializer.attribute(null, "x", Float.valueOf(key.GetX()).toString());
                    serializer.attribute(null, "y", Float.valueOf(key.GetY()).toString());

                    byte[] keyvalue = key.GetKeyValue();
                    // A null key value is replaced by the one-byte array {0x30} before hex
                    // encoding, so every key carries a value attribute.
                    if (keyvalue == null) {
                        keyvalue = new byte[]{0x30};
                    }
                    serializer.attribute(null, "value", Tool.BytesToHexString(keyvalue));
                    serializer.attribute(null, "key", Integer.valueOf(key.GetKey()).toString());
                    serializer.attribute(null, "row", Integer.valueOf(key.GetRow()).toString());
                    serializer.attribute(null, "col", Integer.valueOf(key.GetCol()).toString());
                    serializer.attribute(null, "width", Integer.valueOf(key.GetWidth()).toString());
                    serializer.attribute(null, "height", Integer.valueOf(key.GetHeight()).toString());
                    serializer.attribute(null, "isimage", Boolean.toString(key.isImage()));
                    serializer.attribute(null, "isused", Boolean.toString(key.isUsed()));
                    serializer.endTag(null, "ETKey");
                }
                serializer.endTag(null, "ETDevice");
            }
            serializer.endTag(null, "ETGroup");
        }
        serializer.endTag(null, "ETPage");
        serializer.endDocument();
        // Flushes the serializer and then the stream, so all buffered text reaches the file before
        // the finally block closes it.
        serializer.flush();
        out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * The stream is closed in the finally block whether parsing completes or throws. Any parse or
     * number-format error propagates to the caller.
     */
    public void read(ETPage page) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handler matches on localName, which only a namespace-aware parser fills in.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        // Creating the handler clears the page's groups, so if parsing fails midway the page holds
        // only the groups whose end tags were reached.
        ETHandler handler = new ETHandler(page);

        FileInputStream in = new FileInputStream(m_xml_file);

        try {
            parser.parse(in, handler);
        } finally {
            in.close();
        }
    }

    /**
     * mGroup, mDevice and mKey always point to the latest object started at each level, so a key
     * attaches to whichever device began most recently.
     */
    private class ETHandler extends DefaultHandler {
        private ETPage mPage;
        private ETGroup mGroup;
        private ETDevice mDevice;
        private ETKey mKey;
        private StringBuilder builder;

        public ETHandler(ETPage page) {
            mPage = page;
            page.GetGroupList().clear();
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            builder = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);

            if (localName.equals("ETPage")) {
                // root element carries no attributes
            } else if (localName.equals("ETGroup")) {
                mGroup = new ETGroup();
                String name = attributes.getValue("name");
                // getValue returns null for a missing attribute and Integer.parseInt then throws
                // NumberFormatException, so every numeric group attribute written by write is
                // required on load.
                int type = Integer.parseInt(attributes.getValue("type"));
                int res = Integer.parseInt(attributes.getValue("res"));
                int uid = Integer.parseInt(attributes.getValue("uid"));
                int locationId = Integer.parseInt(attributes.getValue("locationId"));
                mGroup.SetGroupName(name);
                mGroup.SetGroupType(type);
                mGroup.SetGroupRes(res);
                mGroup.SetUid(uid);
                mGroup.SetLocationId(locationId);
            } else if (localName.equals("ETDevice")) {
                String name = attributes.getValue("name");
                int type = Integer.parseInt(attributes.getValue("type"));
                int res = Integer.parseInt(attributes.getValue("res"));
                int state = Integer.parseInt(attributes.getValue("state"));
                int brandindex = Integer.parseInt(attributes.getValue("brandindex"));
                int brandpos = Integer.parseInt(attributes.getValue("brandpos"));
                int codegroupindex = Integer.parseInt(attributes.getValue("codeindex"));
                String cmddata = attributes.getValue("cmddata");
                // The type decides the concrete class: the value in the case creates an
                // ETAirDevice wrapped around a new AIR, and any other value creates a plain
                // ETDevice. The type is still stored on the object by SetDeviceType below.
                switch (type) {
                    // air conditioner
                    case 33554433:
                        mDevice = new ETAirDevice(new AIR());
                        break;
                    default:
                        mDevice = new ETDevice();
                        break;
                }
                mDevice.SetDeviceName(name);
                mDevice.SetDeviceType(type);
                mDevice.SetDeviceRes(res);
                mDevice.SetDeviceState(state);
                mDevice.SetBrandIndex(brandindex);
                mDevice.SetBrandPos(brandpos);
                mDevice.SetCodeGroupIndex(codegroupindex);
                // cmddata is the only device attribute taken without parsing, so a missing one
                // leaves the command data null instead of failing the load.
                mDevice.SetCmdData(cmddata);
            } else if (localName.equals("ETKey")) {
                mKey = new ETKey();
                long id = Long.parseLong(attributes.getValue("id"));
                float x = Float.parseFloat(attributes.getValue("x"));
                float y = Float.parseFloat(attributes.getValue("y"));
                byte[] value = null;
                // A value that Tool.HexStringToBytes rejects is only logged; the key is still
                // built, with a null value.
                try {
                    value = Tool.HexStringToBytes(attributes.getValue("value"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int key = Integer.parseInt(attributes.getValue("key"));
                int col = Integer.parseInt(attributes.getValue("col"));
                int row = Integer.parseInt(attributes.getValue("row"));
                int width = Integer.parseInt(attributes.getValue("width"));
                int height = Integer.parseInt(attributes.getValue("height"));
                boolean isused = Boolean.parseBoolean(attributes.getValue("isused"));
                boolean isimage = Boolean.parseBoolean(attributes.getValue("isimage"));
                mKey.SetCol(col);
                mKey.SetKey(key);
                mKey.SetKeyId(id);
                // Mirrors write. For a text key there is no res attribute, so parsing it here
                // would throw; that is why isimage must be read before this branch.
                if (isimage) {
                    int res = Integer.parseInt(attributes.getValue("res"));
                    mKey.SetKeyRes(res);
                } else {
                    String name = attributes.getValue("name");
                    mKey.SetKeyName(name);
                }
                mKey.SetKeyValue(value);
                mKey.SetPos(x, y);
                mKey.SetRow(row);
                mKey.SetWidth(width);
                mKey.SetHeight(height);
                if (isused) {
                    mKey.SetUse();
                } else {
                    mKey.SetNotUse();
                }
            }

            builder.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            builder.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Each end tag hands the finished object to its parent: a key to the current device, a
            // device to the current group, and a group to the page. ETPage needs no step, because
            // the handler fills the page it was given.
            if (localName.equals("ETKey")) {
                mDevice.AddKey(mKey);
            } else if (localName.equals("ETDevice")) {
                mGroup.GetDeviceList().add(mDevice);
            } else if (localName.equals("ETGroup")) {
                mPage.GetGroupList().add(mGroup);
            }
        }
    }
}
