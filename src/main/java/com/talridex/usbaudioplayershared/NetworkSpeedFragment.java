/*
 * Shows a live chart of download speed over the last 30 seconds, a growing network error log and a
 * prompt about battery optimisation. Once the service is bound, a runnable on a Handler runs once
 * a second. It takes speed samples from the native stream provider of the current output device,
 * or from ESDHTTPClient's static queue when there is none. It keeps them in the shared samples
 * list, reduces them to one peak value per second across 31 chart points, and redraws the
 * LineChart with a "Min" line from the current track's bit rate. onDestroy stops the loop.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talridex.usbplayernative.DoubleBuffer;
import com.talridex.usbplayernative.IStreamProvider;
import com.talridex.usbplayernative.NativeNetworkPerformanceTuple;
import com.talridex.usbplayernative.NativeNetworkPerformanceTupleVector;
import com.talridex.usbplayernative.OutputDevice;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

public class NetworkSpeedFragment extends ServiceFragment 
{
    /**
     * Filled in every onCreateView call; the runnable writes chart data and axis settings into it
     * on each tick.
     */
    private LineChart chart;

    /**
     * Inflated once and kept for the fragment's lifetime, so later onCreateView calls and the
     * runnable reuse the same view tree.
     */
    private View networkSpeedView;

    /**
     * Registered in a field initialiser because registerForActivityResult must be called before
     * the fragment is created. When the user returns from the battery settings screen, the warning
     * is checked again.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    updateBatteryWarning();
                }
            });

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending tick, so the one-second polling loop ends with the fragment.
        handler.removeCallbacks(m_fetchNewDataRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                String title = this.getString(StringIds.networkSpeedTitle);
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so every
     * tick runs on that thread. This lets the runnable touch views directly.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Runs one tick and then reposts itself. An early return because no service is bound, or an
     * exception caught at the bottom, ends the loop until onServiceBound posts it again.
     */
    private final Runnable m_fetchNewDataRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Returning here skips the repost, so polling stops while no service is attached.
                if (service == null)
                    return;
                TextView errorText = networkSpeedView.findViewById(ViewIds.networkErrorLog);

                // Rebuilt on every tick. It holds 31 entries with x from -30 to 0, and entry i
                // stands for the second that is 30 - i seconds ago.
                List<Entry> values = new ArrayList<Entry>();

                // Becomes true only when the native provider gave a queue. Otherwise the
                // ESDHTTPClient fallback below fills the chart instead.
                boolean gotChangeNative = false;
                {
                    OutputDevice outputDevice = AppUtils.playbackBinder.getAudioServer().getCurrentOutputDevice();

                    if (outputDevice != null) {
                        DoubleBuffer db = outputDevice.getDoubleBuffer();
                        if (db != null) {
                            IStreamProvider streamProvider = db.getCurrentDecoderStreamProvider();

                            if (streamProvider != null) {
                                NativeNetworkPerformanceTupleVector speedSamplesNative = streamProvider.getNetworkPerformanceQueue();
                                if (speedSamplesNative != null) {
                                    // With no new native samples, a zero sample stamped "now" is
                                    // added so the newest second still gets a point.
                                    if (speedSamplesNative.size() == 0)
                                        samples.add(new SpeedSample(System.currentTimeMillis(), 0.0f));
                                    else {
                                        // Drains the native queue from the front and removes each
                                        // tuple after reading it, so no sample is counted twice on
                                        // later ticks. A null tuple is still removed.
                                        while (speedSamplesNative.size() > 0) {
                                            NativeNetworkPerformanceTuple tuple = speedSamplesNative.get(0);
                                            if (tuple != null) {
                                                samples.add(new SpeedSample(tuple.getEndTime(), tuple.getKBPerSec()));
                                            }
                                            speedSamplesNative.remove(0);
                                        }
                                    }
                                    // Starts all 31 seconds at zero, so seconds with no sample
                                    // plot as 0.
                                    for (int index = -30; index <= 0; index++)
                                        values.add(new Entry(index, 0.0f));

                                    for (SpeedSample sample : samples) {
                                        // Native timestamps are compared with currentTimeMillis,
                                        // so they are treated as milliseconds. The difference is
                                        // cast to int and then divided by 1000, which truncates
                                        // toward zero: a sample 12,700 ms old gives -12 and lands
                                        // at list index 18.
                                        int timeDiff = (int) (sample.timestamp - System.currentTimeMillis()) / 1000;

                                        if (timeDiff >= -30 && timeDiff <= 0) {
                                            // Several samples in the same second keep only the
                                            // highest speed.
                                            if (sample.value > values.get(30 + timeDiff).getY())
                                                values.get(30 + timeDiff).setY(sample.value);
                                        }
                                    }

                                    if (samples.size() > 0) {
                                        // Walks backward so that removing an entry does not shift
                                        // the indices still to be visited. Samples older than
                                        // 30,000 ms are dropped, because they fall outside the
                                        // chart.
                                        for (int index = samples.size() - 1; index >= 0; index--) {
                                            if (samples.get(index).timestamp < (System.currentTimeMillis() - 30000)) {
                                                samples.remove(index);
                                            }
                                        }
                                    }

                                    gotChangeNative = true;
                                }
                            }
                        }
                    }
                }

                // Also update our error log
                while (!ESDHTTPClient.s_networkErrorQueue.isEmpty()) {
                    // Appends each queued error as "time: message" on a new line of the text view,
                    // emptying the static queue.
                    ESDHTTPClient.NetworkErrorEntry errorEntry = ESDHTTPClient.s_networkErrorQueue.poll();

                    String msg = errorEntry.time + ": " + errorEntry.message;
                    errorText.setText(errorText.getText() + "\n" + msg);
                }

                if (!gotChangeNative) {
                    // The fallback path stamps and compares samples in System.nanoTime units, so
                    // its 30-second window is 30,000,000,000 ns.
                    long currentTime = System.nanoTime();

                    if (samples.size() > 0) {
                        for (int index = samples.size() - 1; index >= 0; index--) {
                            if (samples.get(index).timestamp < (currentTime - 30000000000L)) {
                                samples.remove(index);
                            }
                        }
                    }

                    if (ESDHTTPClient.s_networkPerformanceQueue.isEmpty()) {
                        samples.add(new SpeedSample(currentTime, 0.0f));
                    } else {
                        while (!ESDHTTPClient.s_networkPerformanceQueue.isEmpty()) {
                            ESDHTTPClient.NetworkPerformanceSample perfEntry = ESDHTTPClient.s_networkPerformanceQueue.poll();

                            if (perfEntry != null) {
                                long time = perfEntry.endNanos;
                                // The sample's duration in seconds. A zero or negative duration is
                                // skipped so the division below never divides by zero.
                                double elapsedSec = (time - perfEntry.startNanos) / 1e9;
                                if (elapsedSec > 0) {
                                    // Bytes per second divided by 1024 gives kB/s. For example,
                                    // 1,048,576 bytes read over 2 s gives 512 kB/s.
                                    double speedKbps = (perfEntry.bytesRead / elapsedSec) / 1024.0;
                                    samples.add(new SpeedSample(time, (float) speedKbps));
                                }
                            }
                        }
                    }

                    for (int index = -30; index <= 0; index++)
                        values.add(new Entry(index, 0.0f));

                    for (SpeedSample sample : samples) {
                        // Nanoseconds are divided by 1e6 to get milliseconds and then by 1000 to
                        // get whole seconds. A sample 12.5 s old gives -12,500 ms, then -12, which
                        // is index 18.
                        int timeDiff = (int) ((float) (sample.timestamp - currentTime) / 1000000f) / 1000;

                        if (timeDiff >= -30 && timeDiff <= 0) {
                            if (sample.value > values.get(30 + timeDiff).getY())
                                values.get(30 + timeDiff).setY(sample.value);
                        }
                    }
                }

                // MB/s is chosen only when no point is strictly between 0 and 1024 kB/s. Points of
                // 0, 2048 and 5120 kB/s become 0, 2 and 5 MB/s, while a single 500 kB/s point
                // keeps the whole chart in kB/s.
                boolean showMB = true;
                for(Entry entry : values)
                {
                    if ((entry.getY() > 0) && (entry.getY() < 1024)) // check if it makes sense to show in MB
                        showMB = false;
                }

                if (showMB) {
                    for (Entry entry : values) {
                        float downloadedSpeed = entry.getY() / 1024f;
                        entry.setY(downloadedSpeed);
                    }
                }

                // Always true at this point, because both paths add 31 entries before reaching
                // here.
                if (values.size() > 0) {
                    com.github.mikephil.charting.data.LineDataSet set1;
                    if (showMB)
                        set1 = new com.github.mikephil.charting.data.LineDataSet(values, "Speed (MB/sec)");
                    else
                        set1 = new com.github.mikephil.charting.data.LineDataSet(values, "Speed (kB/sec)");
                    set1.setValueFormatter(new com.github.mikephil.charting.formatter.IValueFormatter(){

                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
                            // Zero points get no label, and other points are shown truncated to
                            // whole numbers.
                            if (value == 0)
                                return "";
                            else
                                return String.format("%d", (int)value);
                        }
                    }
                    );

                    com.github.mikephil.charting.data.LineData lineData = new com.github.mikephil.charting.data.LineData(set1);

                    lineData.setValueTextColor(Color.rgb(255, 255, 255));

                    chart.setData(lineData);

                    com.github.mikephil.charting.components.Description description = new com.github.mikephil.charting.components.Description();
                    description.setText("");
                    chart.getXAxis().setTextColor(Color.rgb(255, 255, 255));
                    chart.getAxisRight().setTextColor(Color.rgb(255, 255, 255));

                    chart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                            return String.format("%d", (int)value);
                        }
                    });

                    chart.getAxisRight().setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                            return String.format("%d", (int)value);
                        }
                    });

                    // Only the right axis carries the scale and the Min limit line.
                    chart.getAxisLeft().setEnabled(false);
                    chart.setDescription(description);

                    try {
                        if (service.getAudioServer().getFileQueue().getCurrent() != null)
                        {
                            if (service.getAudioServer().getFileQueue().getCurrent().getBitRate() > 0) {
                                // Dividing by 8192 (8 × 1024) turns bits per second into kB/s, so
                                // 320,000 gives about 39.06 kB/s. The value is divided by 1024
                                // again when the chart is in MB/s, so the line matches the plotted
                                // unit.
                                float minSpeed = service.getAudioServer().getFileQueue().getCurrent().getBitRate() / 8192.0f;
                                if (showMB)
                                    minSpeed /= 1024.0f;
                                com.github.mikephil.charting.components.LimitLine ll = new com.github.mikephil.charting.components.LimitLine(minSpeed, "Min");
                                // Old limit lines are cleared before the new one is added, so only
                                // one Min line is shown. With no current track or a zero bit rate,
                                // the line is removed.
                                chart.getAxisRight().removeAllLimitLines();
                                chart.getAxisRight().addLimitLine(ll);
                            }
                            else
                                chart.getAxisRight().removeAllLimitLines();
                        }
                        else
                            chart.getAxisRight().removeAllLimitLines();
                    } catch (Exception err) {
                        // A failure while reading the queue only skips the Min line; the chart is
                        // still redrawn and the loop continues.
                        Progress.logE("m_fetchNewDataRunnable", err);
                    }

                    chart.getLegend().setTextColor(Color.rgb(255, 255, 255));

                    // Redraws the chart with the new data.
                    chart.invalidate();
                }

                // Schedules the next tick one second later.
                handler.postDelayed(m_fetchNewDataRunnable, 1000);
            } catch (Exception err) {
                Progress.appendErrorLog("Exception in m_fetchNewDataRunnable " + err);
            }
        }
    };

    /**
     * Carries samples across ticks, so one second's peak can come from an earlier tick. Each path
     * prunes entries older than 30 s.
     */
    List<SpeedSample> samples = new ArrayList<SpeedSample>();

    static class SpeedSample
    {
        /**
         * Milliseconds on the native path and System.nanoTime nanoseconds on the fallback path.
         */
        long timestamp;
        /**
         * Speed in kB/s.
         */
        float value;
        SpeedSample(long timestamp, float value)
        {
            this.timestamp = timestamp;
            this.value = value;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call the kept view is detached from its old parent, because a view that
        // already has a parent cannot be added to another.
        if (networkSpeedView != null) {
            ViewGroup parent = (ViewGroup) networkSpeedView.getParent();
            if (parent != null)
                parent.removeView(networkSpeedView);
        } else {
            networkSpeedView = inflater.inflate(LayoutIds.networkSpeedFragment,
                    container, false);
        }

        chart = networkSpeedView.findViewById(ViewIds.speedChart);
        // isIgnoringBatteryOptimizations exists only from API 23 (M). Older versions hide the
        // whole battery section.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            updateBatteryWarning();

            Chip batteryButton = networkSpeedView.findViewById(ViewIds.batteryOptimizationButton);
            batteryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

                        // Opens the system list of battery optimisation exemptions. The result
                        // callback in settingsLauncher updates the warning when the user returns.
                        settingsLauncher.launch(intent);
                    }
                    catch(Exception err)
                    {
                        Progress.logE("Fix it", err);
                    }
                }
            });
        }
        else
        {
            View v = networkSpeedView.findViewById(ViewIds.batteryOptimizationLayout);
            v.setVisibility(View.GONE);
        }
        return networkSpeedView;
    }

    /**
     * Needs the fragment attached to an activity. Once the app is exempt, the button and the text
     * are hidden.
     */
    private void updateBatteryWarning() {
        if ((Build.VERSION.SDK_INT) >= 23)
        {
            // Uses getActivity() without a null check, so this must only run while the fragment is
            // attached.
            PowerManager pm = (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
            boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getActivity().getPackageName());
            TextView text = networkSpeedView.findViewById(ViewIds.batteryOptimizationText);

            // An exempt app hides both the button and the text. Otherwise the text shows the label
            // and its "active" state.
            if (isIgnoringBatteryOptimizations) {
                networkSpeedView.findViewById(ViewIds.batteryOptimizationButton).setVisibility(View.GONE);
                text.setVisibility(View.GONE);
            } else
                text.setText(this.getString(StringIds.batteryOptimizationLabel) + ": " + this.getString(StringIds.batteryOptimizationActive));
        }
    }

    @Override
    public void onServiceBound()
    {
        try {
            Logger.logVerbose("onServiceConnected");
            // Starts the one-second loop at once. If the service is bound again while a tick is
            // still pending, a second loop can be posted.
            handler.postDelayed(m_fetchNewDataRunnable, 0);
        }
        catch(Exception err)
        {
        }
    }
}
