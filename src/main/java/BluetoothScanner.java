import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/*
 * Inquiry + SDP search. Run discoverDevices() first to find Bluetooth devices in range;
 * then findServices() to enumerate their L2CAP service records; then connect(record) to open a
 * BluetoothLink tied to one of those records.
 *
 * Bluetooth responses are delivered asynchronously through the DiscoveryListener callbacks
 * below. The caller threads block on a per-phase monitor wait+notify until the matching
 * completion callback fires.
 */
public final class BluetoothScanner implements DiscoveryListener
{
    /**
     * Set on callback threads and polled by the waiting thread, so they are volatile.
     */
    private static volatile boolean inquiryDone, inquiryAborted, searchDone, searchFailed;
    private static volatile int serviceSearchId;
    private static Vector               devices;
    public  static Vector               services;
    private static DiscoveryAgent       agent;
    private static DiscoveryListener    listener;

    /**
     * Performs an inquiry scan to import devices into the scanner's vector.
     *
     *@return the result status
     */
    public static int discoverDevices()
    {
        LocalDevice ld;

        try
        {
            (ld = LocalDevice.getLocalDevice()).setDiscoverable (DiscoveryAgent.NOT_DISCOVERABLE);
        }
        catch (BluetoothStateException e)
        {
            Game.errorText = e.toString();
            return 1;
        }

        agent    = ld.getDiscoveryAgent();
        // The constructor replaces both static vectors, so every inquiry starts with empty device
        // and service lists.
        listener = new BluetoothScanner();

        try
        {
            // run the inquiry and wait until it completes
            synchronized (listener)
            {
                inquiryDone = false;
                agent.startInquiry (0x9E8B33, listener);
                while (!inquiryDone)
                    try
                    {
                        listener.wait();
                    }
                    catch (InterruptedException e) {}
                // inquiry was terminated
                if(inquiryAborted)
                {
                    Game.errorText = null;
                    return 8;
                }
            }
        }
        catch (BluetoothStateException e)
        {
            Game.errorText = e.toString();
            return 1;
        }
        // Return codes: 0 success, 1 Bluetooth state error, 4 no phones found.
        if (devices.size() == 0)
        {
            Game.errorText = null;
            return 4;
        }

        Game.errorText = null;
        return 0;
    }

    /**
     * Performs a services search to import L2CAP services to the scanner's vector for each
     * Bluetooth device found in the inquiry.
     *
     *@return the result status
     */
    public static int findServices()
    {
        RemoteDevice rd;

        // -1 marks that no search is running, so cancelSearch does nothing.
        serviceSearchId = -1;

        try
        {
            // Needs discoverDevices first for agent, listener and devices. Searches run one device
            // at a time.
            for (Enumeration e = devices.elements(); e.hasMoreElements();)
            {
                rd = (RemoteDevice)e.nextElement();
                // reset the flag for this device's service search
                synchronized (listener)
                {
                    searchDone = false;
                    // define interested attributes and UUID
                    int[] attrs = new int[] {
                        0x100,  // service name
                        0x101,  // service description
                        0x102   // provider name
                    };

                    UUID[] uuids = new UUID[] {
                        new UUID ("fe7b048017c611dbac5d0800200c9a66", false)
                    };

                    // Keeping the id lets cancelSearch stop the search in progress.
                    serviceSearchId =
                        agent.searchServices (attrs, uuids, rd, listener);
                    // wait for the search to complete
                    while (!searchDone)
                        try
                        {
                            listener.wait();
                        }
                        catch (InterruptedException e2) {}

                    // search was terminated
                    if(searchFailed)
                    {
                        Game.errorText = null;
                        return 8;
                    }
                }
            }
        }
        catch (BluetoothStateException e)
        {
            Game.errorText = e.toString();
            return 1;
        }
        // Returns 5 when no device offered the service.
        if (services.size() == 0)
        {
            Game.errorText = null;
            return 5;
        }
        Game.errorText = null;
        return 0;
    }

    public static void cancelInquiry()
    {
        // listener is null until the first discoverDevices call.
        if (listener != null)
            agent.cancelInquiry (listener);
    }

    public static void cancelSearch()
    {
        if (serviceSearchId != -1)
            agent.cancelServiceSearch (serviceSearchId);
    }

    /**
     * Opens a connection to the selected service record and hands it to a new BluetoothLink.
     *
     *@return the result status
     */
    public static int connect(ServiceRecord sr)
    {
        L2CAPConnection conn;

        try
        {
            // open the connection
            conn = (L2CAPConnection)Connector.open (sr.getConnectionURL (0, false));
            new BluetoothLink (conn);
            // if we got this far, everything is OK
            Game.errorText = null;
            return 0;
            // handle Connector.open errors
        }
        catch (IOException ioe)
        {
            Game.errorText = "Connector.open: " + ioe.toString();
            return 3;
            // handle all other errors
        }
        catch (Exception e)
        {
            Game.errorText = e.toString();
            return 6;
        }
    }

    /**
     * Collects each discovered phone once.
     */
    public final void deviceDiscovered (RemoteDevice rd, DeviceClass dc)
    {
        if (dc.getMajorDeviceClass() == 0x200) // phone
        {
            // add to devices Vector if not yet added
            if (!devices.contains (rd))
                devices.addElement (rd);
        }
    }

    /**
     * Collects the service records found by the search.
     */
    public final void servicesDiscovered (int serviceSearchId,
                                          ServiceRecord[] records)
    {
        for (int i = records.length; --i >= 0;)
            services.addElement (records[i]);
    }

    /**
     * Records the end of the inquiry and wakes the waiting thread.
     */
    public final void inquiryCompleted (int discType)
    {
        inquiryDone = true;
        inquiryAborted = discType == DiscoveryListener.INQUIRY_TERMINATED;
        synchronized (this)
        {
            notify();
        }
    }

    /**
     * Records the end of the service search and wakes the waiting thread.
     */
    public final void serviceSearchCompleted (int serviceSearchId, int n)
    {
        // Clearing the id stops cancelSearch from cancelling a search that has already finished.
        BluetoothScanner.serviceSearchId = -1;
        searchDone = true;
        searchFailed = n == DiscoveryListener.SERVICE_SEARCH_TERMINATED;
        synchronized (this)
        {
            notify();
        }
    }

    private BluetoothScanner()
    {
        devices = new Vector();
        services = new Vector();
    }
}
