/*
 * Hosts the Unity player and connects it to the game SDK and to a connectivity receiver. onCreate
 * stores this activity in the static field, runs native setup with the app's files directory, and
 * then initialises SDKManager. Resume and pause are forwarded to AppSDK only once
 * SDKManager.isInit is set. The receiver is registered on each resume and unregistered on each
 * pause, so network broadcasts reach Unity only while the activity is in the foreground.
 */
package com.selbeza.unity;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.lanbero.gamesdk.AppSDK;
import com.lanbero.gamesdk.common.interf.BackPressedSink;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1001; // 自定义请求码
    private NetWorkStateReceiver netWorkStateReceiver;
    public static Activity curActivity;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("dbg","onCreate..");
        curActivity = this;
        // Called before super.onCreate so this setup finishes before the Unity player is created.
        Boostrap.InitNativeLibBeforeUnityPlay(getApplication().getApplicationContext().getFilesDir().getPath());
        super.onCreate(savedInstanceState);
        SDKManager.init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            SDKManager.OnPrmissionSuc();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("dbg", "dbg onResume");
        if(SDKManager.isInit){
                AppSDK.resume(this);
          }

        // One receiver instance is reused across resume and pause cycles, so onPause unregisters
        // the same object that was registered here.
        if  (netWorkStateReceiver == null) {
            netWorkStateReceiver = new NetWorkStateReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netWorkStateReceiver, filter);

    }

    @Override
    protected void onPause(){
        super.onPause();

        if(SDKManager.isInit){
           AppSDK.pause(this);
        }

        if  (netWorkStateReceiver != null) {
             unregisterReceiver(netWorkStateReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppSDK.onBackPressed(new BackPressedSink() {
                @Override
                public void onCompleted(boolean success) {
                    if (success) {
                        MainActivity.this.finish();
                    }
                }
            });
            // The back key is always consumed here, and the activity finishes only when the SDK
            // reports success through the callback.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
