/*
 * Reads the Wi-Fi MAC address through WifiManager and returns it with its colons removed. When no
 * address is reported and Wi-Fi is off, getMacAddress turns Wi-Fi on and polls every 100 ms until
 * it is enabled. A one-second Timer task stops the wait by setting the shared timedOut flag, and
 * Wi-Fi is turned back off if this call turned it on. The calling thread blocks for up to about a
 * second, and every failure ends in an exception.
 */
package com.wellevik.lib.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Timer;
import java.util.TimerTask;

public final class MacAddressProvider
{
	private Context context;
    private Timer timer;
    /**
     * Volatile because the Timer thread writes it while the polling loop on the calling thread
     * reads it.
     */
    private volatile boolean timedOut = false;

    public MacAddressProvider(
        Context          context    )
    {
        Logger.d(getClass(), "MacAddr::MacAddr()");

        this.context = context;
    }

    public final String getMacAddress() throws Exception {
        Logger.d(getClass(), "MacAddr::getMacAddress()");

            WifiManager wifiManager =
                (WifiManager)context.getSystemService( Context.WIFI_SERVICE );

            String macAddress = wifiManager.getConnectionInfo().getMacAddress();
            if ( macAddress != null && macAddress.length() > 0 ) {
                return removeColons( macAddress );
            }

            // Wi-Fi is already on yet reports no address, so turning it on cannot help and the
            // method fails at once.
            if ( wifiManager.isWifiEnabled()) {
                throw new Exception( "wifi is enabled, but mac address is null" );
            }

            boolean needToDisableWifi = false;
            int wifiState = wifiManager.getWifiState();
            Logger.d(getClass(), "getMacAddress : current wifi state > " + wifiState);
            // Only the disabling, disabled and unknown states trigger enabling, so an enabling
            // state is just awaited and left on afterwards.
            switch( wifiState ) {
                case( WifiManager.WIFI_STATE_DISABLING ) :
                case( WifiManager.WIFI_STATE_UNKNOWN ) :
                case( WifiManager.WIFI_STATE_DISABLED ) :
                    Logger.d(getClass(), "getMacAddress : enable Wifi...");
                    wifiManager.setWifiEnabled(true);
                    needToDisableWifi = true;
                    break;
            }

			// Give WiFi up to one second to come up before giving up
			timedOut = false;
			timer = new Timer();
			timer.schedule( new MacTimerTask(), 1000 );

            // An interrupt also ends the wait, with timedOut still false and no new address read.
            while ( !timedOut ) {
                try {
                    Thread.sleep( 100 );
                } catch( InterruptedException e ) {
                    Logger.e(getClass(), e);
                    break;
                }

                if ( wifiManager.isWifiEnabled())
                {
                    macAddress =
                        wifiManager.getConnectionInfo().getMacAddress();
                    break;
                } 
            }

            try{
                timer.cancel();
            } catch( Exception e ) {  
                Logger.e(getClass(), e);
            }

            // Wi-Fi is restored only when this call switched it on, so an adapter that was already
            // enabling stays on.
            if ( needToDisableWifi )
                wifiManager.setWifiEnabled( false );

            // An address read after the timer fired is rejected, as is an empty or null one.
            if ( !timedOut && macAddress != null && macAddress.length() > 0 ) {
                return removeColons( macAddress );
            }

        throw new Exception( "can not get mac address..." );
    }

	/**
	 * For example, "00:1a:2b" becomes "001a2b".
	 */
	private static String removeColons(String text) { 
	      return text.replace(":", ""); 
	}
	
	final class MacTimerTask extends TimerTask
    {
		private MacAddressProvider owner;
		
		private MacTimerTask(){
			this.owner = MacAddressProvider.this;
		}
		
        @Override
        public final void run() {
            Logger.d(getClass(), "MacTimerTask::run()");
            // Setting this flag is what ends the polling loop in getMacAddress.
            owner.timedOut = true;
        }
    }
}
