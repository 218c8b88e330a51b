/*
 * Returns the ConnectivityManager type of the active network, or -1 when there is none.
 */
package com.dorreto.uninstaller.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemUtils 
{
	public static int getNetworkType(Context context) 
	{
	    int networkType = -1;
	    
	    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo network = connManager.getActiveNetworkInfo();
	    
	    // All three checks must pass; a network that is available but not yet connected still
	    // gives -1.
	    if (network != null && network.isAvailable() && network.isConnected()) 
	    {
	        networkType = network.getType();
	    }
	    
	    return networkType;
	}
}
