/*
 * Opens the app's store listing through an ACTION_VIEW intent flagged NO_HISTORY. Only the GOOGLE
 * channel sets a target URI, and any exception from startActivity is caught and printed rather
 * than thrown.
 */
package com.galsario.xdisplay.iap;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galsario.xdisplay.AppContext;

public class MarketLauncher {
    public static void openMarketPage(Context context) {
        Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        switch (AppContext.getChannel(context)) {
            case GOOGLE:
                marketIntent.setData(Uri.parse("market://details?id=com.galsario.xdisplay.wired.pro"));
                break;
        }

        try {
            context.startActivity(marketIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
