/*
 * Drives the Android side of audio output: it chooses between the standard AudioTrack path and the
 * native hi-res path of AudioServer, feeds a streaming AudioTrack from the native server on its
 * own thread, and can keep a silent track running on request. A caller first runs prepareOutput,
 * which picks the driver from preferences, sets the server's output type and pushes the usable
 * sample rates. It then runs setOptionsBeforePreparePlayback for the native options, then play,
 * and finally Stop. Static helpers read the driver, flag and format preferences and apply
 * per-device defaults chosen by Build.BRAND and Build.MODEL checks. The playState and silentState
 * fields are the handshake between caller threads and the worker threads: a caller requests a stop
 * and then polls until the worker reports it has stopped.
 */
package com.talridex.usbaudioplayershared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioMixerAttributes;
import android.media.AudioTrack;
import android.os.Build;
import android.preference.PreferenceManager;

import com.talridex.usbplayernative.AudioServer;
import com.talridex.usbplayernative.IntVector;
import com.talridex.usbplayernative.OutputDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Extends Thread, but all playback work runs on the separate threads created in startAudioTrack
 * and playSilence. The instance is also the monitor that guards reads and writes of the two state
 * fields.
 */
public class AudioPlayer extends Thread {

    /**
     * Counts how often readHiresFlagsPref has zeroed a flag value of 2097152 or 4194304. Only the
     * erases made while the count is 0, 10, 20 and so on are logged, so repeated preference reads
     * do not flood the error log. The field is static, so all instances share the count.
     */
    static int mqaFlagEraseCount;
    /**
     * The track used by the standard path. startAudioTrack releases any previous track before
     * building a new one. The playback thread reads this field for every write and releases the
     * track when its loop ends. Stop() checks it for null to decide whether a standard-path thread
     * may need waiting for.
     */
    private volatile AudioTrack m_audioTrack;
    // Play states: 103 = playing, 101 = stop requested, 102 = stopped
    private volatile int playState = 102;
    /**
     * Takes the same three values as playState, but for the legacy silence thread in playSilence.
     * That thread sets 103 once its track plays and 102 after release. stopSilence writes 101 to
     * ask it to finish.
     */
    private volatile int silentState = 102;
    /**
     * Sample format of the standard-path track. Only ENCODING_PCM_16BIT and ENCODING_PCM_FLOAT are
     * handled by the frame arithmetic and the write loop. updateEncodingFormat sets it in the
     * constructor and again in play(). prepareOutput forces it to float when useSamsungFloatOutput
     * holds.
     */
    private int encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * True while prepareOutput has selected the native AudioServer path (driver method 1). It
     * sends Stop() to audioServer.stop and makes setOptionsBeforePreparePlayback send native
     * options. Stop() clears it, so prepareOutput must run again before the next native session.
     */
    private boolean hiResMode = false;
    /**
     * The native server. It supplies PCM frames to the playback thread and receives the output
     * type, the sample-rate list and the native options chosen in this class.
     */
    private volatile AudioServer audioServer;
    private MediaPlaybackService playbackService;

    /**
     * Registers this player and the service with the native server before any other setup, then
     * derives the initial encoding and sets the native hi-res volume to unity, 1.0.
     */
    public AudioPlayer(AudioServer audioServer, MediaPlaybackService playbackService)
    {
        this.audioServer = audioServer;
        this.playbackService = playbackService;

        this.audioServer.setJavaAudioPlayerObject(this, playbackService);
        // updateEncodingFormat reads playbackService, so this call must come after the field
        // assignments above.
        updateEncodingFormat();

        audioServer.setHiResVolume(1.0f);
    }

    /**
     * Reads under the instance lock, the same lock that setPlayState takes, so callers and the
     * playback thread agree on a single state value.
     */
    private int getPlayState()
    {
        synchronized (this)
        {
            return playState;
        }
    }

    /**
     * Requires a brand that starts with the prefix shown, API 29 or later, and a model that starts
     * with "SM-", is longer than seven characters and does not have 'A' at index 3. The model must
     * then have N or F at index 7, or N at index 3, or be exactly SM-G9600. For an eight-character
     * model such as SM-G000F, index 3 is G and index 7 is F, so it matches. The length test keeps
     * charAt(7) in range.
     */
    static boolean isSamsungSdk29Model(){
        return Build.BRAND.startsWith("samsung") && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) &&
                (Build.MODEL.startsWith("SM-") && Build.MODEL.length()>7 && Build.MODEL.charAt(3) != 'A' && (Build.MODEL.charAt(7) == 'N' || Build.MODEL.charAt(7) == 'F' || Build.MODEL.charAt(3) == 'N' || Build.MODEL.contentEquals("SM-G9600")));
    }

    /**
     * Reads under the same lock as getSilentState's writer, setSilentState. playSilence,
     * stopSilence and the silence loop all use it.
     */
    private int getSilentState()
    {
        synchronized (this)
        {
            return silentState;
        }
    }

    /**
     * Every term is a startsWith test, so each entry also covers longer model strings that begin
     * with it. The brand test uses the same prefix as isSamsungSdk29Model.
     */
    private static boolean isSamsungFlagshipModel()
    {
        return Build.BRAND.startsWith("samsung") && (Build.MODEL.startsWith("SM-G9700")||Build.MODEL.startsWith("SM-G970F")||Build.MODEL.startsWith("SM-G950W")||Build.MODEL.startsWith("SM-G960U")||Build.MODEL.startsWith("SM-G9600")||Build.MODEL.startsWith("SM-G970U")||Build.MODEL.startsWith("SM-G970W")||Build.MODEL.startsWith("SM-G9750")||Build.MODEL.startsWith("SM-G975U")||Build.MODEL.startsWith("SM-G975W")||Build.MODEL.startsWith("SM-G9730")||Build.MODEL.startsWith("SM-G973F")||Build.MODEL.startsWith("SM-G973U")||Build.MODEL.startsWith("SM-G973W")||Build.MODEL.startsWith("SM-G977U")||Build.MODEL.startsWith("SM-G9860")||Build.MODEL.startsWith("SM-G988B")||Build.MODEL.startsWith("SM-G9880")||
                Build.MODEL.startsWith("SM-N970U")||Build.MODEL.startsWith("SM-N975F")||Build.MODEL.startsWith("SM-N975W")||Build.MODEL.startsWith("SM-N976V")||Build.MODEL.startsWith("SM-N986B")||Build.MODEL.startsWith("SM-N986N")||Build.MODEL.startsWith("SM-N986U1")||Build.MODEL.startsWith("SM-A516U")||Build.MODEL.startsWith("SM-A525")||Build.MODEL.startsWith("SM-A705YN")||Build.MODEL.startsWith("SM-A715F")||Build.MODEL.startsWith("SM-A526")||Build.MODEL.startsWith("SM-G996B")||Build.MODEL.startsWith("SM-G998")||Build.MODEL.startsWith("SM-T976B")||Build.MODEL.startsWith("SM-C9000") ||
                Build.MODEL.startsWith("SM-F916B")||Build.MODEL.startsWith("SM-F926B")||Build.MODEL.startsWith("SM-F936")||Build.MODEL.startsWith("SM-F711B")||Build.MODEL.startsWith("SM-F721B")||Build.MODEL.startsWith("SM-F731B")||Build.MODEL.startsWith("SM-X800")||Build.MODEL.startsWith("SM-X900")||Build.MODEL.startsWith("SM-G780F")||Build.MODEL.startsWith("SM-G780G")||Build.MODEL.startsWith("SM-S901")||Build.MODEL.startsWith("SM-S906")||Build.MODEL.startsWith("SM-S918B")||Build.MODEL.startsWith("SM-S916")||Build.MODEL.startsWith("SM-S911B")||
                Build.MODEL.startsWith("SM-S926")||Build.MODEL.startsWith("SM-S928")||
                Build.MODEL.startsWith("SM-A336E")||Build.MODEL.startsWith("SM-G736B")
                );
    }

    /**
     * Keeps each candidate rate for which AudioTrack.getMinBufferSize returns a positive size for
     * stereo output in the given encoding. The platform reports unsupported combinations with
     * negative error codes. Rates are appended in the order given, so the caller controls the
     * order of the list. The service argument is not read.
     */
    private static void addSupportedRates(Vector<Integer> l_allSampleRates, int commonRates[], int encoding, MediaPlaybackService mediaPlaybackService)
    {
        try
        {
            for (int rate : commonRates) {
                int bufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, encoding);
                if (bufferSize > 0)
                    l_allSampleRates.add(rate);
            }
        }
        catch(Exception ex)
        {
            Logger.logVerbose("Exception in getAvailableSampleRates(): " + ex);
            // If probing throws, the rates added so far are discarded and the list becomes 44100
            // alone, so a failed probe never leaves a partial list.
            l_allSampleRates.clear();
            l_allSampleRates.add(44100);
        }
    }

    /**
     * Prefix match under the same brand-prefix test as the other checks in this family.
     * getAvailableSampleRates, isSamsungHiResModel and getDefaultHiResFlags all consult it.
     */
    private static boolean isSamsungG965Model()
    {
        return Build.BRAND.startsWith("samsung") && (
                Build.MODEL.startsWith("SM-A705FN") ||
                        Build.MODEL.startsWith("SM-G965U") ||
                        Build.MODEL.startsWith("SM-G965W") ||
                        Build.MODEL.startsWith("SM-G9650") ||
                        Build.MODEL.startsWith("SM-G9658") ||
                        Build.MODEL.startsWith("SM-G950U") ||
                        Build.MODEL.startsWith("SM-G955U") ||
                        Build.MODEL.startsWith("SM-G955W") ||
                        Build.MODEL.startsWith("SM-G9550") ||
                        Build.MODEL.startsWith("SM-N960")
        );
    }

    /**
     * Probes four fixed locations in order and returns the absolute path of the first one that
     * exists. It returns an empty string, not null, when none exists, so callers must test for the
     * empty string.
     */
    public static String findAudioPolicyConfig()
    {
        File audioPolicyConfigFile = new File("/system/etc/audio_policy_configuration.xml");
        if (!audioPolicyConfigFile.exists())
            audioPolicyConfigFile = new File("/system/vendor/etc/audio_policy_configuration.xml");
        if (!audioPolicyConfigFile.exists())
            audioPolicyConfigFile = new File("/system/vendor/audio_policy_configuration.xml");
        if (!audioPolicyConfigFile.exists())
            audioPolicyConfigFile = new File("/vendor/etc/audio/audio_policy_configuration.xml");

        if (audioPolicyConfigFile.exists())
            return audioPolicyConfigFile.getAbsolutePath();

        return "";
    }

    /**
     * The brand is matched with contains, so any brand string that holds that text qualifies. The
     * model must equal one name or contain the other.
     */
    private static boolean isSharpAquosModel()
    {
        return Build.BRAND.contains("Sharp") && (Build.MODEL.contentEquals("SHV34") || Build.MODEL.contains("Aquos R") ) ;
    }

    /**
     * Checks a single path and follows the same empty-string-when-absent contract as
     * findAudioPolicyConfig.
     */
    public static String findAudioPolicyConfigInAudioDir()
    {
        File audioPolicyConfigFile = new File("/system/etc/audio/audio_policy_configuration.xml");
        if (audioPolicyConfigFile.exists())
            return audioPolicyConfigFile.getAbsolutePath();

        return "";
    }

    static boolean isSonimXp8800()
    {
        return Build.BRAND.contentEquals("Sonim") && Build.MODEL.contentEquals("XP8800");
    }

    /**
     * Checks a single vendor path and returns an empty string when the file is absent.
     */
    public static String findVendorAudioPolicyConfig()
    {
        File audioPolicyConfigFile = new File("/system/vendor/etc/audio/audio_policy_configuration.xml");
        if (audioPolicyConfigFile.exists())
            return audioPolicyConfigFile.getAbsolutePath();

        return "";
    }

    /**
     * The brand must match exactly and case-sensitively. Two models must match exactly and the
     * others match by prefix, so suffixed variants of those prefixes also count.
     */
    public static boolean isSonyWalkmanModel()
    {
        return (Build.BRAND.contentEquals("SonyAudio") &&                 (Build.MODEL.contentEquals("NW-A100Series") ||
                Build.MODEL.startsWith("NW-A300") ||
                Build.MODEL.contentEquals("NW-WM1AM2") ||
                Build.MODEL.contentEquals("NW-ZX500Series") ||
                Build.MODEL.startsWith("NW-ZX700")
        ));
    }

    /**
     * Checks a single path with a different file name and returns an empty string when the file is
     * absent.
     */
    public static String findSecAudioPolicyConfig()
    {
        File audioPolicyConfigFile = new File("/system/vendor/etc/audio_policy_configuration_sec.xml");
        if (audioPolicyConfigFile.exists())
            return audioPolicyConfigFile.getAbsolutePath();

        return "";
    }

    /**
     * Two brand groups, each with its own exact model names. A model counts only under the brand
     * it is listed with.
     */
    private static boolean isSonyKddiModel() {
        return (Build.BRAND.contentEquals("Sony") && (Build.MODEL.contentEquals("F8332")|| Build.MODEL.contentEquals("Xperia Z3 Tablet Compact LTE"))) ||
                (Build.BRAND.contentEquals("KDDI") && (Build.MODEL.contentEquals("SOV35") || Build.MODEL.contentEquals("SOV40") || Build.MODEL.contentEquals("SCV35") || Build.MODEL.contentEquals("SOV38")))
                ;
    }

    /**
     * Checks a single path and returns an empty string when the file is absent, like the other
     * finders.
     */
    public static String findBaseAudioPolicyConfig() {
        File audioPolicyConfigFile = new File("/system/vendor/etc/audio_policy_configuration_base.xml");
        if (audioPolicyConfigFile.exists())
            return audioPolicyConfigFile.getAbsolutePath();

        return "";
    }

    /**
     * Four brand groups: one exact brand with mostly exact models and a few prefixes, and three
     * brands matched with contains, each with its own model list. It feeds the hi-res default,
     * flag default 1, the eight-rate table in getAvailableSampleRates and, for every model but
     * one, format 3 in getHiResDriverFormat.
     */
    private static boolean isSonyDocomoModel() {
        return (Build.BRAND.contentEquals("Sony") && (Build.MODEL.contentEquals("G8441") || Build.MODEL.contentEquals("G8141") || Build.MODEL.contentEquals("G8142") || Build.MODEL.contentEquals("G8341") || Build.MODEL.contentEquals("H8266") || Build.MODEL.contentEquals("H8296")
                || Build.MODEL.contentEquals("702SO")||Build.MODEL.contentEquals("H3113")||Build.MODEL.contentEquals("H3123")
                || Build.MODEL.contentEquals("H8324") || Build.MODEL.contentEquals("H9436")
                || Build.MODEL.contentEquals("XQ-AT42") || Build.MODEL.contentEquals("XQ-AT51") || Build.MODEL.contentEquals("XQ-AT52") || Build.MODEL.contentEquals("XQ-BT52")
                || Build.MODEL.contentEquals("XQ-BQ52") || Build.MODEL.contentEquals("XQ-AS52") || Build.MODEL.contentEquals("XQ-BC52") || Build.MODEL.contentEquals("XQ-BC62")
                || Build.MODEL.contentEquals("XQ-BC72") || Build.MODEL.startsWith("XQ-BE62") || Build.MODEL.startsWith("XQ-CT5") || Build.MODEL.contentEquals("XQ-AT72")
                || Build.MODEL.contentEquals("XQ-CC72") || Build.MODEL.contentEquals("XQ-CT62") || Build.MODEL.contentEquals("XQ-CT72") || Build.MODEL.contentEquals("XQ-CQ62") || Build.MODEL.contentEquals("XQ-DQ54")
                || Build.MODEL.contentEquals("XQ-DQ62") || Build.MODEL.contentEquals("XQ-DQ72") || Build.MODEL.contentEquals("XQ-AS72")

                || Build.MODEL.contentEquals("J8110") || Build.MODEL.contentEquals("J9110") || Build.MODEL.contentEquals("J9210") || Build.MODEL.contentEquals("G8342"))) ||
                (Build.BRAND.contains("docomo") &&
                        (Build.MODEL.contentEquals("SO-01K")|| Build.MODEL.contentEquals("SO-02K")||Build.MODEL.startsWith("SO-04")||Build.MODEL.startsWith("SO-51")
                                || Build.MODEL.contentEquals("SO-02J"))) ||
                (Build.BRAND.contains("dtab(Fujitsu)")
                        && (Build.MODEL.contentEquals("d-41A")) ) ||
                (Build.BRAND.contains("KDDI")
                        && (Build.MODEL.startsWith("SOG0")) ) ;
    }

    private static boolean isBphoneB1114(){
        return Build.BRAND.contentEquals("Bphone") && Build.MODEL.contentEquals("Bphone B1114");
    }

    private static boolean isSonyE6653(){
        return Build.BRAND.contentEquals("Sony") && Build.MODEL.contentEquals("E6653");
    }

    private static boolean isBqAquarisX(){
        return Build.BRAND.contentEquals("bq") && (Build.MODEL.contentEquals("Aquaris X2") || Build.MODEL.contentEquals("Aquaris X Pro"));
    }

    /**
     * Exact brand and model. getDefaultHiResFlags gives this device its own default of 8 near the
     * end of its chain.
     */
    static boolean isQcomMsm8909go(){
        return Build.BRAND.contentEquals("qcom") && Build.MODEL.contentEquals("msm8909go");
    }

    /**
     * True when the AudioManager reports SCO or A2DP routing as on, and false when the audio
     * service is unavailable. getHiResDriverFlagsSetting uses it to clear the flags,
     * getEstimatedMqaRate uses it to skip the estimate, and setOptionsBeforePreparePlayback passes
     * it on as a native option.
     */
    static boolean isBluetoothAudioOn(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager != null && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()));
    }

    /**
     * Matches on the model alone, with no brand check, and mostly by substring, so a model string
     * that contains any listed code anywhere qualifies. It overlaps isLGV30.
     * getAvailableSampleRates tests it first, so those models get the nine common rates from 22050
     * to 352800 rather than the list that ends at 384000.
     */
    static boolean isLgV30Family()
    {
        return Build.MODEL.startsWith("LG-H93")
                ||
                Build.MODEL.startsWith("LGM-V300")
                ||
                Build.MODEL.startsWith("V300")
                ||
                Build.MODEL.contains("LS998")
                ||
                Build.MODEL.contains("LS996")
                ||
                Build.MODEL.contains("VS996")
                ||
                Build.MODEL.contains("US998")
                ||
                Build.MODEL.contains("H933")
                ||
                Build.MODEL.contains("H932PR")
                ||
                Build.MODEL.contains("LG-US998")
                ||
                Build.MODEL.contains("L-01K");
    }

    static boolean isCatS61()
    {
        // Prefix match on the model under an exact brand. Several rate and flag tables in this
        // class list this device.
        return Build.BRAND.contentEquals("Cat") && (Build.MODEL.startsWith("S61")  );
    }

    private static boolean isVsmartModel()
    {
        return (Build.BRAND.contentEquals("vsmart") && (Build.MODEL.contentEquals("Joy 3") || Build.MODEL.contentEquals("Live")))
                ;
    }

    /**
     * Exact model names under an exact brand. getHiResDriverFormat gives these models format 4,
     * and setOptionsBeforePreparePlayback passes true as the last native option for them.
     */
    static boolean isCayinModel()
    {
        return (Build.BRAND.contentEquals("Cayin") && (Build.MODEL.contentEquals("N6MK2")|| Build.MODEL.contentEquals("N7")||Build.MODEL.contentEquals("N8ii") || Build.MODEL.contentEquals("N30LE")));
    }

    /**
     * Exact brand and exact model only. getDefaultHiResFlags gives this model 8193.
     */
    private static boolean isWikoLiteModel(){
        return Build.BRAND.contentEquals("WIKO") &&
                Build.MODEL.contentEquals("WIM Lite")
                ;
    }

    // Devices for which the hi-res driver is enabled by default
    static boolean supportsHiResDriver()
    {
        // A plain OR of the device checks, some of which test Build.MODEL or Build.BRAND directly
        // with no brand guard. Besides setting the first-start default, getHiResDriverFlagsSetting
        // and getHiResDriverFormat use the parsed policy-file values as a fallback only when this
        // returns false. Adding a device here therefore also turns those fallbacks off for it.
        return isLGV30() || isLGV20() || isPioneerOrOnkyo() || isLgG6() || isHtcOneA9() || isHtc10Or11()
                || isXiaomiDirectPcmModel() || isSonyDocomoModel() || isSonyE6653() || isSonyKddiModel()
                || isSonyWalkmanModel() || isWikoLiteModel() || isLgQSeries() || isMotorolaLegacyModel()
                || isHonorDukL09() || isLeEcoLex820() || isNokiaModel() || isiBassoModel() || isQcomMsm8909go()
                || isBphoneB1114() || isSharpAquosModel() || isSonimXp8800() || isDocomoF02h() || isLGG8()
                || isCayinModel() || isLgTp260() || isMeizu16() || isBqAquarisX() || isVsmartModel() || isRealmeModel()
                || Build.MODEL.startsWith("LG-H96") || Build.MODEL.contentEquals("VS990")
                || Build.MODEL.contentEquals("DP-CMX1") || Build.MODEL.startsWith("Lenovo P2")
                || Build.MODEL.startsWith("Lenovo X3") || Build.MODEL.contentEquals("HUAWEI CAN-L11")
                || isFiiOX5OrX7() || isFiiOM() || isLenovoZ5Model() || isShanling() || isZukZ2() || isZteA2017Model()
                || isZteA2020() || isCatS61() || isOppoModel() || isNubiaNx659j() || isNubiaNx531j() || isHibyModel()
                || isLGV60() || isLetvX900() || isHuaweiEleOrStk() || isHonorColL29() || isHuaweiMhaL29()
                || Build.MODEL.contentEquals("vivo 1720") || Build.MODEL.startsWith("vivo 1725")
                || Build.BRAND.contentEquals("OnePlus") || isHonorCorL29() || isHonorStfL09()
                || Build.BRAND.contentEquals("essential") || isXiaomiDirectModel() || isSamsungHiResModel()
                || isIqooModel() || isFairphone4() || isSamsungBudgetModel() || isSamsungSdk29Model()
                || isSamsungFlagshipModel() || isPocoModel() || isAsus() || isSamsungA5xModel()
                || isMotorolaNewModel() || isTempotecMQA() || isHisenseHlte202n() || isVivoModel();
    }

    /**
     * The brand is lowercased before comparison, so its case does not matter, and blackshark is
     * accepted along with the two other brands. Most model tests are case-sensitive prefixes,
     * except the few that change the model's case first. One model also requires API 28 or later.
     */
    private static boolean isXiaomiDirectModel()
    {
        String brand = Build.BRAND.toLowerCase();
        if (brand.contentEquals("xiaomi") || brand.contentEquals("redmi") || brand.contentEquals("blackshark"))
        {
            return Build.MODEL.contentEquals("MI 6") ||
                    Build.MODEL.startsWith("MI 8") ||
                    Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("MI 9") ||
                    Build.MODEL.startsWith("Mi A") ||
                    Build.MODEL.contentEquals("Mi MIX 2") ||
                    Build.MODEL.contentEquals("Mi MIX 3") ||
                    Build.MODEL.contentEquals("Redmi Note 6 Pro") ||
                    Build.MODEL.startsWith("Redmi Note 7") ||
                    Build.MODEL.startsWith("Redmi Note 8") ||
                    Build.MODEL.startsWith("Redmi Note 5") ||
                    Build.MODEL.startsWith("Redmi Note 9") ||
                    Build.MODEL.startsWith("Redmi Note 10") ||
                    Build.MODEL.startsWith("Mi Note 10") ||
                    Build.MODEL.startsWith("Redmi 7") ||
                    Build.MODEL.startsWith("Redmi S2") ||
                    Build.MODEL.startsWith("MI CC") ||
                    Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("REDMI K20") ||
                    Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("REDMI K30") ||
                    Build.MODEL.startsWith("Redmi 5A") ||
                    Build.MODEL.toLowerCase().startsWith("redmi 8") ||
                    Build.MODEL.startsWith("MIX") ||
                    Build.MODEL.startsWith("POCO F1") ||
                    Build.MODEL.startsWith("M2007J20") ||
                    Build.MODEL.startsWith("M2007J3S") ||
                    Build.MODEL.startsWith("M2007J17") ||
                    Build.MODEL.startsWith("M2002J9G") ||
                    Build.MODEL.startsWith("M2007J3SG") ||
                    Build.MODEL.startsWith("M2101K") ||
                    Build.MODEL.startsWith("M2102K1") ||
                    Build.MODEL.startsWith("M2012") ||
                    Build.MODEL.startsWith("Mi 10") ||
                    Build.MODEL.startsWith("2107113S") ||
                    Build.MODEL.startsWith("21051182") ||
                    (Build.MODEL.startsWith("Mi Note 3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ||
                    Build.MODEL.startsWith("POCOPHONE F1") ||
                    Build.MODEL.startsWith("SHARK KLE-H0") ||
                    Build.MODEL.startsWith("SHARK PAR-H0") ||
                    Build.MODEL.startsWith("SHARK PRS-H0") ||
                    Build.MODEL.startsWith("2109119DG") ||
                    Build.MODEL.startsWith("23049RAD8C") ||
                    Build.MODEL.startsWith("220111") ||
                    Build.MODEL.startsWith("220812");
        }
        // Any brand outside the three accepted ones ends here without testing the model.
        return false;
    }

    private static boolean isFairphone4() {
        return Build.BRAND.contentEquals("Fairphone")
                && Build.MODEL.contentEquals("FP4");
    }

    /**
     * Overlaps heavily with isXiaomiDirectModel but accepts only two brands. getDefaultHiResFlags
     * tests isXiaomiDirectModel first and returns 1 for it, so only models found in this list
     * alone reach the later 8193 branch.
     */
    private static boolean isXiaomiDirectPcmModel() {
        return (
                (
                        Build.BRAND.toLowerCase().contentEquals("xiaomi")
                                ||
                                Build.BRAND.toLowerCase().contentEquals("redmi"))
                        &&
                        (
                        Build.MODEL.startsWith("MI MAX") ||
                                Build.MODEL.startsWith("MI PAD 4") ||
                                Build.MODEL.startsWith("MI 4") ||
                                Build.MODEL.startsWith("MI 5") ||
                                Build.MODEL.startsWith("MIX") ||
                                Build.MODEL.contentEquals("Mi MIX 2") ||
                                Build.MODEL.contentEquals("Mi MIX 3") ||
                                Build.MODEL.startsWith("POCOPHONE F1")  ||
                                Build.MODEL.startsWith("POCO F1")  ||
                                Build.MODEL.contentEquals("MI 6") ||

                                Build.MODEL.startsWith("MI 8")  ||
                                Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("MI 9") ||
                                Build.MODEL.startsWith("Mi A") ||
                                Build.MODEL.startsWith("MI CC") ||

                                Build.MODEL.contentEquals("Mi Note 3")  ||
                                Build.MODEL.startsWith("Redmi 5")  ||
                                Build.MODEL.startsWith("Redmi 6")  ||
                                Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("REDMI K20")  ||
                                Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("REDMI K30")  ||
                                Build.MODEL.startsWith("Redmi 7")  ||
                                Build.MODEL.toLowerCase().startsWith("redmi 8")  ||
                                Build.MODEL.contentEquals("Redmi Note 6 Pro")  ||
                                Build.MODEL.contentEquals("Redmi Note 7")  ||
                                Build.MODEL.startsWith("Redmi Note 8")  ||
                                Build.MODEL.startsWith("Redmi Note 3")||
                                Build.MODEL.startsWith("Redmi Note 5")||
                                Build.MODEL.startsWith("Redmi Note 9")||
                                Build.MODEL.startsWith("Redmi Note 10")||
                                Build.MODEL.startsWith("Mi Note 10")||
                                Build.MODEL.startsWith("Redmi 4")||
                                Build.MODEL.startsWith("Redmi S2")||
                                Build.MODEL.startsWith("Redmi Y1")||
                                Build.MODEL.startsWith("Redmi Note 4")
                        )
               )
                ;
    }

    /**
     * Brand is compared in lower case. X5 must match exactly, while X7 is a prefix.
     */
    static boolean isFiiOX5OrX7()
    {
        return Build.BRAND.toLowerCase().contentEquals("fiio") && (Build.MODEL.contentEquals("X5") || Build.MODEL.startsWith("X7"));
    }

    private static boolean isZteA2017Model()
    {
        return Build.BRAND.contentEquals("ZTE") && (Build.MODEL.startsWith("ZTE A2017") || Build.MODEL.startsWith("ZTE B2017") || Build.MODEL.startsWith("Z982"));
    }

    /**
     * Matches a generic chip-vendor brand with a model prefix, unlike isFiiOM, which tests the
     * model in lower case.
     */
    static boolean isQtiFiiO()
    {
        return Build.BRAND.contentEquals("qti") && Build.MODEL.startsWith("FiiO");
    }

    private static boolean isZteA2020()
    {
        return Build.BRAND.contentEquals("ZTE") && Build.MODEL.startsWith("ZTE A2020");
    }

    private static boolean isDocomoF02h()
    {
        return Build.BRAND.contentEquals("DOCOMO") && Build.MODEL.contentEquals("F-02H");
    }

    /**
     * Accepts two brand strings, one of them the generic Android brand, and matches model
     * prefixes. isiBassoWithMQA is the narrower list that accepts only the exact vendor brand.
     */
    static boolean isiBassoModel()
    {
        return (Build.BRAND.contentEquals("Android") || Build.BRAND.contentEquals("iBasso")) &&
                (Build.MODEL.startsWith("DX150") || Build.MODEL.startsWith("DX160") || Build.MODEL.startsWith("DX170") || Build.MODEL.startsWith("DX200")
                        || Build.MODEL.startsWith("DX220") || Build.MODEL.startsWith("DX240") || Build.MODEL.startsWith("DX260")
                        || Build.MODEL.startsWith("DX300") || Build.MODEL.startsWith("DX320"));
    }

    /**
     * && binds tighter than ||, so the two prefix terms match under any brand, and only the
     * exact-model term requires the brand.
     */
    private static boolean isHtc10Or11()
    {
        return Build.MODEL.startsWith("HTC 10") || Build.MODEL.startsWith("HTC 11")
                || Build.BRAND.contentEquals("htc") && Build.MODEL.contentEquals("HTC 2PS6200");
    }

    private static boolean isIqooModel()
    {
        // Exact brand with three exact model names.
        return Build.BRAND.contentEquals("iQOO") && (Build.MODEL.contentEquals("I2011") || Build.MODEL.contentEquals("I2216") || Build.MODEL.contentEquals("I1927"));
    }

    private static boolean isHtcOneA9()
    {
        return Build.MODEL.startsWith("HTC One A9");
    }

    /**
     * Exact brand with model prefixes. getDefaultHiResFlags gives these models 1.
     */
    private static boolean isLgQSeries() {
        return Build.BRAND.contentEquals("lge") &&
                (Build.MODEL.startsWith("LM-Q610")
                    ||
                Build.MODEL.startsWith("LM-Q710")
                    ||
                Build.MODEL.startsWith("LM-Q720")
                    ||
                Build.MODEL.startsWith("LM-Q815K")
                    ||
                        Build.MODEL.startsWith("LM-Q850")
                        ||
                        Build.MODEL.startsWith("LM-Q910")
                        ||
                        Build.MODEL.startsWith("LM-Q925")
                        ||
                        Build.MODEL.startsWith("LM-Q927")
                )
                ;
    }

    /**
     * True only when getDriverMethod resolves to 1, so the result already includes the downgrades
     * that method applies for Bluetooth routing and for the devices that need a wired headset.
     */
    static boolean usesHiResDriver(SharedPreferences sharedPref, Context context)
    {
        return (getDriverMethod(sharedPref, context)==1);
    }

    /**
     * Operator precedence binds the SDK test to the R5 prefix only. An R5 model needs API 27
     * (O_MR1) or later, while the other prefixes match on any release. The brand is lowercased and
     * tested as a prefix.
     */
    static boolean isHibyModel()
    {
        return Build.BRAND.toLowerCase().startsWith("hiby") &&
                (Build.MODEL.startsWith("R5") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 || Build.MODEL.startsWith("R6") || Build.MODEL.startsWith("RS6")
                        || Build.MODEL.startsWith("RS8") || Build.MODEL.startsWith("R8") || Build.MODEL.startsWith("M300"));
    }

    /**
     * The same list as isHibyModel without the M300 prefix, including the same version gate on R5.
     */
    static boolean isHibyRs8Family()
    {
        return Build.BRAND.toLowerCase().startsWith("hiby") &&
                (Build.MODEL.startsWith("R5") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 || Build.MODEL.startsWith("R6") || Build.MODEL.startsWith("RS6")
                        || Build.MODEL.startsWith("RS8") || Build.MODEL.startsWith("R8"));
    }

    /**
     * Values outside 0..1 are ignored without any error. The value is stored as a string because
     * getDriverMethod reads it with getString. apply() updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    static void setDriverMethod(SharedPreferences sharedPref, int driverMethod)
    {
        if (driverMethod >= 0 && driverMethod <= 1)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("AndroidDriverMethod", Integer.toString(driverMethod));
            editor.apply();
        }
    }

    /**
     * Selects the models that get the highest estimate in getEstimatedMqaRate. It is tested there
     * before isHibyRs8Family, whose list also covers RS8.
     */
    static boolean isHibyRs8OrR6III()
    {
        return Build.BRAND.toLowerCase().startsWith("hiby") && (Build.MODEL.startsWith("RS8") || Build.MODEL.contentEquals("R6III"));
    }

    /**
     * Builds a throwaway 48 kHz 16-bit stereo track only to call setPreferredDevice(null) on it
     * and log the boolean result, then releases it at once. It does nothing below API 23, where
     * setPreferredDevice is unavailable, or when no output list is available.
     */
    @SuppressLint("NewApi")
    static void setAudioTrackOutputBackToDefault(Context context)
    {
        Progress.appendLog("setAudioTrackOutputBackToDefault");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS) != null)
            {
                // A non-positive minimum size means the platform rejects this format, so no track
                // is created.
                int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                if (minBufferSize <= 0)
                {
                    Progress.appendErrorLog("Couldn't set back to USB because negative buffer size");
                    return;
                }
                AudioTrack defaultTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                Progress.appendLog("res = " + defaultTrack.setPreferredDevice(null));
                defaultTrack.release();
            }
        }
    }

    static boolean isHisenseHlte202n()
    {
        return Build.BRAND.contentEquals("Hisense") && Build.MODEL.contentEquals("HLTE202N");
    }

    // When a USB device is attached, route the given track to the built-in speaker
    @SuppressLint("NewApi")
    private void setPreferredSpeakerDevice(MediaPlaybackService m_mediaPlaybackService, AudioTrack audioTrack)
    {
        // Does nothing below API 23, where routing preferences are unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            AudioManager manager = (AudioManager) m_mediaPlaybackService.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null)
            {
                AudioDeviceInfo[] adis = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                if (adis != null)
                {
                    // The first pass only checks whether any USB output is present. Without one,
                    // the track keeps its default routing and the second pass is skipped.
                    boolean foundUsb = false;
                    for (AudioDeviceInfo adi : adis)
                    {
                        if (adi != null)
                        {
                            if (adi.getType() == AudioDeviceInfo.TYPE_USB_DEVICE)
                            {
                                foundUsb = true;
                                break;
                            }
                        }
                    }
                    // Picks the first built-in speaker in the order the AudioManager returns
                    // devices. If none exists, the track is left unchanged.
                    if (foundUsb) {
                        for (final AudioDeviceInfo adi : adis) {
                            if (adi != null) {
                                if (adi.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                    audioTrack.setPreferredDevice(adi);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    static boolean isHonorDukL09() {
        return Build.BRAND.contentEquals("HONOR") && (Build.MODEL.contentEquals("DUK-L09"));
    }

    @SuppressLint("InlinedApi")
    private void updateEncodingFormat() {
        // Resets to 16-bit first so each call starts from the same default. The exact-brand test
        // that follows then keeps 16-bit for that brand whatever the service setting is.
        this.encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (Build.BRAND.contentEquals("FiiO"))
            return;

        if (!playbackService.isForce16BitAndroid())
        {
            boolean samsungS6OrNote5 = Build.MODEL.startsWith("SM-G925") || Build.MODEL.startsWith("SM-G920") || Build.MODEL.startsWith("SM-N920");
            // Float is chosen unless one of two model exclusions applies: the three prefixes above
            // on API 24 (N) or later, or the SM-T700 prefix on exactly API 23. The same three
            // prefixes on API 23 or lower still get float.
            if ((!samsungS6OrNote5 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && !(Build.MODEL.startsWith("SM-T700") && Build.VERSION.SDK_INT == Build.VERSION_CODES.M))
                this.encodingFormat = AudioFormat.ENCODING_PCM_FLOAT;
        }
    }

    /**
     * Parses the stored string and clamps it to 0..2, so "5" becomes 2 and "-1" becomes 0, while
     * non-numeric text keeps 0. The result selects the non-playback branch of
     * getAvailableSampleRates: 0 gives 44100 alone, 1 the native output rate, and 2 a probed list.
     */
    private static int getSampleRateMethod(SharedPreferences sharedPref)
    {
        String prefSet2 = sharedPref.getString("AndroidSampleRateMethod", "0");
        int sampleRateMethod = 0;
        try
        {
            sampleRateMethod = Integer.parseInt(prefSet2);
            if (sampleRateMethod < 0)
                sampleRateMethod = 0;
            else if (sampleRateMethod > 2)
                sampleRateMethod = 2;
        }
        catch(NumberFormatException e)
        {
            // Keep the default method
        }
        return sampleRateMethod;
    }

    static boolean isHonorCorL29() {
        return Build.BRAND.contentEquals("HONOR") && Build.MODEL.contentEquals("COR-L29");
    }

    static void setupFirstTimeDriver(SharedPreferences sharedPref)
    {
        // The first-start flag is cleared before the device check, so the check runs once per
        // preference store, whatever its outcome.
        boolean firstTimeStart = sharedPref.getBoolean("FirstTimeStart", true);
        if (firstTimeStart == true) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("FirstTimeStart", false);
            editor.apply();

            // Enable hiresdriver by default for compatible devices
            if (supportsHiResDriver())
            {
                Progress.appendErrorLog("Setting Android driver to HiRes");
                setDriverMethod(sharedPref, 1);
            }
        }
    }

    static boolean isHonorColL29() {
        return Build.BRAND.contentEquals("HONOR") && Build.MODEL.contentEquals("COL-L29");
    }

    static boolean isHonorStfL09() {
        return Build.BRAND.contentEquals("HONOR") && (Build.MODEL.contentEquals("STF-L09")
        );
    }

    static void savePlayAndroid(SharedPreferences sharedPref, boolean playAndroid)
    {
        // Written with apply(), so the value is visible in memory immediately and persisted in the
        // background.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("PlayAndroid", playAndroid);
        editor.apply();
    }

    private static boolean isHuaweiEleOrStk() {
        return Build.BRAND.contentEquals("HUAWEI") && (Build.MODEL.contentEquals("ELE-L29")
                || Build.MODEL.contentEquals("STK-LX3"));
    }

    /**
     * The playback thread writes 103 when it starts and 102 after release. Stop() writes 101, and
     * the thread also writes 101 itself when its track never initializes.
     */
    private void setPlayState(int newState)
    {
        synchronized (this)
        {
            playState = newState;
        }
    }

    private static boolean isHuaweiMhaL29() {
        return Build.BRAND.contentEquals("HUAWEI") && Build.MODEL.contentEquals("MHA-L29");
    }

    /**
     * The legacy silence thread writes 103 and 102 here, and stopSilence writes 101.
     */
    private void setSilentState(int newSilentState)
    {
        synchronized (this)
        {
            silentState = newSilentState;
        }
    }

    private static boolean isLgG6() {
        // Model prefixes only, with no brand test. getHiResDriverFormat gives these models format
        // 1 only below API 26.
        return Build.MODEL.startsWith("LG-H870") || Build.MODEL.startsWith("LGUS997")
                || Build.MODEL.startsWith("LGM-G600");
    }

    /**
     * Sizes, builds and starts a streaming stereo track at the given rate, hands it to a new
     * playback thread and returns at once. true means the thread was started, not that audio is
     * audible. Every false return happens before the thread exists.
     */
    private boolean startAudioTrack(int i_sampleRate)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(playbackService);

        // The platform minimum is in bytes. Frames are derived by dividing by the bytes per stereo
        // frame: 4 for 16-bit and 8 for float. For example, 3840 bytes is 960 frames in 16-bit or
        // 480 frames in float.
        int minBufferSizeBytes = AudioTrack.getMinBufferSize(i_sampleRate, AudioFormat.CHANNEL_OUT_STEREO, encodingFormat);
        int m_minBufferSizeFrames = 0;
        if (minBufferSizeBytes < 0) {
            Progress.appendErrorLog("ERROR: AudioTrack.getMinBufferSize: sr = " + i_sampleRate + ", enc = " + encodingFormat + ", res = " + minBufferSizeBytes);
            return false;
        }

        if (encodingFormat == AudioFormat.ENCODING_PCM_16BIT)
            m_minBufferSizeFrames = minBufferSizeBytes / 4;
        else if (encodingFormat == AudioFormat.ENCODING_PCM_FLOAT)
            m_minBufferSizeFrames = minBufferSizeBytes / 8;

        // The multiplier is 2, so a 3840-byte 16-bit minimum becomes a 7680-byte track buffer and
        // a transfer of 1920 frames per write.
        int bufferMultiplier =  getBufferMultiplier(sharedPref);

        int minBufferSizeBytes2 = minBufferSizeBytes * bufferMultiplier;

        int m_minBufferSizeFrames2 = m_minBufferSizeFrames * bufferMultiplier;

        // Makes the hardware volume keys on the current activity adjust the music stream this
        // track plays on. It is skipped when no activity is set.
        Activity activity = Progress.m_activity;
        if (activity != null)
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Any earlier track is released before the field is overwritten, so this object never
        // holds two standard-path tracks at once.
        if (m_audioTrack != null)
        {
            m_audioTrack.release();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                AudioManager audioManager = (AudioManager) playbackService.getSystemService(Context.AUDIO_SERVICE);

                // On API 34 and later this only logs when some output device offers a bit-perfect
                // mixer behaviour. It does not change how the track is built.
                if (audioManager!=null &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    for (AudioDeviceInfo audioDeviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                        for (AudioMixerAttributes audioMixerAttributes : audioManager.getSupportedMixerAttributes(audioDeviceInfo)) {
                            if (audioMixerAttributes.getMixerBehavior() == AudioMixerAttributes.MIXER_BEHAVIOR_BIT_PERFECT)
                                Progress.appendErrorLog("--> MBBP");
                        }
                    }
                }

                NativeAudioInit.noOp();

                // Builder path for API 23 and later: media usage, music content type, the chosen
                // encoding and rate, stereo channels, streaming mode and the multiplied buffer
                // size.
                m_audioTrack = AudioTrackBuilderFactory.createBuilder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(encodingFormat)
                                .setSampleRate(i_sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .build())
                        .setBufferSizeInBytes(minBufferSizeBytes2)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            }
            catch (Exception ex)
            {
                // Retry with a buffer of twice the minimum size
                if (bufferMultiplier > 0)
                {
                    minBufferSizeBytes2 = (minBufferSizeBytes2 / bufferMultiplier) * 2;
                    m_minBufferSizeFrames2 = (m_minBufferSizeFrames2 / bufferMultiplier) * 2;
                }
                try
                {
                    NativeAudioInit.noOp();

                    m_audioTrack = AudioTrackBuilderFactory.createBuilder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(encodingFormat)
                                    .setSampleRate(i_sampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                    .build())
                            .setBufferSizeInBytes(minBufferSizeBytes2)
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .build();

                }
                catch(Exception e2)
                {
                    // When the second build also throws, the rate and size are logged and a short
                    // toast is shown. false tells play() that no thread was started.
                    Progress.logE("startStandardAndroidAudioTrack 2, sr = " +  i_sampleRate + ", minBufferSizeBytes = " + minBufferSizeBytes2, e2);
                    ErrorReporter.showShortToast
                            (
                                    ScreenSlidePagerActivity.m_activity,
                                    "Could not start playback through standard Android driver!"
                            );
                    return false;
                }
            }
        }
        else {
            // Legacy constructor for API levels below 23. It reports failure through getState
            // rather than by throwing.
            m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    i_sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    encodingFormat, minBufferSizeBytes2,
                    AudioTrack.MODE_STREAM);

            if (m_audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
            {
                Progress.appendErrorLog("Creating AT failed, trying lower buffer size");
                // On failure the size is divided back to the platform minimum and one more track
                // is built. Its state is only logged here, and the playback thread checks it again
                // before playing.
                minBufferSizeBytes2 /= bufferMultiplier;
                m_minBufferSizeFrames2 /= bufferMultiplier;

                m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        i_sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                        encodingFormat, minBufferSizeBytes2,
                        AudioTrack.MODE_STREAM);
                Progress.appendErrorLog("New state = " + m_audioTrack.getState() + ", i_sampleRate = " + i_sampleRate);
            }
        }

        // Flushes before the thread starts so the stream begins from an empty buffer.
        m_audioTrack.flush();

        // Stops a zero size, which getMinBufferSize can return without a negative error code, from
        // producing empty sample arrays and zero-length writes.
        if (minBufferSizeBytes2 <= 0)
        {
            Progress.appendErrorLog("bufferSizeBytes was " + minBufferSizeBytes2 + "!");
            return false;
        }

        Progress.appendLog( "Android bufferSizeFrames = " + m_minBufferSizeFrames2);

        // Copied into final locals so the anonymous Runnable can capture them.
        final int bufferSizeBytes = minBufferSizeBytes2;
        final int bufferSizeFrames = m_minBufferSizeFrames2;

        // Actual playback thread.
        Thread playbackThread = new Thread( new Runnable()
        {
            @Override
            @SuppressLint("NewApi")
            public void run()
            {
                try
                {
                    if (audioServer !=null)
                        AudioServer.associateName("SAT");
                    // Both arrays are sized from the byte count. 7680 bytes gives 3840 shorts,
                    // which is 1920 stereo frames of 16-bit, or 1920 floats, which is 960 stereo
                    // frames. Only the array that matches encodingFormat is filled and written.
                    short[] shortBuffer = new short[bufferSizeBytes/2];
                    float[] floatBuffer = new float[bufferSizeBytes/4];

                    // Runs the feed loop at audio thread priority for the whole session.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                    // The state becomes 103 before play(), so any Stop() from this point on is
                    // seen by the loop condition.
                    setPlayState(103);

                    if (m_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    {
                        m_audioTrack.play();
                    }
                    else
                    {
                        Progress.appendErrorLog("AudioTrack was not initialized!");
                        // If the track is not yet initialized, its state is polled in 1 ms sleeps
                        // for up to 100 tries before the thread gives up.
                        for(int cnt = 0; cnt < 100; cnt++)
                        {
                            Thread.sleep(1);
                            if (m_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                                break;
                        }
                        if (m_audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                        {
                            // State 101 makes the feed loop below exit at once, so the thread goes
                            // straight to release and 102. Stop() on the UI thread waits for that
                            // 102.
                            setPlayState(101);
                            Progress.m_activity.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    Stop();
                                    Activity activity = Progress.m_activity;
                                    if (activity != null)
                                        ErrorReporter.showShortToast(activity, activity.getString(R.string.audioTrackNotInitialized));
                                }
                            });
                        }
                        else
                            m_audioTrack.play();
                    }

                    // Each pass pulls one buffer of bufferSizeFrames frames from the native server
                    // and writes it. The loop ends when the state leaves 103, when the server
                    // returns 0 or less, or on an unknown encoding.
                    while( getPlayState() == 103 )
                    {
                        int ret2 = 0;
                        if (encodingFormat == AudioFormat.ENCODING_PCM_16BIT)
                            ret2 = audioServer.getDataForNativePlayback(shortBuffer, bufferSizeFrames, false);
                        else
                            if (encodingFormat == AudioFormat.ENCODING_PCM_FLOAT)
                                ret2 = audioServer.getDataForNativePlaybackFloat(floatBuffer, bufferSizeFrames, false);
                            else
                            {
                                // Unknown format
                                ErrorReporter.showShortToast(Progress.m_activity, "Error: unknown format!");
                                break;
                            }

                        // A non-positive count from the server ends the loop, whether the song has
                        // finished or the read failed.
                        if (ret2 <= 0)
                        {
                            break; // End of song or issue
                        }

                        if (encodingFormat == AudioFormat.ENCODING_PCM_16BIT)
                        {
                            // Counts are array elements, not bytes: bufferSizeBytes/2 shorts. In
                            // streaming mode this overload blocks until all data is queued, so a
                            // shorter return is logged.
                            int ret = m_audioTrack.write(shortBuffer, 0, bufferSizeBytes/2);
                            if (ret != bufferSizeBytes/2)
                            {
                                Progress.appendErrorLog("INCORRECT RET: ret = " + ret);
                            }
                        }
                        else
                        if (encodingFormat == AudioFormat.ENCODING_PCM_FLOAT)
                        {
                            // The float overload needs an explicit write mode. WRITE_BLOCKING
                            // makes it wait like the short path. bufferSizeBytes/4 floats equals
                            // two samples per frame.
                            int ret = m_audioTrack.write(floatBuffer, 0, bufferSizeBytes/4, AudioTrack.WRITE_BLOCKING);
                            if (ret != bufferSizeBytes/4)
                            {
                                Progress.appendErrorLog("INCORRECT RET: ret = " + ret);
                            }
                        }
                    }

                    // Stop and flush happen only on an initialized track, but release always runs.
                    // After it the state becomes 102, which releases a waiting Stop() or play().
                    if (m_audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
                    {
                        Progress.appendLog("Stop AT");
                        m_audioTrack.stop();
                        m_audioTrack.flush();
                    }
                    else
                    {
                        Progress.appendErrorLog("Stopping audiotrack abnormally");
                    }
                    m_audioTrack.release();
                    setPlayState(102);

                    if (audioServer !=null)
                        AudioServer.removeTidFromLogStack();
                }
                catch( Exception e )
                {
                    // Any exception in the thread is reported through an error dialog. It skips
                    // the release and the state update above.
                    ErrorReporter.showExceptionDialog(Progress.m_activity, "in playback thread", e, true);
                }
            }
        }, "AT1");

        // Started last, after all sizes are checked. The method returns without waiting for
        // playback to begin.
        playbackThread.start();

        return true;
    }

    static boolean isLgTp260()
    {
                // Exact brand and model prefix. getDefaultHiResFlags does not list it, so its
                // flags come from preferences or from the parsed fallback.
                return Build.BRAND.contentEquals("lge")
                        &&
                        Build.MODEL.startsWith("LG-TP260")
                ;
    }

    static boolean isLeEcoLex820()
    {
        return Build.BRAND.startsWith("LeEco") && Build.MODEL.contentEquals("LEX820");
    }

    static boolean isLetvX900()
    {
        return Build.BRAND.contentEquals("Letv") && Build.MODEL.startsWith("X900");
    }

    /**
     * Only the first term checks the brand. Every other term is a model prefix tested under any
     * brand.
     */
    static boolean isAsus()
    {
        return (Build.BRAND.toLowerCase().contentEquals("asus") && Build.MODEL.startsWith("ZenFone Max Pro M1"))
                || Build.MODEL.startsWith("ASUS_X00T") || Build.MODEL.startsWith("ZB601") || Build.MODEL.startsWith("ZB602")
                || Build.MODEL.startsWith("ASUS_X01BDA") || Build.MODEL.startsWith("ASUS_I002D") || Build.MODEL.startsWith("ASUS_I003D")
                || Build.MODEL.startsWith("ASUS_I005D") || Build.MODEL.startsWith("ASUS_I006D") || Build.MODEL.startsWith("ASUS_I01WD")
                || Build.MODEL.startsWith("ASUS_AI2202") || Build.MODEL.startsWith("ZS590KS") || Build.MODEL.startsWith("ZS673KS")
                || Build.MODEL.startsWith("ZS676KS");
    }

    static boolean isFiiOM()
    {
        // The brand may be any of three strings, and the model is lowercased before the prefix
        // tests, so model case does not matter.
        return (Build.BRAND.toLowerCase().contentEquals("fiio") || Build.BRAND.contentEquals("Android") || Build.BRAND.contentEquals("qti"))
                && (Build.MODEL.toLowerCase().startsWith("fiio m1") || Build.MODEL.toLowerCase().startsWith("fiio r"));
    }

    /**
     * Requires isFiiOM. The chip-vendor brand returns true before the fingerprint is read.
     * Otherwise the two characters after the search marker are parsed as a number, and 6 or more
     * returns true: "07" gives 7, so true, while "05" gives false. A missing marker, a marker at
     * index 0, a fingerprint too short, or non-digits there all return false, the last two through
     * the caught exception.
     */
    static boolean isFiiOMWithMQA()
    {
        try
        {
            if (isFiiOM())
            {
                String fingerprint = Build.FINGERPRINT;
                int index = fingerprint.indexOf("/FiiO");
                if (Build.BRAND.contentEquals("qti"))
                    return true;
                if (index > 0)
                {
                    // Two digits following "/FiiO" hold the firmware version
                    return Integer.parseInt(fingerprint.substring(index + 5, index + 7)) >= 6;
                }
            }
        }
        catch (Exception e)
        {
            Progress.logE("isFiiOMWithMQA", e);
        }
        return false;
    }

    static boolean isLGG8()
    {
        // Exact brand with two model prefixes. getHiResDriverFormat gives these models format 6,
        // and getDefaultHiResFlags gives them 1 from API 26 on.
        return (
                Build.BRAND.contentEquals("lge") &&
                (Build.MODEL.startsWith("LM-G8")
                ||
                Build.MODEL.startsWith("901LG")
                )
                )
                ;
    }

    static boolean isLGG8MQA()
    {
        // Because || binds looser than &&, the brand test applies only to the first prefix. The
        // second prefix matches under any brand.
        return (
                Build.BRAND.contentEquals("lge") &&
                        (
                            Build.MODEL.startsWith("LM-G810")
                             )
        )
        ||
                Build.MODEL.startsWith("LM-G820");
    }

    static boolean isLGV20()
    {
        // The brand must match exactly. Several codes are tested with contains, so they may appear
        // anywhere in the model string.
        return Build.BRAND.contentEquals("lge") && (Build.MODEL.startsWith("F800")||Build.MODEL.startsWith("LG-F800")||Build.MODEL.startsWith("LG-H910")||Build.MODEL.startsWith("LG-H915")||Build.MODEL.startsWith("LG-H990") || Build.MODEL.contains("LS997") || Build.MODEL.contains("VS995") || Build.MODEL.contains("US996") || Build.MODEL.contains("H933") || Build.MODEL.contains("L-01J") || Build.MODEL.contains("LM-G900") || Build.MODEL.contains("H918"));
    }

    static boolean isLGV30()
    {
        // There is no brand test except on the LGV35 term, where && binds that term to its own
        // brand check. Every other term matches on the model alone.
        return (Build.MODEL.startsWith("LG-H93")
                ||
                Build.MODEL.startsWith("LGM-V300")
                ||
                Build.MODEL.startsWith("V300")
                ||
                Build.MODEL.startsWith("LG-AS998")
                ||
                Build.MODEL.contains("LS998")
                ||
                Build.MODEL.contains("LS996")
                ||
                Build.MODEL.contains("VS996")
                ||
                Build.MODEL.contains("US998")
                ||
                Build.MODEL.contains("H933")
                ||
                Build.MODEL.contains("H932PR")
                ||
                Build.MODEL.contains("LGV35") && Build.BRAND.contains("KDDI")
                ||
                Build.MODEL.contains("L-01K")
                ||
                Build.MODEL.startsWith("LG-G710")
                ||
                Build.MODEL.startsWith("LM-G710")
                ||
                Build.MODEL.startsWith("LM-V350")
                ||
                Build.MODEL.startsWith("LM-V405")
                ||
                Build.MODEL.startsWith("LM-V409")
                ||
                Build.MODEL.startsWith("LM-V450")
                ||
                Build.MODEL.startsWith("LM-V500")
                ||
                Build.MODEL.startsWith("LM-V510")
        );
    }

    static boolean isLGV60()
    {
        // Model tests only, with no brand check.
        return Build.MODEL.startsWith("LM-V600")
                ||Build.MODEL.contentEquals("L-51A")
                ;
    }

    static boolean isShanling()
    {
        // Broader than isShanlingMQA: every M-series prefix here matches any suffix.
        return
                Build.BRAND.contentEquals("Shanling") && (Build.MODEL.startsWith("Shanling M3")
                        ||
                        Build.MODEL.startsWith("Shanling M6")
                        ||
                        Build.MODEL.startsWith("Shanling M7")
                        ||
                        Build.MODEL.startsWith("M7")
                        ||
                        Build.MODEL.startsWith("Shanling M8")
                        ||
                        Build.MODEL.startsWith("Shanling M9")
                )
                        ;
    }

    private static boolean isShanlingMQA()
    {
        // Narrower than isShanling. The M3 prefix needs the X suffix, and the two M6 entries must
        // match exactly.
        return
                Build.BRAND.contentEquals("Shanling") && (Build.MODEL.startsWith("Shanling M3X")
                        ||
                        Build.MODEL.contentEquals("Shanling M6(21)")
                        ||
                        Build.MODEL.contentEquals("Shanling M6 Pro(21)")
                        ||
                        Build.MODEL.startsWith("Shanling M7")
                        ||
                        Build.MODEL.startsWith("M7")
                        ||
                        Build.MODEL.startsWith("Shanling M8")
                                ||
                        Build.MODEL.startsWith("Shanling M9")
                );
    }

    static boolean isTempotecMQA()
    {
        return
                Build.BRAND.contentEquals("TempoTec") && (Build.MODEL.startsWith("V6")
                );
    }

    static boolean isiBassoWithMQA()
    {
        // Unlike isiBassoModel, this accepts only the exact vendor brand and not the generic one.
        return
                Build.BRAND.contentEquals("iBasso")
                        &&
                        (
                            Build.MODEL.startsWith("DX170")
                        ||
                        Build.MODEL.startsWith("DX300")
                        ||
                        Build.MODEL.startsWith("DX320")
                        ||
                        Build.MODEL.startsWith("DX240")
                        )
                       ;
    }

    /**
     * Decides whether the current output is a decoding target and, if so, writes an estimated rate
     * into sr[0]; the return value is that decision. sr[0] is set to 0 first. It stays 0 when the
     * decision is false, when sampleRate is outside 44100..384000, or when sampleRate is a
     * multiple of neither 44100 nor 48000, for example 64000. sr must have at least one element.
     */
    public static boolean getEstimatedMqaRate(MediaPlaybackService mediaPlaybackService, int sampleRate, int sr[], AudioServer audioServer)
    {
        boolean bMqa = false;
        int usbRate = 0;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mediaPlaybackService);
        int driverMethod = getDriverMethod(sharedPref, mediaPlaybackService);
        int bitPerfect = mediaPlaybackService.getBitPerfectMode();
        // Flags are read with oldFlags 0, so they come only from preferences or the device
        // default, never from the policy file.
        int hiResDriverFlags = getHiResDriverFlagsSetting(sharedPref, 0, mediaPlaybackService);

        sr[0] = 0;
        if (mediaPlaybackService.getOutputMode() == 3) // USB output
        {
            UsbDeviceManager usbDeviceManager = mediaPlaybackService.getVolumeController();
            // The USB path needs a bit-perfect mode above 0 and an attached device. The display
            // preference read next defaults to true.
            if (usbDeviceManager != null && bitPerfect > 0)
            {
                UsbDevice usbDevice = usbDeviceManager.getDevice();
                if (usbDevice != null)
                {
                    boolean displayEstimatedSampleRate = sharedPref.getBoolean("DisplayEstimatedMQARendererSampleRate", true);

                    OutputDevice odev = audioServer.getCurrentOutputDevice();

                    if (odev != null && displayEstimatedSampleRate) {
                        boolean mqa_stream_playing[]={false};
                        boolean mqa_decoding_enabled[]={false}, mqa_core_decodable[]={false}, mqa_renderer_available[]={false}, mqa_decoder_available[]={false};
                        // The out-arrays are one-element holders filled by the call. Only slot 0
                        // of the decoder-available holder is read below.
                        odev.isDecodingMQA(mqa_stream_playing, mqa_decoding_enabled, mqa_core_decodable, mqa_renderer_available, mqa_decoder_available);
                        // Counts as decoding when the device type is the decoder, or when it is a
                        // renderer that reports an available decoder.
                        if (odev.getDeviceType() == OutputDevice.DeviceType.MQA_DECODER || (mqa_decoder_available[0] && odev.getDeviceType() == OutputDevice.DeviceType.MQA_RENDERER)) {
                            bMqa = true;

                            IntVector avail = odev.getAvailableSampleRates();
                            // For this one vendor ID, four higher rates are appended to the
                            // device's list before the search.
                            if (usbDevice.getVendorId() == 0x21B4 ) {
                                avail.add(176400);
                                avail.add(192000);
                                avail.add(352800);
                                avail.add(384000);
                            }

                            // usbRate starts at the family's lowest rate, 88200 or 96000. The
                            // search only runs for sources above that rate. Each listed rate of
                            // the same family that is above the start, at most 352800 or 384000
                            // and not above sampleRate, replaces it; the list is walked in order,
                            // so the last match wins. With sampleRate 176400 and rates [88200,
                            // 176400, 352800], the result is 176400, and 352800 is skipped for
                            // exceeding the source.
                            if ((sampleRate % 44100) == 0) {
                                usbRate = 88200;
                                if (sampleRate > 88200)
                                    for (Integer rate : avail) {
                                        if ((rate % 44100) == 0 && rate > 88200 && rate <= 352800 && rate<=sampleRate) {
                                            usbRate = rate;
                                        }
                                    }
                            } else if ((sampleRate % 48000) == 0) {
                                usbRate = 96000;
                                if (sampleRate > 96000) {
                                    for (Integer rate : avail) {
                                        if ((rate % 48000) == 0 && rate > 96000 && rate <= 384000 && rate<=sampleRate) {
                                            usbRate = rate;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Non-USB path: the native hi-res driver (method 1) must be active with bit-perfect on
            // and no Bluetooth routing, and the device must be of decoder type.
            OutputDevice currentOutDevice = mediaPlaybackService.audioServer.getCurrentOutputDevice();
            boolean isBTAudioPlaying = isBluetoothAudioOn(mediaPlaybackService);
            if (currentOutDevice != null && currentOutDevice.getDeviceType() == OutputDevice.DeviceType.MQA_DECODER && driverMethod == 1 && bitPerfect > 0 && !isBTAudioPlaying )
            {
                // The flag test requires every bit of getMqaFlagForSdk() to be present in the
                // flags. Any of the model checks alone also qualifies.
                if (
                        (getMqaFlagForSdk() & hiResDriverFlags) == getMqaFlagForSdk() || isHibyRs8Family() || isFiiOMWithMQA() || isShanlingMQA() || isiBassoWithMQA() || isCayinMQA() || isTempotecMQA()
                )
                    bMqa = true;
            }
        }
        // The estimate depends on the rate family and the device, with the model checks taking
        // precedence over the USB search. For example, a 96000 source on a model that matches
        // isHibyRs8Family but not isHibyRs8OrR6III gives 384000. On USB, usbRate is used when it
        // is set; otherwise the result is 176400 or 192000.
        if (bMqa && sampleRate>=44100 && sampleRate<=384000)
        {
            int estimatedMqaRate = 0;
            if (sampleRate % 44100 == 0) {
                if (isHibyRs8OrR6III())
                    estimatedMqaRate = 705600;
                else if (isHibyRs8Family() || isFiiOMWithMQA() || Build.MODEL.startsWith("DX170") || isTempotecMQA()) estimatedMqaRate = 352800;
                else if (isShanlingMQA() || isiBassoWithMQA() || isCayinMQA()) estimatedMqaRate = 705600;
                else if (mediaPlaybackService.getOutputMode() == 3 && usbRate>0) estimatedMqaRate = usbRate;
                else estimatedMqaRate = 176400;
            } else if (sampleRate % 48000 == 0) {
                if (isHibyRs8OrR6III())
                    estimatedMqaRate = 768000;
                else if (isHibyRs8Family() || isFiiOMWithMQA() || Build.MODEL.startsWith("DX170") || isTempotecMQA()) estimatedMqaRate = 384000;
                else if (isShanlingMQA() || isiBassoWithMQA() || isCayinMQA()) estimatedMqaRate = 768000;
                else if (mediaPlaybackService.getOutputMode() == 3 && usbRate>0) estimatedMqaRate = usbRate;
                else estimatedMqaRate = 192000;
            }
            sr[0] = estimatedMqaRate;
        }

        return bMqa;
    }

    static boolean isMeizu16()
    {
        return Build.BRAND.toLowerCase().contentEquals("meizu") && (Build.MODEL.contentEquals("16th") || Build.MODEL.contentEquals("16s Pro"));
    }

    static private boolean isMotorolaLegacyModel() {
        // Each model carries its own minimum API level, so the same phone on an older release is
        // not matched.
        return  Build.BRAND.contentEquals("motorola") &&  (
                        (Build.MODEL.startsWith("Moto G (5)") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)|| (Build.MODEL.startsWith("moto g(6)") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)|| (Build.MODEL.contentEquals("Moto Z2 Play") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)|| (Build.MODEL.contentEquals("motorola one") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)|| (Build.MODEL.startsWith("moto e5 ")&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1));
    }

    private static boolean isMotorolaNewModel() {
        return  Build.BRAND.contentEquals("motorola") &&  (
                Build.MODEL.contentEquals("moto g stylus 5G (2022)") || Build.MODEL.contentEquals("motorola edge 30 neo") || Build.MODEL.contentEquals("motorola edge 40 neo") || Build.MODEL.startsWith("moto g82") || Build.MODEL.startsWith("moto g84"));
    }

    /**
     * Returns 2 whatever the preferences hold; the argument is not read. startAudioTrack and
     * getBufferSizeFrames both scale the platform minimum by this value, so any change here
     * affects both.
     */
    private static int getBufferMultiplier(SharedPreferences sharedPref) {
        return 2;
    }

    static boolean isLenovoZ5Model()
    {
        return Build.BRAND.contentEquals("Lenovo") && (Build.MODEL.equals("Lenovo L78032") || Build.MODEL.equals("Lenovo L79031"));
    }

    /**
     * Resolves the effective driver: 0 is the standard path and 1 the native hi-res path. The
     * stored string is parsed and clamped, so "3" gives 1, while non-numeric text gives 0. A 1 is
     * then lowered to 0 on three device checks when no wired headset is reported, and on any
     * device when SCO or A2DP is on unless UseBTHiRes is set. The stored preference itself is
     * never changed.
     */
    static int getDriverMethod(SharedPreferences sharedPref, Context context)
    {
        String prefSet2 = sharedPref.getString("AndroidDriverMethod", "0");
        int androidDriverMethod = 0;
        try
        {
            androidDriverMethod = Integer.parseInt(prefSet2);
            if (androidDriverMethod < 0)
                androidDriverMethod = 0;
            else if (androidDriverMethod > 1)
                androidDriverMethod = 1;

            // The AudioManager is used without a null check, so the context must provide the audio
            // service.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (androidDriverMethod == 1 && !audioManager.isWiredHeadsetOn())
            {
                if (isPioneerOrOnkyo() || isHonorDukL09() || isHonorColL29())
                    androidDriverMethod = 0;
            }

            boolean BTHiRes = sharedPref.getBoolean("UseBTHiRes", false);

            if ((audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()) && (androidDriverMethod == 1 && !BTHiRes))
                androidDriverMethod = 0;
        }
        catch(NumberFormatException e)
        {
            androidDriverMethod = 0;
        }
        return androidDriverMethod;
    }

    static boolean isVivoModel() {
        return Build.BRAND.contentEquals("vivo") && (Build.MODEL.contentEquals("V2114") || Build.MODEL.startsWith("V2227")  || Build.MODEL.contentEquals("V2151")|| Build.MODEL.contentEquals("V2045"));
    }

    /**
     * Builds the rate list the player offers. With playbackMode true it returns a fixed ascending
     * table chosen by the first matching device branch; otherwise it follows getSampleRateMethod.
     * A Cast output with a device goes to getServerSampleRates. That method comes back here only
     * when there is no device, and this Cast test then fails, so the two cannot recurse into each
     * other.
     */
    public static Vector<Integer> getAvailableSampleRates(final MediaPlaybackService mediaPlaybackService, boolean playbackMode)
    {
        Vector<Integer> l_allSampleRates = new Vector<Integer>();

        // Cast output takes its rates from the current output device. Without a device it uses
        // the tables below.
        if (mediaPlaybackService.audioServer.getOutputType() == AudioServer.OutputType.CAST
                && mediaPlaybackService.audioServer.getCurrentOutputDevice() != null)
        {
            return getServerSampleRates(mediaPlaybackService, playbackMode);
        }

        // Branches are tested from top to bottom and the first match decides the table, so moving
        // a device into an earlier check changes its rates even if a later branch names it.
        if (playbackMode) {
            final int commonRates[] = {
                    22050,
                    32000,
                    44100,
                    48000,
                    88200,
                    96000,
                    176400,
                    192000,
                    352800
            };

            AudioManager audioManager = (AudioManager) mediaPlaybackService.getSystemService(Context.AUDIO_SERVICE);

            // While Bluetooth routing is on, a device that matches isFiiOM gets only 44100, ahead
            // of its own hi-res table further down.
            if (isFiiOM() && audioManager != null && (audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn()))
            {
                Progress.appendVerboseLog("Limited BT rate for FiiO to 44100Hz");
                l_allSampleRates.add(44100);
            }
            else if (isAsus() && Build.MODEL.startsWith("ASUS_I006D"))
            {
                // This model is matched here before the broader isAsus check in the flag defaults
                // can affect it, and it gets eight rates up to 384000.
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isLgV30Family())
            {
                for(int commonRate : commonRates)
                {
                    l_allSampleRates.add(commonRate);
                }
            }
            else if (isLGV30() || isLGG8() || isLGV60() || isIqooModel() || isMeizu16() || Build.MODEL.startsWith("2107113S"))
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (Build.BRAND.toLowerCase().startsWith("hiby") && (Build.MODEL.startsWith("R8")))
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
                return l_allSampleRates;
            }
            else if (Build.BRAND.toLowerCase().startsWith("hibydigi"))
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
                return l_allSampleRates;
            }
            else if (Build.BRAND.toLowerCase().startsWith("hiby") && (Build.MODEL.startsWith("RS8")))
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000, 1411200, 1536000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
                return l_allSampleRates;
            }
            else if (Build.MODEL.startsWith("SM-N950") || isSamsungG965Model() || isSamsungFlagshipModel() || isSamsungA5xModel() || Build.MODEL.startsWith("SM-G975F")
                    || Build.MODEL.contentEquals("vivo 1720") || Build.MODEL.startsWith("vivo 1725") ||
                    Build.MODEL.contains("Aquos R") || (isBqAquarisX() && Build.MODEL.contentEquals("Aquaris X2")) ||
                    isHibyModel() || isTempotecMQA() || (isNokiaModel() && !Build.MODEL.startsWith("TA-1021")) ||
                    isSonimXp8800() ||
                    isCayinModel() || isRealmeModel()
                    || isOppoModel() ||
                    isCatS61() ||
                    isZteA2020() || isVivoModel() || isPocoModel() || Build.MODEL.startsWith("M2007J3S")
                            || Build.MODEL.startsWith("M2101K") || Build.MODEL.contentEquals("NW-ZX500Series") || Build.MODEL.startsWith("ONEPLUS A5000") || Build.MODEL.startsWith("Redmi Note 9")|| Build.BRAND.contentEquals("essential") || Build.MODEL.startsWith("POCOPHONE F1") || Build.MODEL.startsWith("POCO F1") || Build.MODEL.startsWith("M2007J20")|| Build.MODEL.startsWith("LM-Q927")|| Build.MODEL.contentEquals("LM-Q910")
                )
            {
                final int rates[] = {32000, 44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isSamsungSdk29Model())
            {
                final int rates[] = {44100, 48000, 96000, 192000, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isFiiOX5OrX7() || isFiiOM())
            {
                // The lowercased-model prefix and the chip-vendor brand get the table up to
                // 768000. Other models in this branch stop at 384000.
                if (Build.MODEL.toLowerCase().startsWith("fiio m15") || Build.BRAND.contentEquals("qti"))
                {
                    final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000};
                    for (int rate : rates)
                        l_allSampleRates.add(rate);
                }
                else
                {
                    final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                    for (int rate : rates)
                        l_allSampleRates.add(rate);
                }
            }
            else if (isPioneerOrOnkyo())
            {
                final int rates[] = {44100, 48000, 96000, 192000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isSonyDocomoModel() || isHonorColL29())
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isHonorDukL09() || isHuaweiMhaL29())
            {
                final int rates[] = {48000, 96000, 192000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (Build.BRAND.toLowerCase().contentEquals("xiaomi") && (
                        Build.MODEL.contentEquals("MI 6")  ||
                                Build.MODEL.startsWith("MI 8") ||
                                Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("MI 9")  ||
                                Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("REDMI K20")  ||
                                Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("REDMI K30")  ||
                                Build.MODEL.contentEquals("Mi MIX 2")  ||
                                Build.MODEL.contentEquals("Mi MIX 3")  ||
                                Build.MODEL.contentEquals("Mi Note 3")  ||
                                Build.MODEL.contentEquals("Mi Note 3")  ||
                                Build.MODEL.contentEquals("Redmi Note 6 Pro")  ||
                                Build.MODEL.startsWith("Redmi Note 7")  ||
                                Build.MODEL.startsWith("Redmi Note 8")  ||
                                Build.MODEL.startsWith("Redmi Note 5")  ||
                                Build.MODEL.startsWith("MI PAD 4")   ||
                                Build.MODEL.startsWith("MI CC")||
                                Build.MODEL.contentEquals("MIX 2S")
                ))
            {
                final int rates[] = {32000, 44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (Build.MODEL.contentEquals("DX150") || Build.MODEL.contentEquals("DX160") || Build.MODEL.contentEquals("DX170") || Build.MODEL.startsWith("DX300")) {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (Build.MODEL.contentEquals("DX200") || Build.MODEL.startsWith("DX220")|| Build.MODEL.startsWith("DX240") || Build.MODEL.startsWith("DX260") || Build.MODEL.startsWith("DX320"))
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isShanling() && Build.MODEL.startsWith("Shanling M3"))
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isShanling() && (Build.MODEL.startsWith("Shanling M7") || Build.MODEL.startsWith("M7") ))
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else if (isShanling())
            {
                final int rates[] = {44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000, 1411200, 1536000};
                for (int rate : rates)
                    l_allSampleRates.add(rate);
            }
            else
            {
                // All common rates up to 192000
                for (int i = 0; i < 8; i++)
                    l_allSampleRates.add(commonRates[i]);
            }
        } else {
            // Non-playback mode. Method 1 uses the device's reported native rate. Method 2 probes
            // candidates with float encoding, up to 96000 on API 21 and below and up to 192000
            // above. Method 0 gives 44100 alone.
            int sampleRateMethod = getSampleRateMethod(PreferenceManager.getDefaultSharedPreferences(mediaPlaybackService));
            if (sampleRateMethod == 1)
                l_allSampleRates.add(getNativeOutputSampleRate(mediaPlaybackService));
            else if (sampleRateMethod == 2) {
                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
                    addSupportedRates(l_allSampleRates, new int[]{22050, 32000, 44100, 48000, 88200, 96000}, AudioFormat.ENCODING_PCM_FLOAT, mediaPlaybackService);
                else
                    addSupportedRates(l_allSampleRates, new int[]{22050, 32000, 44100, 48000, 88200, 96000, 176400, 192000}, AudioFormat.ENCODING_PCM_FLOAT, mediaPlaybackService);
            } else
                l_allSampleRates.add(44100);
        }
        return l_allSampleRates;
    }

    private static boolean isNokiaModel() {
        return Build.BRAND.contentEquals("Nokia") && (Build.MODEL.startsWith("Nokia X7") || Build.MODEL.startsWith("Nokia 7") || Build.MODEL.startsWith("Nokia X") || Build.MODEL.startsWith("Nokia G400 ")
                || Build.MODEL.startsWith("TA-1021")||Build.MODEL.startsWith("TA-1052") || Build.MODEL.startsWith("Nokia 3.1")|| Build.MODEL.startsWith("Nokia 6.1")|| Build.MODEL.startsWith("Nokia 8.1")
                || Build.MODEL.startsWith("N1374DL"));
    }

    /**
     * Copies the current device's rates into a new Vector. A null IntVector gives an empty list,
     * not a fallback. With no server or no device it calls getAvailableSampleRates, whose Cast
     * test then fails, so that method takes its table path.
     */
    public static Vector<Integer> getServerSampleRates(final MediaPlaybackService mediaPlaybackService, boolean playbackMode)
    {
        if (mediaPlaybackService.audioServer == null || mediaPlaybackService.audioServer.getCurrentOutputDevice() == null)
            return getAvailableSampleRates(mediaPlaybackService, playbackMode);

        IntVector iv = mediaPlaybackService.audioServer.getCurrentOutputDevice().getAvailableSampleRates();
        Vector<Integer> vi = new Vector<Integer>();
        if (iv != null)
            vi.addAll(iv);
        return vi;
    }

    private static boolean isNubiaNx659j() {
        return Build.BRAND.toLowerCase().contentEquals("nubia") && Build.MODEL.contentEquals("NX659J");
    }

    /**
     * Probes three legacy .conf locations in order and returns an empty string when none exists.
     * setOptionsBeforePreparePlayback hands the result to ConfFileParser.
     */
    public static String findAudioPolicyConf()
    {
        File audioPolicyConfigFile = new File("/system/etc/audio_policy.conf");
        if (!audioPolicyConfigFile.exists())
            audioPolicyConfigFile = new File("/system/vendor/etc/audio_policy.conf");
        if (!audioPolicyConfigFile.exists())
            audioPolicyConfigFile = new File("/system/vendor/audio_policy.conf");

        if (audioPolicyConfigFile.exists())
            return audioPolicyConfigFile.getAbsolutePath();

        return "";
    }

    private static boolean isNubiaNx531j() {
        return Build.BRAND.toLowerCase().contentEquals("nubia") && Build.MODEL.contentEquals("NX531J");
    }

    /**
     * Per-device default for the hi-res driver flags, used when the stored flags sum to 0; 0 means
     * there is no default. Branches are tested from top to bottom and the first match returns, so
     * a device caught early keeps that value even when a later list names it too, as isAsus does
     * with 8193. 8193 is 0x2001, the bit pattern parseOutputFlags builds for the direct and
     * direct-PCM names, and 8192 is the direct-PCM bit alone.
     */
    static int getDefaultHiResFlags() {
        if (Build.BRAND.contentEquals("OnePlus"))
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                return 1;
            else
                return 8193;
        }
        else if (isLGV30() || isLgG6() || isLGG8() || isLGV60())
        {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                return 1;
            else
                return 8193;
        }
        else if (Build.MODEL.contentEquals("DP-CMX1") || isAsus() || (isZteA2017Model() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
            return 8193;
        else if (Build.MODEL.startsWith("LG-H96") || Build.MODEL.contentEquals("VS990"))
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                return 16;
            else
                return 8193;
        }
        else if (isLGV20())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return 1;
            else
                return 8193;
        }
        else if (isSonyE6653() || isHonorStfL09())
            return 8193;
        else if (isHonorDukL09() || isHonorCorL29() || isHonorColL29())
            return 8192;
        else if (isFiiOM())
            return 2;
        else if
                (Build.MODEL.startsWith("Redmi Note 3") ||
                        Build.BRAND.toLowerCase().startsWith("hiby") && (Build.MODEL.startsWith("RS8") || Build.MODEL.startsWith("R6III"))
                ) return 49;
        else if
                (
                        Build.MODEL.startsWith("Redmi Note 4") || Build.MODEL.startsWith("Lenovo P2") || isWikoLiteModel() || Build.MODEL.contentEquals("vivo 1720")
                ) return 8193;
        else if (isPioneerOrOnkyo())
            return 17;
        else if (
                Build.MODEL.contentEquals("vivo Xplay6") ||
                Build.MODEL.startsWith("vivo 1725") ||
                Build.MODEL.startsWith("DX300") ||
                Build.MODEL.startsWith("DX260") ||
                Build.MODEL.startsWith("DX240") ||
                Build.MODEL.startsWith("DX220") ||
                Build.MODEL.startsWith("DX320") ||
                Build.MODEL.startsWith("DX170") ||
                Build.BRAND.contentEquals("essential") ||
                isLgQSeries() ||
                isBqAquarisX() ||
                isHtc10Or11() ||
                isLeEcoLex820() ||
                isNokiaModel() ||
                isBphoneB1114() ||
                isSharpAquosModel() ||
                isFiiOX5OrX7() ||
                isIqooModel() ||
                isCatS61() ||
                isZteA2020() ||
                isLenovoZ5Model() ||
                isMotorolaNewModel() ||
                isHibyModel() ||
                isHisenseHlte202n() ||
                isVivoModel() ||
                isTempotecMQA()
                )
        {
            return 1;
        }
        else if (Build.MODEL.startsWith("Lenovo X3"))
            return 16433;
        else if (
                Build.MODEL.contentEquals("MI 5s Plus") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ||
                isXiaomiDirectModel() ||
                isSonyDocomoModel() ||
                isSonyWalkmanModel() ||
                isRealmeModel() ||
                isSonyKddiModel() ||
                isCayinModel() ||
                isMeizu16() ||
                isVsmartModel() ||
                isOppoModel() ||
                isPocoModel() ||
                isAsus() ||
                isNubiaNx659j() ||
                isFairphone4() ||
                isSamsungFlagshipModel() || isSamsungSdk29Model() || isSamsungBudgetModel() || isSamsungA5xModel() || isSamsungG965Model()
                )
            return 1;
        else if (isXiaomiDirectPcmModel() || isHuaweiMhaL29())
            return 8193;
        else if (Build.MODEL.startsWith("Boost3"))
            return 2;
        else if (isQcomMsm8909go())
            return 8;
        else return 0;
    }

    static boolean isZukZ2() {
        // Exact brand and exact model.
        return (Build.BRAND.contentEquals("ZUK") && Build.MODEL.equals("ZUK Z2132"))
                ;

    }

    /**
     * ORs one bit per recognised flag name: DIRECT gives 1, NON_BLOCKING 0x20 and DIRECT_PCM
     * 0x2000. Other names are ignored, and an empty list gives 0. For [DIRECT, DIRECT_PCM] the
     * result is 0x2001, which is 8193.
     */
    private static int parseOutputFlags(ArrayList<String> flags) {
        int intFlags = 0;
        for(String flag : flags)
        {
            if (flag.contentEquals("AUDIO_OUTPUT_FLAG_DIRECT"))
                intFlags |= 1;
            else if (flag.contentEquals("AUDIO_OUTPUT_FLAG_NON_BLOCKING"))
                intFlags |= 0x20;
            else if (flag.contentEquals("AUDIO_OUTPUT_FLAG_DIRECT_PCM"))
                intFlags |= 0x2000;
        }
        return intFlags;
    }

    static boolean isOppoModel()
    {
        // Mostly exact model names, plus two prefix entries. Several rate and flag tables list
        // these models.
        return (Build.BRAND.contentEquals("OPPO") &&
                (   Build.MODEL.contentEquals("CPH1919") ||
                        Build.MODEL.startsWith("CPH193") ||
                        Build.MODEL.contentEquals("CPH194") ||
                        Build.MODEL.contentEquals("CPH1959") ||
                        Build.MODEL.contentEquals("CPH2005") ||
                        Build.MODEL.contentEquals("CPH2025") ||
                        Build.MODEL.contentEquals("CPH2059") ||
                        Build.MODEL.contentEquals("CPH2099") ||
                        Build.MODEL.contentEquals("PDEM30") ||
                        Build.MODEL.contentEquals("CPH2109") ||
                        Build.MODEL.contentEquals("CPH2173") ||
                        Build.MODEL.contentEquals("CPH2135") ||
                        Build.MODEL.contentEquals("CPH2145") ||

                        Build.MODEL.startsWith("CPH223") ||

                        Build.MODEL.contentEquals("CPH2365")
                ));
    }

    /**
     * Maps the profile's format names to the native format numbers listed at getHiResDriverFormat,
     * taking the first match in a fixed order. With bit 16 set in outputFlags, only the two
     * offload names count. Otherwise the order is 24-bit packed, 8.24, 32-bit, float, then 16-bit.
     * A list that holds both the 32-bit and 16-bit names gives 3. No match gives 0, and
     * setOptionsBeforePreparePlayback then drops the flags too.
     */
    private static int parseFormatFlag(int outputFlags, ArrayList<String> formats)
    {
        int encodingFormat = 0;

        if ((outputFlags & 16) == 16)
        {
            if (StorageFileUtils.containsString(formats, "AUDIO_FORMAT_PCM_24_BIT_OFFLOAD"))
                encodingFormat = 4;
            else if (StorageFileUtils.containsString(formats, "AUDIO_FORMAT_PCM_16_BIT_OFFLOAD"))
                encodingFormat = 1;
        } else {
            if (StorageFileUtils.containsString(formats, "AUDIO_FORMAT_PCM_24_BIT_PACKED"))
                encodingFormat = 6;
            else if (StorageFileUtils.containsString(formats, "AUDIO_FORMAT_PCM_8_24_BIT"))
                encodingFormat = 4;
            else if (StorageFileUtils.containsString(formats, "AUDIO_FORMAT_PCM_32_BIT"))
                encodingFormat = 3;
            else if (StorageFileUtils.containsString(formats, "AUDIO_FORMAT_PCM_FLOAT"))
                encodingFormat = 5;
            else if (StorageFileUtils.containsString(formats, "AUDIO_FORMAT_PCM_16_BIT"))
                encodingFormat = 1;
        }
        return encodingFormat;
    }

    static boolean isPioneerOrOnkyo()
    {
        // Two brand-and-prefix pairs joined by ||. && binds each brand test to its own model
        // prefix.
        return Build.BRAND.contentEquals("Pioneer") && Build.MODEL.startsWith("XDP")
                || Build.BRAND.contentEquals("Onkyo") && Build.MODEL.startsWith("DP-X1");
    }

    /**
     * Effective native flags. Stored flags come first. A zero result falls back to
     * getDefaultHiResFlags; if that is also 0, oldFlags, the flags parsed from the policy file,
     * are used, but only when positive and only for devices outside supportsHiResDriver. A stored
     * value that is not valid hex gives 0.
     */
    static int getHiResDriverFlagsSetting(SharedPreferences sharedPref, int oldFlags, Context context)
    {
        try {
            int hiResDriverFlags = readHiresFlagsPref(sharedPref);

            // The test is exact equality, so on these two model checks a stored set that adds
            // other bits to the flag keeps it even while Bluetooth audio is on.
            if ((isLGV30() || isLGG8MQA()) && hiResDriverFlags == getMqaFlagForSdk() && isBluetoothAudioOn(context))
                hiResDriverFlags = 0; // Disable MQA if Bluetooth is on

            if (hiResDriverFlags == 0)
            {
                hiResDriverFlags = getDefaultHiResFlags();

                if (hiResDriverFlags == 0 && oldFlags > 0 && !supportsHiResDriver())
                    return oldFlags;
            }

            return hiResDriverFlags;
        }
        catch (NumberFormatException e)
        {
            Logger.logError("getHiResDriverFlags: NumberFormatException " + e);
            return 0;
        }
    }

    private static boolean isPocoModel() {
        // The brand is compared in lower case, and the models are matched by prefix.
        return Build.BRAND.toLowerCase().contentEquals("poco") &&
                (Build.MODEL.startsWith("M2010J19CG")
                        ||
                Build.MODEL.startsWith("M2007J20")
                        ||
                        Build.MODEL.startsWith("M2102J")
                        ||
                        Build.MODEL.startsWith("POCO F2")
                        ||
                        Build.MODEL.startsWith("POCO X2")

                        ||
                        Build.MODEL.startsWith("2201116")
                        ||
                        Build.MODEL.startsWith("2211131")

                        ||
                        Build.MODEL.startsWith("22021")

                        ||
                        Build.MODEL.startsWith("POCO M2 Pro")

                        ||
                        Build.MODEL.startsWith("POCO X3 NFC")

                        ||
                        Build.MODEL.startsWith("2204121")
                        ||
                        Build.MODEL.startsWith("220333")

                        ||
                        Build.MODEL.startsWith("23049P")
                                )
                        ;
    }

    /**
     * Sums a set of hex strings, each with or without a 0x prefix; a missing set gives 0. For
     * {"0x1", "2000"} the sum is 1 + 8192 = 8193. A string that is not valid hex throws
     * NumberFormatException to the caller. The values come from a Set, so each distinct string
     * counts once.
     */
    static int readHiresFlagsPref(SharedPreferences sharedPref)
    {
        int androidDriverFlags = 0;
        final Set<String> prefsFlags = sharedPref.getStringSet("HiresDriverFlags2", null);
        if(prefsFlags != null) {
            int sum = 0;
            for (String flag : prefsFlags) {
                int value;
                if (flag.startsWith("0x"))
                    flag = flag.substring(2);
                value = Integer.parseInt(flag, 16);
                // Flags 0x10, 0x20 and 0x100 are ignored
                if (value != 16 && value != 32 && value != 256)
                {
                    // 2097152 and 4194304 are the two values getMqaFlagForSdk can return. Outside
                    // the two model checks they are zeroed, so preferences cannot enable them on
                    // any other model.
                    if ((value == 2097152 || value == 4194304) && !isLGV30() && !isLGG8MQA())
                    {
                        if ((mqaFlagEraseCount % 10) == 0)
                            Progress.appendErrorLog("Erasing MQA flag");
                        mqaFlagEraseCount++;
                        value = 0;  // erase MQA
                    }
                    // On API 28 to 30, a stored 4194304 is rewritten to 2097152, the value
                    // getMqaFlagForSdk gives there. A value erased just above is already 0 and is
                    // not affected.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && value == 4194304) {
                        value = getMqaFlagForSdk();
                    }
                    sum += value;
                }
            }
            // A negative sum, which needs very large or overflowing inputs, is discarded, and 0 is
            // returned instead.
            if(sum >= 0)
                androidDriverFlags = sum;
        }
        return androidDriverFlags;
    }

    static boolean isRealmeModel() {
        return Build.BRAND.contentEquals("realme") &&
                (Build.MODEL.startsWith("RMX1971")
                        ||
                 Build.MODEL.startsWith("RMX1931")
                        ||
                 Build.MODEL.startsWith("RMX1911")
                        ||
                 Build.MODEL.startsWith("RMX206")
                        ||
                        Build.MODEL.startsWith("RMX207")
                    ||
                    Build.MODEL.startsWith("RMX208")
                    ||
                    Build.MODEL.startsWith("RMX2170")
                        ||
                Build.MODEL.startsWith("RMX308")
                    ||

                        Build.MODEL.startsWith("RMX1921")
                    ||
                            Build.MODEL.startsWith("RMX22")
                    ||
                            Build.MODEL.startsWith("RMX33")
                    ||
                            Build.MODEL.startsWith("RMX35")
                );
    }

    // Returns native audio format values: 1 = 16-bit, 3 = 32-bit, 4 = 8.24, 5 = float, 6 = 24-bit packed
    static int getHiResDriverFormat(SharedPreferences sharedPref, int outputFormat)
    {
        // The stored format is a hex string with an optional 0x. A positive value such as "0x3" is
        // returned as is and skips every device rule, because each rule tests for 0. "-1" is
        // treated as 0. With 0, the first matching device rule decides. If none matches,
        // outputFormat is used only when positive and the device is outside supportsHiResDriver;
        // otherwise two device prefixes still get 3. Malformed text leaves 0.
        String androidDriverFormat = sharedPref.getString("HiresDriverFormat", "0");
        int hiResDrvFormatSetting = 0;
        try
        {
            if (androidDriverFormat.startsWith("0x"))
                androidDriverFormat = androidDriverFormat.substring(2);

            int parsedFormat = Integer.parseInt(androidDriverFormat, 16);
            if (parsedFormat >= 0)
                hiResDrvFormatSetting = parsedFormat;

            if (hiResDrvFormatSetting==0 && Build.MODEL.contentEquals("DP-CMX1"))
            {
                hiResDrvFormatSetting = 1;
                Progress.appendVerboseLog("Set 16-bit mode for Granbeat");
            }
            else if (hiResDrvFormatSetting==0 && (Build.MODEL.startsWith("LG-H96") || Build.MODEL.contentEquals("VS990")) ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hiResDrvFormatSetting = 6;
                    Progress.appendVerboseLog("Setting 24-bit packed mode for LG V10");
                } else {
                    hiResDrvFormatSetting = 436207620;
                    Progress.appendVerboseLog("Setting 8.24 mode for LG V10");
                }
            }
            else if (hiResDrvFormatSetting==0 && ( (isLGG8() || isSamsungA5xModel()) ))
                hiResDrvFormatSetting = 6;
            else if (hiResDrvFormatSetting==0 && (isLgG6() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O || isSonyE6653()|| isMotorolaLegacyModel()||isLetvX900()||isNubiaNx531j()))
                hiResDrvFormatSetting = 1;
            else if (hiResDrvFormatSetting==0 && (isFiiOX5OrX7()||isFiiOM() || isMotorolaNewModel()||isVivoModel()))
                hiResDrvFormatSetting = 3;
            else if (hiResDrvFormatSetting==0 && (Build.MODEL.startsWith("Redmi Note 3")))
                hiResDrvFormatSetting = 436207620;
            else if (hiResDrvFormatSetting==0 && (Build.MODEL.contentEquals("Redmi 4") && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1))
                hiResDrvFormatSetting = 1;
            else if (hiResDrvFormatSetting==0 && (Build.MODEL.contentEquals("vivo Xplay6"))) {
                hiResDrvFormatSetting = 3;
            }
            else if (hiResDrvFormatSetting==0 && (Build.MODEL.contentEquals("MI 5") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)) {
                hiResDrvFormatSetting = 1;
            }
            else if (hiResDrvFormatSetting==0 && (Build.MODEL.startsWith("Boost3"))) {
                hiResDrvFormatSetting = 3;
            }
            else if (hiResDrvFormatSetting==0 && isHuaweiEleOrStk()) {
                hiResDrvFormatSetting = 5;
            }
            else if (hiResDrvFormatSetting==0 && (Build.BRAND.toLowerCase().startsWith("hiby") && (Build.MODEL.startsWith("RS8") || Build.MODEL.startsWith("R6III"))))
                hiResDrvFormatSetting = 822083587;
            else if (hiResDrvFormatSetting==0 && ( isHibyModel() || isTempotecMQA() || Build.MODEL.startsWith("M2007J3SG") || (isSonyDocomoModel() && !Build.MODEL.contentEquals("SO-02J")) || isSamsungFlagshipModel() || isSamsungSdk29Model() || isSonyWalkmanModel() ||isHonorColL29() ||isiBassoModel()))
                hiResDrvFormatSetting = 3;
            else if (hiResDrvFormatSetting==0 && ( isHonorDukL09() || isCayinModel()||isHuaweiMhaL29() ))
                hiResDrvFormatSetting = 4;
            else if (hiResDrvFormatSetting == 0) {
                // Reached only when the stored value is 0 and no device rule above matched.
                if (outputFormat > 0 && !supportsHiResDriver()) { // Output format based on device capabilities
                    hiResDrvFormatSetting = outputFormat;
                }
                else if (Build.BRAND.contentEquals("OnePlus") && (Build.DEVICE.startsWith("OnePlus9") ||
                            Build.DEVICE.startsWith("OP5155L1")))
                    hiResDrvFormatSetting = 3;
            }
        }
        catch(NumberFormatException e)
        {
            Logger.logError("getHiResDriverFormat: NumberFormatException " + androidDriverFormat);
        }
        return hiResDrvFormatSetting;
    }

    private static boolean isSamsungHiResModel() {
        // Model prefixes only, with no brand test, plus every model in isSamsungG965Model.
        return Build.MODEL.startsWith("SM-G930") || Build.MODEL.startsWith("SM-G935") || Build.MODEL.startsWith("SM-G925") || Build.MODEL.startsWith("SM-G920")
                || isSamsungG965Model() || Build.MODEL.startsWith("SM-N950") || Build.MODEL.startsWith("SM-N960") || Build.MODEL.startsWith("SM-N970F")
                || Build.MODEL.startsWith("SM-G960") || Build.MODEL.startsWith("SM-G965F") || Build.MODEL.startsWith("SM-G965N")
                || Build.MODEL.startsWith("SM-J600F") || Build.MODEL.startsWith("SM-A750") || Build.MODEL.startsWith("SM-G950F")
                || Build.MODEL.startsWith("SM-G955F") || Build.MODEL.startsWith("SM-G950N");
    }

    /**
     * API 28 through 30 use 2097152, and every other level, older or newer, uses 4194304.
     * readHiresFlagsPref and getHiResDriverFlagsSetting compare stored flags against this value.
     */
    static int getMqaFlagForSdk()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
            return 2097152;
        return 4194304;
    }

    /**
     * Linear search over a freshly built list. Every call repeats the device checks and, in
     * non-playback method 2, the getMinBufferSize probes.
     */
    public static boolean supportsSampleRate(int sr, final MediaPlaybackService mediaPlaybackService, boolean playbackMode)
    {
        Vector<Integer> sampleRates = AudioPlayer.getAvailableSampleRates(mediaPlaybackService, playbackMode);
        for(Integer l_sampleRates : sampleRates)
        {
            if (l_sampleRates.intValue() == sr)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the OUTPUT_SAMPLE_RATE property through AudioManager.getProperty by reflection and
     * parses it. Any failure gives 44100: a missing service, a null property string or non-numeric
     * text all land in the catch.
     */
    static int getNativeOutputSampleRate(final MediaPlaybackService mediaPlaybackService)
    {
        AudioManager audioManager = (AudioManager) mediaPlaybackService.getSystemService(Context.AUDIO_SERVICE);

        int i_sampleRate;

        try
        {
            i_sampleRate = Integer.parseInt(
                    (String) (Class.forName("android.media.AudioManager")
                                      .getMethod("getProperty",String.class)
                                      .invoke(audioManager,"android.media.property.OUTPUT_SAMPLE_RATE")));
        }
        catch (Exception e)
        {
            Logger.logVerbose("Failed to read native OpenSL config: "+e);
            i_sampleRate = 44100;
        }

        return i_sampleRate;
    }

    private static boolean isSamsungBudgetModel() {
        // Brand prefix with model prefixes. supportsHiResDriver and getDefaultHiResFlags list
        // these models.
        return Build.BRAND.startsWith("samsung") &&
                (Build.MODEL.startsWith("SM-S111DL")
                        ||
                 Build.MODEL.startsWith("SM-A115F")   ||
                 Build.MODEL.startsWith("SM-A015F")   ||
                 Build.MODEL.startsWith("SM-A025F")   ||
                 Build.MODEL.startsWith("SM-M115F") ||
                 Build.MODEL.startsWith("SM-A207") ||
                 Build.MODEL.startsWith("SM-A236")
                );
    }

    /**
     * Probes four locations in order, the last one with a different file name, and returns an
     * empty string when none exists.
     */
    public static String findOutputPolicyConfig()
    {
        File audioOutputPolicyConfigFile = new File("/system/etc/audio_output_policy.conf");
        if (!audioOutputPolicyConfigFile.exists())
            audioOutputPolicyConfigFile = new File("/system/vendor/etc/audio_output_policy.conf");
        if (!audioOutputPolicyConfigFile.exists())
            audioOutputPolicyConfigFile = new File("/system/vendor/audio_output_policy.conf");
        if (!audioOutputPolicyConfigFile.exists())
            audioOutputPolicyConfigFile = new File("/system/vendor/etc/audio_io_policy.conf");

        if (audioOutputPolicyConfigFile.exists())
            return audioOutputPolicyConfigFile.getAbsolutePath();
        return "";
    }

    private static boolean isSamsungA5xModel() {
        // Brand prefix with three model prefixes. getHiResDriverFormat gives these models format
        // 6.
        return Build.BRAND.startsWith("samsung") && (Build.MODEL.startsWith("SM-A528B") ||
                Build.MODEL.startsWith("SM-A515F") ||
                Build.MODEL.startsWith("SM-A426U")
        );
    }

    /**
     * Stops whichever path is active. The native path is stopped through audioServer.stop(true)
     * with no wait here. On the standard path, 103 becomes 101, and the thread's 102 is polled
     * every 50 ms up to 40 times, about 2 s; a timeout is only logged. hiResMode is cleared on
     * every call.
     */
    public void Stop()
    {
        if (hiResMode)
        {
            audioServer.stop(true);
        }
        else if (m_audioTrack != null)
        {
            Progress.appendLog("AP Stop");
            // Only a running session is moved to 101. A state already at 101 or 102 is left for
            // the loop below to observe.
            if (getPlayState() == 103)
                setPlayState(101);

            int i;
            for (i = 0; getPlayState() != 102 && i < 40; i++)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    Logger.logVerbose("InterruptedException");
                }
            }
            if (i == 40)
                Progress.appendErrorLog("Stop(): Waiting for playback to finish failed!");
        }
        hiResMode = false;
    }

    /**
     * Starts a silent 48 kHz 16-bit stereo track on its own thread. It returns true once that
     * thread is launched, and false when the platform gives no buffer size or setup throws. A
     * legacy silence thread that is still running is stopped first. preferSpeaker routes the track
     * to the built-in speaker only when a USB output is present.
     */
    boolean playSilence(final boolean useAudioTrackBuilder, final MediaPlaybackService mediaPlaybackService, final boolean preferSpeaker)
    {
        try
        {
            if (getSilentState() != 102)
            {
                Progress.appendErrorLog("Stopping silence playback in playSilence!");
                stopSilence();
            }

            final int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize <= 0)
                return false;

            Activity activity = Progress.m_activity;
            if (activity != null)
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Builder path: a worker thread plays the track, stops it immediately and releases it.
            // No data is written and silentState is not touched, so stopSilence has nothing to
            // wait for.
            if (useAudioTrackBuilder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                NativeAudioInit.noOp();
                final AudioTrack silenceTrack = AudioTrackBuilderFactory.createBuilder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(48000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .build())
                        .setBufferSizeInBytes(minBufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                if (preferSpeaker)
                    setPreferredSpeakerDevice(mediaPlaybackService, silenceTrack);

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (audioServer != null)
                                AudioServer.associateName("SIL");
                            if (silenceTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            {
                                silenceTrack.play();
                                silenceTrack.stop();
                                silenceTrack.release();
                            }
                            else
                            {
                                Progress.appendErrorLog("Play si, not initialized");
                            }
                            if (audioServer != null)
                                AudioServer.removeTidFromLogStack();
                        }
                        catch (Exception e1)
                        {
                            Progress.appendErrorLog("Exception in play si " + e1);
                            if (audioServer != null)
                                AudioServer.removeTidFromLogStack();
                        }
                    }
                }, "AT silence").start();
                return true;
            }

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (audioServer != null)
                            AudioServer.associateName("SIL2");
                        // One platform minimum of 16-bit stereo, minBufferSize/2 shorts, filled
                        // with the constant sample value 16 rather than 0.
                        int bufferSizeShorts = minBufferSize / 2;
                        short[] silenceBuffer = new short[bufferSizeShorts];
                        Arrays.fill(silenceBuffer, (short) 16);
                        AudioTrack silenceTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO,
                                AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                        if (preferSpeaker)
                            setPreferredSpeakerDevice(mediaPlaybackService, silenceTrack);

                        if (silenceTrack.getState() == AudioTrack.STATE_INITIALIZED)
                        {
                            silenceTrack.play();
                            setSilentState(103);
                            // Writes continue until stopSilence moves the state to 101. While
                            // SilenceState reports suspended, nothing is written and the state is
                            // rechecked once per second, so a stop request can take up to a second
                            // to be seen.
                            while (getSilentState() == 103)
                            {
                                if (SilenceState.INSTANCE.isSuspended())
                                {
                                    Thread.sleep(1000);
                                    continue;
                                }
                                silenceTrack.write(silenceBuffer, 0, bufferSizeShorts);
                            }
                        }
                        // Flush and stop happen only on an initialized track. Release and the 102
                        // report, which stopSilence waits for, happen either way.
                        if (silenceTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            silenceTrack.flush();
                        if (silenceTrack.getState() == AudioTrack.STATE_INITIALIZED)
                            silenceTrack.stop();
                        else
                            Progress.appendErrorLog("Stopping audiotrack silence abnormally");
                        silenceTrack.release();
                        setSilentState(102);
                        if (audioServer != null)
                            AudioServer.removeTidFromLogStack();
                    }
                    catch (Exception e1)
                    {
                        ErrorReporter.showExceptionDialog(Progress.m_activity, "in playback sthread", e1, true);
                        if (audioServer != null)
                            AudioServer.removeTidFromLogStack();
                    }
                }
            }, "AT silence 2").start();
            return true;
        }
        catch (Exception e)
        {
            // The exception is shown as a dialog only on the legacy path. With the builder
            // requested it is only logged.
            if (!useAudioTrackBuilder)
                ErrorReporter.showExceptionDialog(Progress.m_activity, "in play2()", e, true);
            else
                Progress.logE("play silence", e);
            return false;
        }
    }

    /**
     * Chooses the output path from the effective driver method, pushes the rate list to the native
     * server and asks it to refresh. It must run before setOptionsBeforePreparePlayback, which
     * reads hiResMode. When useSamsungFloatOutput holds, the encoding becomes float, the rate list
     * is replaced by a float probe of ten candidates, and hiResMode is cleared while the output
     * type set above is kept.
     */
    void prepareOutput()
    {
        int driverMethod = getDriverMethod(PreferenceManager.getDefaultSharedPreferences(playbackService), playbackService);
        hiResMode = driverMethod == 1;
        if (hiResMode)
            audioServer.setOutputType(AudioServer.OutputType.AUDIO_TRACK_NATIVE);
        else
            audioServer.setOutputType(AudioServer.OutputType.ANDROID);

        // The same hiResMode that picked the output type also decides between the device tables
        // and the preference-based list in getAvailableSampleRates.
        Vector<Integer> sampleRates = getAvailableSampleRates(playbackService, hiResMode);
        if (useSamsungFloatOutput())
        {
            encodingFormat = AudioFormat.ENCODING_PCM_FLOAT;
            int[] rates = {22050, 32000, 44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000};
            sampleRates.clear();
            addSupportedRates(sampleRates, rates, encodingFormat, playbackService);
            hiResMode = false;
        }
        IntVector rateVector = new IntVector();
        rateVector.addAll(sampleRates);
        audioServer.updateAndroidSampleRates(rateVector);
        audioServer.refreshOutput();
    }

    /**
     * Sends native-driver options to the server; on the standard path without the float override
     * it does nothing. In hi-res mode, an output profile from the legacy policy file supplies the
     * fallback flags and format for the two settings readers. Both fall back to 0 when the file
     * fails to parse or has no usable profile.
     */
    void setOptionsBeforePreparePlayback()
    {
        if (hiResMode)
        {
            int outputFlags = 0;
            int outputFormat;
            try
            {
                ConfFileParser parser = new ConfFileParser(findAudioPolicyConf());
                if (parser.isLoaded() && parser.isValid())
                {
                    ArrayList<Integer> sampleRates = new ArrayList<>();
                    ArrayList<String> flags = new ArrayList<>();
                    ArrayList<String> formats = new ArrayList<>();
                    if (parser.getOutputProfile(sampleRates, flags, formats, new ArrayList<>(), false))
                    {
                        outputFlags = parseOutputFlags(flags);
                        outputFormat = parseFormatFlag(outputFlags, formats);
                        // A profile whose formats match no known name also loses its flags, so
                        // flags are never passed on without a format.
                        if (outputFormat == 0)
                            outputFlags = 0;
                    }
                    else
                    {
                        outputFlags = 0;
                        outputFormat = 0;
                    }
                }
                else
                {
                    outputFlags = 0;
                    outputFormat = 0;
                }
            }
            catch (Exception e)
            {
                Progress.logE("setOptionsBeforePreparePlayback ConfFileParser", e);
                outputFormat = 0;
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(playbackService);
            boolean forceSyncMode = sharedPref.getBoolean("ForceHiResSyncMode", false);
            // The parsed flags act only as the oldFlags fallback, and the parsed format only as
            // the outputFormat fallback. Stored preferences and device defaults take priority in
            // both.
            int hiResDriverFlags = getHiResDriverFlagsSetting(sharedPref, outputFlags, playbackService);
            int hiResDriverFormat = getHiResDriverFormat(sharedPref, outputFormat);
            // The last argument is true for three model checks, and the fourth is false on this
            // path. The Bluetooth state is read at the moment of the call.
            audioServer.setAudioTrackNativeOptions(hiResDriverFlags, hiResDriverFormat, forceSyncMode, false, isBluetoothAudioOn(playbackService),
                    isHibyModel() || isCayinModel() || isTempotecMQA());
        }
        else if (useSamsungFloatOutput() && audioServer.getOutputType() == AudioServer.OutputType.AUDIO_TRACK_NATIVE)
        {
            // This is the Samsung float path: zero flags and format, with the fourth argument set
            // to true. It is reached only when prepareOutput left the type AUDIO_TRACK_NATIVE but
            // cleared hiResMode.
            audioServer.setAudioTrackNativeOptions(0, 0, false, true, isBluetoothAudioOn(playbackService), false);
        }
    }

    /**
     * Asks the legacy silence thread to finish by moving 103 to 101, then polls every 50 ms up to
     * 80 times, about 4 s, for 102. When no thread is running the state is already 102 and it
     * returns at once. A timeout is only logged.
     */
    void stopSilence()
    {
        if (getSilentState() == 103)
            setSilentState(101);

        int i;
        for (i = 0; getSilentState() != 102 && i < 80; i++)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                Logger.logVerbose("InterruptedException");
            }
        }
        if (i == 80)
            Progress.appendErrorLog("Stop(): Waiting for silent playback to finish failed!");
    }

    /**
     * True on models that match isSamsungSdk29Model unless the BypassSystemEQAndDolbyForSamsung
     * preference is set. It is reread on every call, and both prepareOutput and
     * setOptionsBeforePreparePlayback consult it.
     */
    boolean useSamsungFloatOutput()
    {
        boolean bypassSystemScheme = PreferenceManager.getDefaultSharedPreferences(playbackService)
                .getBoolean("BypassSystemEQAndDolbyForSamsung", false);
        return isSamsungSdk29Model() && !bypassSystemScheme;
    }

    /**
     * Returns the per-write frame count that startAudioTrack uses on its first attempt for this
     * rate and the current encodingFormat: the platform minimum in bytes divided by 4 for 16-bit
     * or 8 for float, times the multiplier. A 3840-byte 16-bit minimum gives 960 × 2 = 1920
     * frames. A negative minimum is logged and gives 0.
     */
    int getBufferSizeFrames(int i_sampleRate)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(playbackService);
        int minBufferSizeBytes = AudioTrack.getMinBufferSize(i_sampleRate, AudioFormat.CHANNEL_OUT_STEREO, encodingFormat);
        int minBufferSizeFrames = 0;
        if (minBufferSizeBytes < 0)
        {
            Progress.appendErrorLog("ERROR: AudioTrack.getMinBufferSize: sr = " + i_sampleRate + ", enc = " + encodingFormat + ", res = " + minBufferSizeBytes);
            return 0;
        }

        if (encodingFormat == AudioFormat.ENCODING_PCM_16BIT)
            minBufferSizeFrames = minBufferSizeBytes / 4;
        else if (encodingFormat == AudioFormat.ENCODING_PCM_FLOAT)
            minBufferSizeFrames = minBufferSizeBytes / 8;

        return minBufferSizeFrames * getBufferMultiplier(sharedPref);
    }

    /**
     * Starts standard-path playback at the server's device rate. If a stop is still in progress
     * (state 101), it waits up to 50 × 50 ms, 2.5 s, for it to end. Any state other than 102 then
     * counts as already playing and returns true without a new thread.
     */
    public boolean play()
    {
        try
        {
            if (getPlayState() == 101)
            {
                for (int i = 0; getPlayState() == 101 && i < 50; i++)
                {
                    Logger.logVerbose("sleep and wait");
                    Thread.sleep(50);
                }
            }

            if (getPlayState() != 102)
                return true;

            int sampleRate = audioServer.getDeviceSampleRate();
            // 0 and -1 are the two failure values checked from getDeviceSampleRate. Each shows a
            // message and returns false before any track is built.
            if (sampleRate == 0)
            {
                Progress.showMessage("Error setting sample rate!");
                return false;
            }
            if (sampleRate == -1)
            {
                Progress.showMessage("No song selected for playback?");
                return false;
            }

            // The encoding is recomputed just before the track is built, so the float-or-16-bit
            // choice follows the service setting at this moment.
            updateEncodingFormat();
            return startAudioTrack(sampleRate);
        }
        catch (Exception e)
        {
            ErrorReporter.showExceptionDialog(Progress.m_activity, "in play()", e, true);
            return false;
        }
    }

    static boolean isCayinMQA()
    {
        return false;
    }

    /**
     * The players other than FiiO, Shanling and TempoTec that getDsdMode gives native DSD.
     */
    static boolean hasVendorNativeDsd()
    {
        return isHibyRs8Family() || isCayinModel() || isiBassoModel();
    }

    /**
     * Models that keep playing when an output device is removed. None is known.
     */
    static boolean keepsPlayingOnOutputRemoval()
    {
        return false;
    }
}
