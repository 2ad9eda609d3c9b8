package com.google.android.gms.common;

/*
 * Stand-in for the device's advertising service client, which is not available here.
 */

public class GooglePlayServicesNotAvailableException extends Exception {
}
