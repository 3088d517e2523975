/*
 * Turns Android's active-network state into a status object with connected, internet and transport
 * keys for the web layer. read looks up the active network and its capabilities and passes them to
 * fromCapabilities. unknown is the fallback when there is no manager or the query is refused.
 */
package com.dorvalia.nixaroq;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

final class ConnectivityState {

  static JSObject fromCapabilities(boolean connected, NetworkCapabilities capabilities) {
    JSObject status = new JSObject();
    status.put("connected", connected);
    // internet is true only when the network is both internet-capable and validated. For example,
    // connected wifi with INTERNET but without VALIDATED gives internet false and transport wifi.
    status.put(
      "internet",
      connected
        && capabilities != null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    String transport = !connected ? "none" : capabilities == null ? "unknown" :
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" :
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" :
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" :
      "other";
    // A network with no readable capabilities overwrites internet with null, so callers see
    // "undetermined" rather than false.
    if (connected && capabilities == null) {
      status.put("internet", JSONObject.NULL);
    }
    status.put("transport", transport);
    return status;
  }

  static JSObject unknown() {
    JSObject status = new JSObject();
    status.put("connected", JSONObject.NULL);
    status.put("internet", JSONObject.NULL);
    status.put("transport", "unknown");
    return status;
  }

  static JSObject read(ConnectivityManager connectivityManager) {
    if (connectivityManager == null) {
      return unknown();
    }
    try {
      Network network = connectivityManager.getActiveNetwork();
      return fromCapabilities(
        network != null,
        network == null ? null : connectivityManager.getNetworkCapabilities(network));
    } catch (SecurityException denied) {
      return unknown();
    }
  }
}
