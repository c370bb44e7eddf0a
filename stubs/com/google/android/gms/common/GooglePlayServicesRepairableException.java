/*
 * Stand-in for Google Play services' exception of the same name, which no package registry serves.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
