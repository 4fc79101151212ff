/*
 * Wraps a jUPnP Device as a NetworkShare entry and reuses the share's getters for device data.
 * getPassword gives the manufacturer name, getShare the manufacturer URI, getUser an icon URL and
 * getDomain the display name. Missing details give "N/A" from the manufacturer getters and null
 * from the icon lookup. Equality and hashing go to the wrapped device, so two items over the same
 * device are equal whatever their ids.
 */
package com.talridex.usbaudioplayershared;

import java.net.URI;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.util.MimeType;

public class UpnpDeviceItem extends NetworkShare
    {

        final private Device device;

        public UpnpDeviceItem(int id, Device device)
        {
            super(id);

            this.device = device;

            // Stores the icon URL through setUser; the overridden getUser reads only device, which
            // is already assigned at this point.
            setUser(getUser());
        }

        /**
         * Returns true if the parameter is an image and is a png, jpg, jpeg or gif
         * @param mimeType mime type to check
         * @return true if mimeType is an image that we can decode
         */
        private boolean isImageIcon(MimeType mimeType)
        {
            if (mimeType == null)
                return false;

            // Subtypes are compared exactly, so "PNG" or "svg+xml" are rejected.
            return (mimeType.getType().equals("image") &&
                    ((mimeType.getSubtype().equals("png")) ||
                    (mimeType.getSubtype().equals("jpg")) ||
                    (mimeType.getSubtype().equals("jpeg")) ||
                    (mimeType.getSubtype().equals(("gif")))));
        }

        @Override
        public String getPassword() {
            // Taken from the manufacturer info
            DeviceDetails details = device.getDetails();
            if (details == null)
                return "N/A";

            ManufacturerDetails md = details.getManufacturerDetails();
            if (md == null)
                return "N/A";

            String m = md.getManufacturer();

            if (m != null)
                return m;
            else
                return "N/A";
        }

        @Override
        public String getShare() {
            // Taken from the manufacturer URI
            DeviceDetails details = device.getDetails();
            if (details == null)
                return "N/A";

            ManufacturerDetails md = details.getManufacturerDetails();
            if (md == null)
                return "N/A";

            URI uri = md.getManufacturerURI();
            if (uri == null) {
                return "N/A";
            }
            else {
                return uri.toString();
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UpnpDeviceItem that = (UpnpDeviceItem) o;

            return device.equals(that.device);

        }

        @Override
        public String getUser() {
            try {
                for (Icon icon : device.getIcons()) {
                    if (icon.getWidth() >= 64 && icon.getHeight() >= 64) {

                        if (device instanceof RemoteDevice) {
                            // First image icon of at least 64x64
                            if (isImageIcon(icon.getMimeType())) {
                                RemoteDevice remoteDevice = (RemoteDevice) device;
                                return remoteDevice.normalizeURI(icon.getUri()).toString();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Progress.logE("getIconUrl", e);
            }
            return null;
        }

        @Override
        public String getDomain() {
            // Same text as toString, so it ends with " *" while the device is not fully hydrated.
            return toString();
        }

        @Override
        public int hashCode() {
            return device.hashCode();
        }

        public Service getContentDirectoryService() {
            // Returns the first service whose type name is exactly ContentDirectory, or null when
            // the device has none.
            Service contentDirService = null;
            for (Service service : device.getServices()) {
                if (service.getServiceType().getType().equals("ContentDirectory")) {
                    contentDirService = service;
                    break;
                }
            }
            return contentDirService;
        }

        public Device getDevice() {
            return device;
        }

        @Override
        public String toString() {
                // Prefers the friendly name from the device details, and falls back to the
                // device's display string when details or the name are missing.
                String name =
                        getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null
                                ? getDevice().getDetails().getFriendlyName()
                                : getDevice().getDisplayString();
                // Display a little star while the device is not fully hydrated
                return device.isFullyHydrated() ? name : name + " *";
        }
    }
