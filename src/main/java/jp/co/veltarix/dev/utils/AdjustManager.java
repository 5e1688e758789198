/*
 * Reports a purchase to the Adjust SDK as a revenue event in yen; the event token comes from the
 * app's string resources through App.getConfig.
 */
package jp.co.veltarix.dev.utils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import jp.co.veltarix.dev.vplug.App;

public class AdjustManager {

    public static void sendPrchaseEvent(int price) {
        AdjustEvent adjust_event = new AdjustEvent(App.getConfig("AdjustPurchaseEventToken"));
        adjust_event.setRevenue(price, "JPY");
        Adjust.trackEvent(adjust_event);
    }
}
