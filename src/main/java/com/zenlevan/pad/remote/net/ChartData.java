/*
 * Bundles four NetworkStatsHistory references as public fields with no logic; each stays null
 * until assigned.
 */
package com.zenlevan.pad.remote.net;

import android.net.NetworkStatsHistory;

public class ChartData {
    public NetworkStatsHistory network;
    public NetworkStatsHistory detail;
    public NetworkStatsHistory detailDefault;
    public NetworkStatsHistory detailForeground;
}
