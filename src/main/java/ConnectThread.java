import javax.bluetooth.ServiceRecord;

/*
 * Sets up the link: hosts when acting as server, otherwise connects to the first service found.
 */
public final class ConnectThread extends Thread
{
    public final void run()
    {
        try
        {
            if(Game.isServer)
                Game.startServer();
            else
                BluetoothScanner.connect ((ServiceRecord) BluetoothScanner.services.elementAt (0));
            Game.linkState = 4;
        }
        catch (Exception e)
        {
            Game.errorText = e.toString();
        }
        // linkState becomes 4 on every path; failures show only through errorText.
        Game.linkState = 4;
    }

}
