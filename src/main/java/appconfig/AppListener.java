package appconfig;

import android.app.Activity;
import android.content.Context;

import com.talridex.usbaudioplayershared.MediaPlaybackService;
import com.talridex.usbaudioplayershared.ProductType;
import com.talridex.usbaudioplayershared.Progress;
import com.talridex.usbaudioplayershared.ScreenSlidePagerActivity;
import com.talridex.usbaudioplayershared.StorageFileUtils;

import java.lang.ref.WeakReference;

import store.Billing;
import store.LicenseServer;

/**
 * The trial edition's answers to what it is and may do, and its side of the store's licence and
 * purchases. The application class sets it as AppConfig.listener.
 */
public class AppListener implements ProductType {
    private final Billing billing = new Billing();

    /** Package asked about, from the last context passed in; null before the first one. */
    private String packageName = null;

    /** Whether the licence server has answered since the start or the last release. */
    private boolean checked = false;

    /** The licence server's last answer. */
    private boolean licensed = false;

    /**
     * No earlier install date is known: the licence server that would hold one refuses, so 0
     * (none) is returned and the package's own install time counts.
     */
    @Override
    public long getInstallDateOverride() {
        return 0;
    }

    /** Asks the licence server again. Before any context was passed in, nothing is asked. */
    @Override
    public void refresh() {
        if (packageName == null)
            return;
        licensed = LicenseServer.check(packageName);
        checked = true;
    }

    /** Checks the licence for the activity that starts. */
    @Override
    public void attachActivity(ScreenSlidePagerActivity activity) {
        packageName = activity.getPackageName();
        refresh();
    }

    /** True for this edition: the full edition is offered, and the full edition's install check is skipped. */
    @Override
    public boolean isEnabled() {
        return isTrial();
    }

    /**
     * Buys the product with this id from the store, and tells the user whether the purchase is
     * activated or failed.
     */
    @Override
    public void purchase(Activity activity, String txt) {
        Progress.showTranslatedMessage(billing.purchase(activity, txt) ? Progress.s_IAPActivated : Progress.s_PurchaseFailed);
    }

    /** The authority of UAPPSuggestionProvider in the manifest. */
    @Override
    public String getSuggestionsAuthority() {
        return "com.talridex.UAPPSuggestionProviderTrial";
    }

    @Override
    public boolean isReady() {
        return checked;
    }

    /** Forgets the licence server's answer, so that the next start asks again. */
    @Override
    public void release() {
        checked = false;
        licensed = false;
    }

    @Override
    public boolean isLicensed() {
        return licensed;
    }

    @Override
    public boolean isTrial() {
        return true;
    }

    /** The trial edition is the demo: its playback limit is the native engine's. */
    @Override
    public boolean isDemoVersion() {
        return isTrial();
    }

    /** Whether the MQA decoder is bought, under the product id that its purchase uses. */
    @Override
    public boolean isPurchased() {
        return billing.isPurchased(StorageFileUtils.xorString("", (char) 23));
    }

    /** Purchases are offered in this edition. */
    @Override
    public boolean isPurchasingDisabled() {
        return false;
    }

    /** Logins may open an external browser on this edition's devices. */
    @Override
    public boolean isExternalBrowserBlocked() {
        return false;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ORIGINAL;
    }

    /** Checks the licence when the service starts or binds, and every 30 s while no activity is shown. */
    @Override
    public void applySkin(Context ctx, WeakReference<MediaPlaybackService.LocalBinder> serviceRef, long position) {
        packageName = ctx.getPackageName();
        refresh();
    }
}
