/*
 * Shows the stored radio stations in a RecyclerView and offers add, import and export actions from
 * the options menu. Import and export each open a confirmation dialog and then a document picker,
 * whose result goes to an ActivityResultLauncher held in a field. The import callback parses a
 * RadioStations XML file, merges its Station entries into the list from RadioStationModel and
 * saves the result; the export callback writes that list out in the same format. onCreateView
 * reuses one root view across recreations, and onViewCreated installs the layout manager and
 * scroll overlay before populateList attaches the adapter.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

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

public class RadioStationFragment extends Fragment {

    /**
     * Inflated once and kept for the fragment's lifetime, so the list survives its view being
     * destroyed and recreated.
     */
    private View rootView;
    LinearLayoutManager layoutManager;
    RadioStationAdapter adapter;

    /**
     * Creates and attaches the adapter on the first call; later calls only ask the existing
     * adapter to rebind.
     */
    private void populateList() {
        try {
            RecyclerView listView = (RecyclerView) rootView.findViewById(ResourceIds.stationList);
            listView.setClickable(true);

            if (adapter == null) {
                adapter = new RadioStationAdapter(getActivity());
                listView.setAdapter(adapter);
                listView.setHasFixedSize(true);
            } else
                adapter.notifyDataSetChanged();

        } catch (Exception e) {
            Logger.logError("Exception in fill radio: " + e.getMessage());
        }
    }

    /**
     * Registered during field initialization, which AndroidX requires to happen before the
     * fragment is created; importStations launches it.
     */
    ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(final ActivityResult result) {
                try {

                    // A cancelled picker, or one that returns no data, does nothing.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) {
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            try {
                                // refuse DTDs so the file cannot pull in external entities
                                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                            } catch (ParserConfigurationException pce) {
                                // not every platform parser supports this feature
                            }
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            // Parse the selected file and get the Document object
                            final Document dom;
                            // try-with-resources closes the input stream as soon as parsing ends,
                            // whether or not it succeeds.
                            try (InputStream is = requireContext().getContentResolver().openInputStream(uri)) {
                                dom = db.parse(is);
                            }
                            if (dom != null) {
                                Node rootNode = dom.getDocumentElement();
                                // Only a root element named exactly RadioStations is accepted;
                                // anything else is logged and nothing is saved.
                                if (rootNode != null && rootNode.getNodeName().contentEquals("RadioStations")) {
                                    // Existing stations are loaded first, so the import adds to
                                    // the list rather than replacing it.
                                    ArrayList<ESDTrackInfo> tracks = RadioStationModel.loadRadioStations(getContext());
                                    Node currentStation = rootNode.getFirstChild();

                                    while (currentStation != null) {
                                        // Whitespace text, comments and any other non-element
                                        // children between stations are skipped.
                                        if (currentStation.getNodeType() != Node.ELEMENT_NODE) {
                                            currentStation = currentStation.getNextSibling();
                                            continue;
                                        }
                                        Element stationElement = (Element) currentStation;

                                        String name = "";
                                        String url = "";

                                        // Elements not named Station, or missing either attribute,
                                        // keep an empty name or address and are skipped below.
                                        if (currentStation.getNodeName().contentEquals("Station")) {
                                            if (stationElement.hasAttribute("Name"))
                                                name = stationElement.getAttribute("Name");
                                            if (stationElement.hasAttribute("Address"))
                                                url = stationElement.getAttribute("Address");
                                        }

                                        if (name.length() > 0 && url.length() > 0) {
                                            // check if not already added
                                            boolean alreadyAdded = false;
                                            // A station counts as a duplicate only when both
                                            // address and name match an entry, including one added
                                            // earlier from this same file. The same address under
                                            // a new name is added as a separate station.
                                            for(int i = 0; i < tracks.size(); i++) {
                                                if (tracks.get(i).getFileName().contentEquals(url) &&
                                                        tracks.get(i).getTitle().contentEquals(name)) {
                                                    alreadyAdded = true;
                                                }
                                            }

                                            if (!alreadyAdded) {
                                                ESDTrackInfo newTrack = ESDTrackInfo.getNewESDTrackInfo();
                                                newTrack.setTitle(name);
                                                newTrack.setFileName(url);
                                                tracks.add(newTrack);
                                            }
                                        }
                                        currentStation = currentStation.getNextSibling();
                                    }

                                    // The merged list is saved whole, then the adapter is told to
                                    // reload its stations.
                                    RadioStationModel.saveRadioStations(tracks, getContext());
                                    adapter.reloadStations();

                                } else {
                                    Progress.appendErrorLog("Error with root node of preset " + uri);
                                }
                            } else {
                                Progress.appendErrorLog("Error reading radio station file " + uri);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse, I/O or storage exception is caught here and passed to
                    // Progress.logE.
                    Progress.logE("m_importFolderSelectionResult", e);
                }
            }
        });


    /**
     * The picker opens only after the user confirms the text dialog.
     */
    void importStations() {
        ErrorReporter.showTextBlockWithCallback(
                getActivity(),
                getString(StringResources.importStationsTitle),
                getString(StringResources.importStationsText),
                new ActionListener() {
                    @Override
                    public void onAction() {

                        try {

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            String[] mimeTypes = {"application/xml", "text/xml"};
                            // A wildcard type plus EXTRA_MIME_TYPES lets the picker offer both XML
                            // MIME types at once.
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                            // EXTRA_INITIAL_URI exists only from API 26, so older versions open
                            // the picker without a starting location.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                            }
                            importLauncher.launch(intent);


                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in importRadioStations", e, true);
                        }
                    }
                });
    }

    /**
     * Registered as a field for the same lifecycle reason as importLauncher; exportStations
     * launches it.
     */
    ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(final ActivityResult result) {
                    try {

                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri uri = result.getData().getData();
                            if (uri != null) {
                                Document dom;
                                // instance of a DocumentBuilderFactory
                                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                // use factory to get an instance of document builder
                                DocumentBuilder db = null;

                                db = dbf.newDocumentBuilder();
                                // create instance of DOM
                                dom = db.newDocument();

                                // create the root element
                                Element rootEle = dom.createElement("RadioStations");
                                dom.appendChild(rootEle);

                                // Writes the stations currently stored, in the same RadioStations
                                // and Station layout with Name and Address attributes that the
                                // import callback reads, so an exported file can be imported
                                // again.
                                ArrayList<ESDTrackInfo> stations = RadioStationModel.loadRadioStations(getContext());

                                for (int j = 0; j < stations.size(); j++) {
                                    // create data elements
                                    Element stationElem = dom.createElement("Station");
                                    stationElem.setAttribute("Name", stations.get(j).getTitle());

                                    stationElem.setAttribute("Address", stations.get(j).getFileName());

                                    rootEle.appendChild(stationElem);
                                }

                                // The output is indented XML with a declaration, encoded as
                                // ISO-8859-1.
                                TransformerFactory tf = TransformerFactory.newInstance();
                                try {
                                    try {
                                        Transformer transformer = tf.newTransformer();
                                        Properties outFormat = new Properties();
                                        outFormat.setProperty(OutputKeys.INDENT, "yes");
                                        outFormat.setProperty(OutputKeys.METHOD, "xml");
                                        outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                                        outFormat.setProperty(OutputKeys.VERSION, "1.0");
                                        outFormat.setProperty(OutputKeys.ENCODING, "ISO-8859-1");
                                        transformer.setOutputProperties(outFormat);
                                        DOMSource domSource = new DOMSource(dom.getDocumentElement());

                                        // A failed transform is caught inside, so the stream is
                                        // still closed after it.
                                        OutputStream os = requireContext().getContentResolver().openOutputStream(uri);
                                        StreamResult xmlResult = new StreamResult(os);
                                        try {
                                            transformer.transform(domSource, xmlResult);
                                        } catch (TransformerException e) {
                                            Progress.appendErrorLog("TransformerException in save radio stations");
                                        }
                                        os.close();
                                    } catch (TransformerConfigurationException e1) {
                                        Progress.appendErrorLog("TransformerConfigurationException in save radio stations");
                                    }
                                } catch (Exception e) {
                                    Progress.appendErrorLog("Error storing radio stations!");
                                }

                            }
                        }
                    } catch (Exception e) {
                        Progress.logE("m_exportRadioStationSelectionResult", e);
                    }
                }
            });


    void exportStations() {
        ArrayList<ESDTrackInfo> stations = RadioStationModel.loadRadioStations(getContext());
        // With no stored stations, export ends silently without showing a dialog.
        if (stations.size() == 0)
            return;

        ErrorReporter.showTextBlockWithCallback(
                getActivity(),
                getString(StringResources.exportStationsTitle),
                getString(StringResources.exportStationsText),
                new ActionListener() {
                    @Override
                    public void onAction() {

                        try {
                            // ACTION_CREATE_DOCUMENT lets the user choose where to save, with
                            // UAPPRadioStations.xml suggested as the name.
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/xml");
                            intent.putExtra(Intent.EXTRA_TITLE, "UAPPRadioStations.xml");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                            }
                            exportLauncher.launch(intent);



                        } catch (Exception e) {
                            ErrorReporter.showExceptionDialog(getActivity(), "in exportPlaylists", e, true);
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(MenuIds.radioStationMenu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int itemId = item.getItemId();
            if (itemId == ResourceIds.addStation) {
                adapter.showEditDialog(null);
                return true;
            } else if (itemId == ResourceIds.importStations) {
                importStations();
                return true;
            } else if (itemId == ResourceIds.exportStations) {
                exportStations();
                return true;
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "onOptionsItemSelected RadioStationFragment", e, true);
        }
        // Returns false for items it does not handle, so the host can still process them.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (rootView != null) {
            // A view can have only one parent, so the reused root view is detached from its
            // previous container before it is returned again.
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null)
                parent.removeView(rootView);
        } else
            rootView = inflater.inflate(LayoutIds2.radioStationsLayout, container, false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {

            // Sets the action bar title each time the fragment resumes, when the host has a
            // support action bar.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(getString(StringResources.radioStations));

            }
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The layout manager and the overlay touch listener are installed only when both the
            // overlay and the list exist in the layout.
            View overlay = rootView.findViewById(ResourceIds.scrollOverlay);
            if (overlay != null) {
                RecyclerView recyclerView = (RecyclerView) rootView.findViewById(ResourceIds.stationList);
                if (recyclerView != null) {
                    layoutManager = new LinearLayoutManager(getActivity());
                    recyclerView.setLayoutManager(layoutManager);
                    overlay.setOnTouchListener(new BlockTouchListenerForRecyclerView(overlay, recyclerView));
                }
            }
        } catch (Exception e) {
            ErrorReporter.showExceptionDialog(getActivity(), "fill scroll_overlay ESDAlbumBrowserFragment", e, true);
        }
        // Runs even when the overlay setup failed, so the adapter is attached either way.
        populateList();
    }
}
