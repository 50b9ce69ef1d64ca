/*
 * Keeps a private copy of the data-usage policies that the NetworkPolicyManager reports; read()
 * replaces the copy with the current list.
 */
package com.zenlevan.pad.remote.net;

import android.net.NetworkPolicy;
import android.net.NetworkPolicyManager;

import java.util.ArrayList;
import java.util.Arrays;

/** Holds the network policies (data limits and warnings) read from the NetworkPolicyManager. */
public class NetworkPolicyEditor {
    private final NetworkPolicyManager mPolicyManager;
    private final ArrayList<NetworkPolicy> mPolicies = new ArrayList<NetworkPolicy>();

    public NetworkPolicyEditor(NetworkPolicyManager policyManager) {
        mPolicyManager = policyManager;
    }

    public void read() {
        // Cleared first so that repeated reads replace the list rather than grow it.
        mPolicies.clear();
        // getNetworkPolicies must answer an array here, even an empty one, because Arrays.asList
        // gets the array as is.
        mPolicies.addAll(Arrays.asList(mPolicyManager.getNetworkPolicies()));
    }
}
