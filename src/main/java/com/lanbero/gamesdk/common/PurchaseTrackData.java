/*
 * Plain data holder describing one purchase: content fields, count, amount.
 */
package com.lanbero.gamesdk.common;

public class PurchaseTrackData {
    public String contentType;
    public String contentName;
    public String contentID;
    public int contentNumber;
    public double amount;
}
