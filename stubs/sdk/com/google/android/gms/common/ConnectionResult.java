/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: why a
 * connection failed. The stand-in client always connects, so none is ever made.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
