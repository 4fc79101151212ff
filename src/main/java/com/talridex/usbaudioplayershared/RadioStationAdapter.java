/*
 * Backs a RecyclerView of radio stations, each an ESDTrackInfo whose file name holds the stream
 * URL. A tap plays that URL through the shared playback binder in AppUtils, and a long press opens
 * an edit or delete menu. Adding, editing and deleting change the in-memory list, write the whole
 * list back with RadioStationModel.saveRadioStations and then call notifyDataSetChanged. New
 * stations trigger a resort by title, while edited stations keep their position.
 */
package com.talridex.usbaudioplayershared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talridex.usbplayernative.ESDTrackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Rows are backed by stations, which is loaded from RadioStationModel in the constructor and replaced
 * wholesale by reloadStations.
 */
public class RadioStationAdapter extends RecyclerView.Adapter<RadioStationAdapter.RadioStationViewHolder> {

    /**
     * Not final because reloadStations swaps in a fresh list. Holders and dialog callbacks read
     * this field when they run, so they act on the current list.
     */
    private ArrayList<ESDTrackInfo> stations;
    private final Activity activity;

    RadioStationAdapter(Activity activity) {
        this.activity = activity;
        stations = RadioStationModel.loadRadioStations(activity);
    }

    /**
     * Handles tap and long press on the whole row; onCreateViewHolder fills in its two text views
     * after construction.
     */
    class RadioStationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView fileNameView;

        RadioStationViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The position is read at click time rather than captured at bind time. An invalid
                // position makes get throw, and the outer catch then shows an exception dialog.
                int currentPosition = getAdapterPosition();

                ESDTrackInfo station = stations.get(currentPosition);
                String strRadioURL = station.getFileName();
                // Nothing happens when the URL is null or empty or when no playback binder is
                // available.
                if (strRadioURL != null && strRadioURL.length() > 0) {
                    MediaPlaybackService.LocalBinder service = AppUtils.playbackBinder;

                    if (service != null) {
                        try {
                            service.playFileFromSource(strRadioURL, strRadioURL, 2);
                        } catch (Exception x) {
                            // A playback failure is only printed, unlike lookup errors above,
                            // which show a dialog.
                            x.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(activity, "onClick RadioStationAdapter", ex, true);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            try {
                int currentPosition = getAdapterPosition();
                ESDTrackInfo station = stations.get(currentPosition);

                showItemOptions(station, activity);
            } catch (Exception ex) {
                ErrorReporter.showExceptionDialog(activity, "onLongClick RadioStationAdapter", ex, true);
            }

            // Returning true consumes the long press, so the row's click handler does not also
            // start playback.
            return true;
        }

    }

    /**
     * A null station means adding: save builds a new ESDTrackInfo from the two fields, appends it
     * and resorts by title with String.compareTo. That comparison is case-sensitive, so Zeta sorts
     * before alpha. A non-null station is edited in place. The dialog is created before the
     * listeners so save and cancel can dismiss it.
     */
    void showEditDialog(final ESDTrackInfo station) {
        View inputDialogView = LayoutInflater.from(activity).inflate(LayoutIds.radioStationEditDialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(StringIds.radioStationDialogTitle));
        builder.setView(inputDialogView);
        final AlertDialog dialog = builder.create();

        Button saveButton = (Button) inputDialogView.findViewById(ViewIds.saveButton);
        Button cancelButton = (Button) inputDialogView.findViewById(ViewIds.cancelButton);
        final EditText titleInput = (EditText) inputDialogView.findViewById(ViewIds.titleInput);
        final EditText fileNameInput = (EditText) inputDialogView.findViewById(ViewIds.fileNameInput);
        if (station != null) {
            titleInput.setText(station.getTitle());
            fileNameInput.setText(station.getFileName());
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (station == null) { // We are adding a new station
                        ESDTrackInfo newInfo = ESDTrackInfo.getNewESDTrackInfo();
                        newInfo.setTitle(titleInput.getText().toString());
                        newInfo.setFileName(fileNameInput.getText().toString());
                        stations.add(newInfo);
                        Collections.sort(stations, new Comparator<ESDTrackInfo>() {
                            public int compare(ESDTrackInfo a, ESDTrackInfo b) {
                                return a.getTitle().compareTo(b.getTitle());
                            }
                        });
                    } else { // We are editing an existing station
                        station.setFileName(fileNameInput.getText().toString());
                        station.setTitle(titleInput.getText().toString());
                    }
                    // The whole list is written after either case. If saving or sorting throws,
                    // the empty catch leaves the dialog open and reports nothing.
                    RadioStationModel.saveRadioStations(stations, activity);
                    notifyDataSetChanged();
                    dialog.dismiss();
                } catch (Exception ex) {
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // ADJUST_PAN shifts the dialog so the focused field stays visible above the soft keyboard.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialog.show();
    }


    @Override
    public void onBindViewHolder(RadioStationViewHolder holder, int position) {
        try {
            ESDTrackInfo station = stations.get(position);

            holder.titleView.setText(station.getTitle());
            holder.fileNameView.setText(station.getFileName());
        } catch (Exception ex) {
            ErrorReporter.showExceptionDialog(activity, "onBindViewHolder RadioStationAdapter", ex, true);
        }
    }

    @Override
    public RadioStationViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
        View view = li.inflate(LayoutIds.radioStationItem, viewGroup, false);
        RadioStationViewHolder viewHolder = new RadioStationViewHolder(view);

        // The text views are looked up once here and kept in the holder, so onBindViewHolder only
        // sets text.
        viewHolder.titleView = (TextView) view.findViewById(ViewIds.stationTitle);
        viewHolder.fileNameView = (TextView) view.findViewById(ViewIds.stationFileName);

        return viewHolder;
    }

    /**
     * Menu index 0 opens the edit dialog and index 1 asks for confirmation before deleting. The
     * confirmation runs its removal from onFailure, with onReady empty. It removes the station
     * from the current list using equals, then saves and refreshes even when remove found nothing,
     * in which case it only logs an error.
     */
    public void showItemOptions(final ESDTrackInfo station, final Activity activity) {

        CharSequence[] charSeqs = new CharSequence[2];
        charSeqs[0] = activity.getString(StringIds.editOption);
        charSeqs[1] = activity.getString(StringIds.deleteOption);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(StringIds.itemOptionsTitle));
        builder.setItems(charSeqs,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which == 0) {
                            showEditDialog(station);
                        } else if (which == 1) {
                            ErrorReporter.askYesNo(activity, RadioStationAdapter.this.activity.getString(StringIds.deleteStationQuestion),
                                    RadioStationAdapter.this.activity.getString(android.R.string.ok), RadioStationAdapter.this.activity.getString(android.R.string.cancel),
                                    new PlaybackListener() {
                                        @Override
                                        public void onReady() {
                                        }

                                        @Override
                                        public void onFailure() {
                                            // Remove Station from the list
                                            boolean result = RadioStationAdapter.this.stations.remove(station);
                                            if (!result) {
                                                Logger.logError("Error removing entry!");
                                            }
                                            RadioStationModel.saveRadioStations(RadioStationAdapter.this.stations, activity);
                                            notifyDataSetChanged();
                                        }

                                    });
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void reloadStations() {
        // Replaces the list with a fresh load, so every row is redrawn from what RadioStationModel
        // returns.
        stations = RadioStationModel.loadRadioStations(activity);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * Ids are plain positions, so an item's id changes whenever stations are inserted, resorted or
     * removed.
     */
    public long getItemId(int position) {
        return position;
    }
}
