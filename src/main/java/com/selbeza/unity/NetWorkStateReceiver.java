/*
 * Reports the device's connectivity to Unity as the string "true" or "false", sent to NetworkResp
 * on NativeCallback each time a broadcast arrives. Below Lollipop it checks only the wifi and
 * mobile entries. From Lollipop on it walks every network the ConnectivityManager knows and
 * answers "true" if any one is connected.
 */
package com.selbeza.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class NetWorkStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // getAllNetworks and getNetworkInfo(Network) exist only from API 21, which is why the
        // check is split here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // A device without wifi or a mobile radio has no NetworkInfo for it: not connected.
            boolean wifi = wifiInfo != null && wifiInfo.isConnected();
            boolean mobile = mobileInfo != null && mobileInfo.isConnected();
            // All three connected cases send "true", and only the case with neither wifi nor
            // mobile connected sends "false".
            if( wifi && mobile)
            {
                UnityPlayer.UnitySendMessage("NativeCallback", "NetworkResp", "true");
            }
            else if( wifi && !mobile)
            {
                UnityPlayer.UnitySendMessage("NativeCallback", "NetworkResp", "true");
            }
            else if(!wifi && mobile)
            {
                UnityPlayer.UnitySendMessage("NativeCallback", "NetworkResp", "true");
            }
            else
            {
                UnityPlayer.UnitySendMessage("NativeCallback", "NetworkResp", "false");
            }
        }
        else {
            // Starts as "false", so an empty network array, or one with nothing connected, reports
            // no connection. With three networks where only the second is connected, the result is
            // still "true", because later networks never reset it.
            String connected = "false";
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networks[i]);
                if (networkInfo != null && networkInfo.isConnected()) {
                    connected = "true";
                }
            }
            UnityPlayer.UnitySendMessage("NativeCallback", "NetworkResp", connected);
        }
    }
}
