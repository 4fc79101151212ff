/*
 * Maps UPnP volume and mute for the master channel of a single instance onto the playback
 * service's volume. Mute is not a separate state in the service. volumeBeforeMute holds the
 * fraction saved at muting, or -1 when not muted, and getMute reads only that.
 */
package app.upnp;

import com.talridex.usbaudioplayershared.MediaPlaybackService;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.Channel;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

/**
 * UPnP RenderingControl service of the app's renderer: the master volume of the playback service
 * as 0..100 under instance 0. Mute sets the volume to 0 and unmute restores the level it had.
 */
public class RenderingControlService extends AbstractAudioRenderingControl {

    private final MediaPlaybackService playService;
    /**
     * -1 means not muted; any value of 0 or more is the fraction to restore.
     */
    private float volumeBeforeMute = -1;

    RenderingControlService(MediaPlaybackService playService) {
        super(new LastChange(new RenderingControlLastChangeParser()));
        this.playService = playService;
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
    }

    @Override
    protected Channel[] getCurrentChannels() {
        return new Channel[]{Channel.Master};
    }

    @Override
    public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
        return volumeBeforeMute >= 0;
    }

    @Override
    public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
        // A second mute keeps the first saved level, and an unmute when not muted does nothing.
        if (desiredMute && volumeBeforeMute < 0) {
            volumeBeforeMute = playService.getVolumeFraction();
            playService.setVolumeLevel(0);
        } else if (!desiredMute && volumeBeforeMute >= 0) {
            playService.setVolumeLevel(volumeBeforeMute);
            volumeBeforeMute = -1;
        }
    }

    /**
     * The long cast truncates: 42.7 gives 42, and 100.5 gives 100, as does the min.
     */
    @Override
    public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
        // getVolumePercent adds 0.5 for rounding, so it can reach 100.5
        return new UnsignedIntegerTwoBytes(Math.min(100, (long) playService.getVolumePercent()));
    }

    @Override
    public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
        // A new volume cancels the mute state, so a later unmute cannot overwrite it with the old
        // level.
        volumeBeforeMute = -1;
        // 0..100 becomes a fraction: 35 gives 0.35.
        playService.setVolumeLevel(desiredVolume.getValue() / 100.0f);
    }
}
