/*
 * Reads and writes presets as small XML files, each a Preset root holding one PresetInfo element
 * with Name and TenBand attributes and a list of Value children that are floats. loadPresets
 * resolves a folder through getPresetFolder, parses each readable .xml file in it through
 * parsePresetFile and parsePresetInfo, drops files that yield nothing, and returns the rest sorted
 * by name regardless of case. savePreset builds the same structure with createPresetInfoNode and
 * serializes it through a Transformer, so a saved file reads back through the same parser.
 * Failures are logged and come back as null, false or a short list instead of exceptions.
 */
package com.talridex.usbaudioplayershared;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PresetFiles {
    public PresetFiles()
    {

    }

    /**
     * Checks hasAttribute first because DOM getAttribute returns an empty string for a missing
     * attribute, which would otherwise hide the default.
     */
    private static String getAttributeOrDefault(Element e, String name, String defaultValue)
    {
        if (e.hasAttribute(name))
            return e.getAttribute(name);
        else
            return defaultValue;
    }

    /**
     * Never returns null: any exception, including the RuntimeException getPresetFolder throws
     * when a custom folder cannot be created, is logged and the list built so far is returned.
     */
    public static Vector<LabeledFloatList> loadPresets(String myPresetDir) {
        Vector<LabeledFloatList> presets = new Vector<>();

        try
        {
            // The context is the statically held activity; a null or empty myPresetDir selects the
            // app's internal Presets folder.
            File presetFolder = getPresetFolder(ScreenSlidePagerActivity.m_activity, myPresetDir);
            if (presetFolder != null)
            {
                File [] files = presetFolder.listFiles();
                // listFiles gives null on an I/O error or when the path is not a directory, so an
                // unusable folder produces an empty list.
                if (files != null)
                {
                    for(File f : files)
                    {
                        // The extension test runs on the lowercased absolute path, so both
                        // "Rock.XML" and "rock.xml" qualify; directories and unreadable files are
                        // skipped.
                        if (f.exists() && f.canRead() && f.isFile() && f.getAbsolutePath().toLowerCase().endsWith(".xml"))
                        {
                            LabeledFloatList preset = parsePresetFile(f);
                            if (preset != null)
                            {
                                presets.add(preset);
                            }
                        }
                    }
                    // sort
                    Collections.sort(presets, new Comparator<LabeledFloatList>() {
                        @Override
                        public int compare(LabeledFloatList lhs, LabeledFloatList rhs) {
                            // Lowercasing both names puts "bass" before "Treble"; Collections.sort
                            // is stable, so presets with equal names keep their directory listing
                            // order.
                            return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            Progress.appendErrorLog("Exception " + ex.getMessage());
        }

        return presets;
    }

    /**
     * A non-empty myPresetDir is used as given and created if missing, throwing when creation
     * fails; otherwise a Presets folder under the app's private files directory is used or
     * created, returning null if that fails. mkdir creates only the last path component, so a
     * custom path whose parent is missing ends in the exception.
     */
    public static File getPresetFolder(Context context, String myPresetDir)
    {
        File baseFilesFolder;
        if (myPresetDir != null && myPresetDir.length() > 0)
        {
            baseFilesFolder = new File(myPresetDir);
            if (baseFilesFolder.exists())
                return baseFilesFolder;
            else {
                if (baseFilesFolder.mkdir())
                    return baseFilesFolder;
                else {
                    throw new RuntimeException("Failed to create presets folder " + myPresetDir + "!");
                }
            }
        }

        String dir = context.getFilesDir().getAbsolutePath();

        baseFilesFolder = new File(dir + "/Presets");
        if (baseFilesFolder.exists())
            return baseFilesFolder;
        else {
            if (baseFilesFolder.mkdir())
                return baseFilesFolder;
            else return null;
        }
    }

    /**
     * Returns the result for the first PresetInfo element directly under the root; any later
     * PresetInfo siblings are ignored. Null comes back when the root is not Preset, when no
     * PresetInfo child exists, or when parsing fails; ParserConfigurationException and
     * SAXException are only printed, not added to the error log.
     */
    private static LabeledFloatList parsePresetFile(File file)
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);

            if (doc != null)
            {
                Node docRoot = doc.getDocumentElement();
                // contentEquals compares the exact, case-sensitive node name, so a root named
                // "preset" is rejected.
                if (docRoot != null && docRoot.getNodeName().contentEquals("Preset"))
                {
                    Node child = docRoot.getFirstChild();
                    while (child != null)
                    {
                        // skip nodes that are not elements
                        if (child.getNodeType() != Node.ELEMENT_NODE) {
                            child = child.getNextSibling();
                            continue;
                        }
                        Element childElement = (Element) child;
                        if (child.getNodeName().contentEquals("PresetInfo"))
                        {
                            return parsePresetInfo(childElement);
                        }
                        child = child.getNextSibling();
                    }
                }
                else
                {
                    Progress.appendErrorLog("Error with root node of preset " + file.getAbsolutePath());
                    return null;
                }
            }
            else
            {
                Progress.appendErrorLog("Error reading preset " + file.getAbsolutePath());
                return null;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Progress.appendErrorLog("Exception " + e);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getElementsByTagName finds Value elements at any depth below PresetInfo, in document order.
     * A Value that is empty or not a float is logged and dropped, so later values move up one
     * index. The preset is discarded when the name is empty or no value parsed.
     */
    private static LabeledFloatList parsePresetInfo(Element e)
    {
        String name = getAttributeOrDefault(e, "Name", "");

        String tenBand = getAttributeOrDefault(e, "TenBand", "0");

        Vector<Float> v = new Vector<Float>();
        NodeList nList = e.getElementsByTagName("Value");
        for (int i = 0; i < nList.getLength(); i++)
        {
            Element node = (Element)nList.item(i);
            String value = node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : "";
            try
            {
                v.add(Float.parseFloat(value));
            }
            catch (NumberFormatException ex)
            {
                Logger.logError("NumberFormatException in loadPresetInfo " + ex);
            }
        }
        if (name != null && name.length() > 0 && v.size() > 0)
            return new LabeledFloatList(name, v, tenBand.contains("1"));
        return null;
    }

    /**
     * Save preset xml
     *
     * @param presetPath
     * @param preset
     * @return Did we save successfully?
     */
    public static boolean savePreset(String presetPath, LabeledFloatList preset) {
        // The parent folder must already exist and be writable; it is not created here. True is
        // returned only after the transformer finishes, and every caught failure is logged and
        // ends in false.
        try
        {
            File presetFile = new File(presetPath);

            // check the folder
            File parentFolder = new File(presetFile.getParent());
            if (!parentFolder.exists()) {
                throw new RuntimeException("Path to save to (" + parentFolder.getAbsolutePath() + ") does not exist!");
            }

            if (!parentFolder.canWrite()) {
                throw new RuntimeException("Path to save to (" + parentFolder.getAbsolutePath() + ") is not writeable!");
            }

            // create a DOM
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            // create the root element
            Node myDoc = doc.createElement("Preset");
            // The root has to be attached to the document before serializing; createPresetInfoNode
            // only builds the child that goes under it.
            doc.appendChild(myDoc);

            Node presetInfo = createPresetInfoNode(doc, preset);

            myDoc.appendChild(presetInfo);

            TransformerFactory fac = TransformerFactory.newInstance();

            try {
                Transformer transformer = fac.newTransformer();

                Properties outFormat = new Properties();
                outFormat.setProperty(OutputKeys.INDENT, "yes");
                outFormat.setProperty(OutputKeys.METHOD, "xml");
                outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                outFormat.setProperty(OutputKeys.VERSION, "1.0");
                // The declared encoding is written into the XML declaration, and DocumentBuilder
                // honours that declaration when the file is parsed back.
                outFormat.setProperty(OutputKeys.ENCODING, "ISO-8859-1");
                transformer.setOutputProperties(outFormat);
                DOMSource domSource = new DOMSource(doc.getDocumentElement());
                File presetFilex = new File(presetPath);
                // FileOutputStream truncates an existing file, so saving under an existing path
                // replaces that preset.
                FileOutputStream fos = new FileOutputStream(presetFilex);
                StreamResult sr = new StreamResult(fos);
                try {
                    transformer.transform(domSource, sr);
                } catch (TransformerException e) {
                    Progress.appendErrorLog("TransformerException in save preset");
                    fos.close();
                    return false;
                }
                fos.close();
                return true;
            } catch (TransformerConfigurationException e) {
                Progress.appendErrorLog("TransformerConfigurationException in save preset");
            }
            catch (Exception ex) {
                Progress.appendErrorLog("Error storing preset!");
            }
        }
        catch (Exception ex)
        {
            Progress.appendErrorLog("Exception in save project");
        }

        return false;
    }

    /**
     * TenBand is written as "1" or "0" to match the contains("1") test on load, and one Value is
     * emitted per float in list order using Float.toString; for example 3.5f becomes "3.5", which
     * parses back to the same float.
     */
    private static Node createPresetInfoNode(Document doc, LabeledFloatList preset) {
        Element presetNode = doc.createElement("PresetInfo");
        presetNode.setAttribute("Name", preset.getName());
        presetNode.setAttribute("TenBand", preset.isTenBand() ? "1" : "0");
        for(int i=0; i<preset.getValues().size(); ++i)
        {
            Node eqNode = doc.createElement("Value");
            eqNode.appendChild(doc.createTextNode(Float.toString(preset.getValues().get(i))));
            presetNode.appendChild(eqNode);
        }
        return presetNode;
    }
}
