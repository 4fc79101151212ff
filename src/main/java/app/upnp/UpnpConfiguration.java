package app.upnp;

import org.jupnp.DefaultUpnpServiceConfiguration;

/**
 * Settings of the app's UPnP stack: the library's defaults, with the stream server on a free port.
 * UpnpManager narrows the remote service types it retrieves.
 */
public class UpnpConfiguration extends DefaultUpnpServiceConfiguration {
}
