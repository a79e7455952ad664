/*
 * Lazily created singleton that holds one ISDK reference; sdk() returns null until setSDK has been
 * called.
 */
package com.lanbero.gamesdk.common;

public class Global {
    private static Global sInstance;
    private static Object sLocker = new Object();
    private ISDK mSDK;

    public static Global getInstance()
    {
        if(null == sInstance){
            synchronized (sLocker){
                if(null == sInstance){
                    sInstance = new Global();
                }
            }
        }

        return sInstance;
    }

    private Global(){}

    public void setSDK(ISDK sdk){
        mSDK = sdk;
    }

    public ISDK sdk(){
        return mSDK;
    }
}
