// Stand-in for Google Analytics' Tracker (an analytics service, not rebuilt): the app only keeps it.
package com.google.android.gms.analytics;

public class Tracker {
}
