/*
 * Shows play lists in a recycler list and adds menu actions that copy play list XML files between
 * the app-private PlayListsV3 folder and a folder the user picks through the Storage Access
 * Framework. Each transfer runs as menu item, then confirmation text block, then folder picker
 * started through a registered result launcher, then a callback that copies only files newer than
 * their counterpart and toasts the count. The scroll position lives in static fields, saved when
 * the view is destroyed and restored once when the next view is created. When the arguments carry
 * a model number, service binding loads that model's play lists instead of the default set.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDPlayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Play list fragment with import and export of play list files
 */
public class AlbumPlayListFragment extends PlayListBrowserFragment {
	/**
	 * When true, onCreateOptionsMenu removes the two items that scan and clear the database; the
	 * no-argument constructor leaves it false.
	 */
	private boolean readOnly;
	/**
	 * Static, so the saved position outlives this instance and is seen by the next one; -1 means
	 * nothing saved. Written in onDestroyView, consumed and reset in onViewCreated.
	 */
	private static int scrollPosition = -1;
	/**
	 * Pixel top of the first visible row, paired with scrollPosition; it is never reset, but is
	 * only read while scrollPosition is 0 or more.
	 */
	private static int scrollOffset = -1;
	/**
	 * Taken from the SetTitle argument; onResume replaces the action bar title only when it is
	 * true.
	 */
	private boolean setTitle = false;
	/**
	 * Model index from the ModelNr argument; -1 keeps the superclass loading, 0 or more makes
	 * onServiceBound search that model's source.
	 */
	private int modelNr = -1;

	/**
	 * The framework recreates fragments through a public no-argument constructor; fields then keep
	 * their defaults and no sort decorator is set here.
	 */
	public AlbumPlayListFragment() {}

	/**
	 * Creates a new instance of AlbumPlayListFragment
	 */
	public AlbumPlayListFragment(LibraryProvider lp, boolean readOnly, String nameAddedToTitle) {
		super(new ArrayList<ESDPlayList>(), lp, true, true, false, nameAddedToTitle);
        this.readOnly = readOnly;
		dataSource = new PlayListSortDecorator("UAPPPlayListSortOption", null);		
	}

	/**
	 * Only the confirm action of the text block opens the folder picker; the copying itself
	 * happens in exportLauncher's callback.
	 */
	void exportPlaylists() {
        ErrorReporter.showTextBlockWithCallback(getActivity(), getString(StringResources.stringCapZ0), getString(StringResources.stringLowN4), new ActionListener() {
            @Override
            public void onAction() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    // EXTRA_INITIAL_URI exists only from Android O, so older versions open the
                    // picker at its default place.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                    }
                    exportLauncher.launch(intent);
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in exportPlaylists", ex, true);
                }
            }
        });
	}

	/**
	 * Registered in a field initializer, so registration happens while the fragment is
	 * constructed, as the Activity Result API requires before the fragment is created.
	 */
	ActivityResultLauncher<Intent> exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

				/**
				 * Called back when selected a directory to export to
				 */
				@Override
				public void onActivityResult(ActivityResult result) {
					try {
						// A cancelled picker, or a result without data, ends silently with no
						// toast.
						if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null)
							return;

						Intent resultData = result.getData();
						Uri uri = resultData.getData();

						if (uri == null)
							return;

                        DocumentFile saFolder = DocumentFile.fromTreeUri(getContext(), uri);
                        // An existing PlayListsV3 child is looked up by name so repeated exports
                        // write into the same folder; it is created only when none is found.
                        boolean exportDirFound = false;
                        DocumentFile exportDir = null;
                        DocumentFile[] existing = saFolder.listFiles();
                        for(DocumentFile existingFile : existing){
                            if(existingFile.getName().contentEquals("PlayListsV3")){
                                exportDirFound = true;
                                exportDir = existingFile;
                                break;
                            }
                        }
                        if(!exportDirFound){
                            // The new folder's document URI is wrapped with fromTreeUri so it can
                            // be listed and written into like the picked tree.
                            Uri uriDir = DocumentsContract.createDocument(getContext().getContentResolver(), saFolder.getUri(), DocumentsContract.Document.MIME_TYPE_DIR, "PlayListsV3");
                            exportDir = DocumentFile.fromTreeUri(getContext(), uriDir);
                        }

                        // Listed once before copying; each local file is matched by name against
                        // this snapshot.
                        DocumentFile[] existingFiles_v3 = exportDir.listFiles();
                        int copiedFiles = 0;

						File playListFolder = new File(MediaPlaybackService.getAppSpecificPrivateFolder(getContext()),	"PlayListsV3");
						File[] lists = playListFolder.listFiles();
						// A missing private folder gives null here, so nothing is copied and no
						// toast appears.
						if(lists != null) {
							for (File f : lists) {
								if (f.getName().endsWith(".xml") && f.isFile()) {

                                    boolean saExists = false;
                                    for(DocumentFile existingFile : existingFiles_v3){
                                        if(existingFile.getName().contentEquals(f.getName())) {
                                            // Only an exported copy older than the local file is
                                            // deleted and rewritten: 1000 against local 2000 is
                                            // replaced, while an equal or newer time is kept.
                                            if(existingFile.lastModified() < f.lastModified()){
                                                // Need to update
                                                existingFile.delete();
                                            }
                                            else{
                                                saExists = true;
                                            }
                                            break;
                                        }
                                    }

                                    if(!saExists) {
                                        Uri uriDoc = DocumentsContract.createDocument(getContext().getContentResolver(), exportDir.getUri(), "application/xml", f.getName());
                                        if (uriDoc != null) {
                                            // Copies in 64 KiB chunks; read returns -1 at end of
                                            // stream, which ends the loop.
                                            try (InputStream inputStream = new FileInputStream(f);
                                                 OutputStream os = getContext().getContentResolver().openOutputStream(uriDoc, "w")) {
                                                byte[] buf = new byte[65536];
                                                int bytesRead;
                                                while ((bytesRead = inputStream.read(buf)) > 0) {
                                                    os.write(buf, 0, bytesRead);
                                                }
                                                inputStream.close();
                                                os.flush();
                                                os.close();
                                                // Counted only after the whole file was written; a
                                                // failure on one file is logged and the loop moves
                                                // on to the next.
                                                ++copiedFiles;
                                            } catch (Exception ex) {
                                                Progress.logE("Copy doc to SAF", ex);
                                            }
                                        }
                                    }
								}
							}

							if (copiedFiles > 0) {
								ErrorReporter.showShortToast(getActivity(), getString(StringResources.stringCapC1, copiedFiles));
							}
						}
					} catch (Exception ex) {
						// Any other failure, such as a listing or folder-creation error, is only
						// logged.
						Progress.logE("m_exportFolderSelectionResult", ex);
					}
				}
			});	
	
	
	/**
	 * Mirrors exportPlaylists: the confirm action opens the picker and importLauncher's callback
	 * does the copying.
	 */
	void importPlaylists() {
        ErrorReporter.showTextBlockWithCallback(getActivity(), getString(StringResources.stringCapT1), getString(StringResources.stringLowO4), new ActionListener() {
            @Override
            public void onAction() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);
                    }
					importLauncher.launch(intent);
                } catch (Exception ex) {
                    ErrorReporter.showExceptionDialog(getActivity(), "in importPlaylists", ex, true);
                }
            }
        });
	}	

    ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

        /**
         * Called back when selected a directory to import from
         */
        @Override
        public void onActivityResult(ActivityResult result) {
            try {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null)
                    return;

                Intent resultData = result.getData();
                Uri uri = resultData.getData();

                if (uri == null)
                    return;

                DocumentFile saFolder = DocumentFile.fromTreeUri(getContext(), uri);
                // Files are read from the picked folder itself, not from a PlayListsV3 child
                // inside it, so importing what an export wrote means picking that PlayListsV3
                // folder.
                DocumentFile[] existing = saFolder.listFiles();
                int copiedFiles = 0;

                String playListFolderNameNew = new File(MediaPlaybackService.getAppSpecificPrivateFolder(getContext()),"PlayListsV3").getAbsolutePath();
                for(DocumentFile existingFile : existing){
                    if((existingFile.getName() != null) && existingFile.getName().endsWith(".xml") && existingFile.isFile()) {
                        // Taking getName of a File built from the document name keeps only the
                        // last path part, so the target stays inside the private PlayListsV3
                        // folder.
                        File f = new File(playListFolderNameNew, new File(existingFile.getName()).getName());
                        boolean copy = true;
                        // An existing local file is overwritten only when the picked one is
                        // strictly newer: source 2000 over local 1000 copies, equal times skip.
                        if(f.exists()){
                            long timeStampSrc = existingFile.lastModified();
                            long timeStampDst = f.lastModified();

                            if(timeStampSrc <= timeStampDst)
                                copy = false;
                        }
                        if(copy) {
                            // An exception here ends the whole loop through the outer catch; files
                            // already copied stay and no toast is shown.
                            StorageFileUtils.copyStreamToFile(getContext().getContentResolver().openInputStream(existingFile.getUri()), f);
                            ++copiedFiles;
                        }
                    }
                }


                if (copiedFiles > 0) {
                    ErrorReporter.showShortToast(getActivity(), getString(StringResources.stringCapX1, copiedFiles));
                }
            } catch (Exception ex) {
                Progress.logE("m_importFolderSelectionResult", ex);
            }
        }
    });
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	try{
    		inflater.inflate(MenuIds.playListMenu, menu);
    		
    		if(readOnly){
    			menu.removeItem(ResourceIds.resourceIdW);
    	   		menu.removeItem(ResourceIds.resourceIdLowerN);
    		}
    	}
    	catch(Exception ex){
    		Progress.logE("UAPPPlayListFragment onPrepareOptionsMenu", ex);
    	}
    	
    	// The superclass adds its items after this menu's, and the import and export items are
    	// appended last.
    	super.onCreateOptionsMenu(menu, inflater);

		{
			// Import and export items exist only under scoped storage; their ids are handled in
			// onOptionsItemSelected.
			if(MediaPlaybackService.isScopedStorage()) {
				menu.add(0, ResourceIds.resourceIdB, 0, getString(StringResources.stringCapT1));
				menu.add(0, ResourceIds.resourceIdLowerW, 0, getString(StringResources.stringCapZ0));
			}
		}		
	}	
	
	
	@Override
	public void onDestroyView() {
		// Saves the scroll state before super.onDestroyView, while contentView and its recycler
		// view still exist.
		if(contentView != null){
			RecyclerView recyclerView = (RecyclerView)contentView.findViewById(ResourceIds.resourceIdO3);
			if(recyclerView != null) {
				LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
				if (layoutManager != null)
					scrollPosition = layoutManager.findFirstVisibleItemPosition();
				
				// The first child is the first visible row, so its top is the offset into that
				// row, 0 or negative when partly scrolled off.
				View startView = recyclerView.getChildAt(0);
				if(startView != null){
					scrollOffset = startView.getTop();
				}	
			}
		}
		
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	try{
	      	// Handle item selection
	        int itemId = item.getItemId();
	        // Each of the four ids handled here returns true; any other id, or an exception, falls
	        // through to the superclass.
	        if (itemId == ResourceIds.resourceIdW) {
	            AlbumFragment.scanDatabase(getActivity());
	            return true;
	        }
	        if (itemId == ResourceIds.resourceIdLowerN) {
	            AlbumFragment.clearDatabase(getActivity(), 13);
	            return true;
	        }
	        if (itemId == ResourceIds.resourceIdB) {
	            importPlaylists();
	            return true;
	        }
	        if (itemId == ResourceIds.resourceIdLowerW) {
	            exportPlaylists();
	            return true;
	        }
    	}
    	catch(Exception ex){
    		Progress.logE("onOptionsItemSelected UAPPPlayListFragment", ex);
    	}    	
    	
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
    	if(getActivity() != null){
			ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			if(bar != null){
				if(setTitle)
					bar.setTitle(getString(StringResources.stringLowW6));
			}
    	}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RecyclerView recyclerView = (RecyclerView)contentView.findViewById(ResourceIds.resourceIdO3);
		// Restores once: scrollPosition is reset so a later view without a fresh save does not
		// jump. With position 12 and offset -40, row 12 is placed 40 pixels above the top.
		if(scrollPosition >= 0){
			LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
			if(layoutManager != null)
				layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
			scrollPosition = -1;
		}		
	
		try {
			if(getArguments() != null) {
				Bundle args = getArguments();

				// Arguments without ModelNr leave modelNr at -1 and bind nothing here.
				if (args.get("ModelNr") != null) {
					modelNr = args.getInt("ModelNr");
					setTitle = args.getBoolean("SetTitle");
					
                    showGrid = args.getBoolean("EditablePlayList");
					
					// Binding completes later in onServiceBound, which reads the modelNr set just
					// above.
					bindToService();
				}
			}
		}
		catch (Exception ex){
        	ErrorReporter.showExceptionDialog(getActivity(), "onViewCreated UAPPPlayListFragment", ex, true);
		}			
	}

	@Override
	protected void onServiceBound() {
		// With a model index, play lists come from that model's source database searched with an
		// empty query and go to setPlayLists; if no source is found, nothing is loaded and the
		// superclass is not called.
		if(modelNr >= 0){
			sourceType = service.getSourceDatabase(service.getBrowseService(modelNr));
			if(sourceType != null){
				sourceType.searchPlayLists("", new ResultCallback<ESDPlayList>() {
					@Override
					public void onResult(ArrayList<ESDPlayList> playlists) {
						setPlayLists(playlists);
					}
				}, 100000, 0, 0);
			}
		}
		else
			super.onServiceBound();
	}
}
