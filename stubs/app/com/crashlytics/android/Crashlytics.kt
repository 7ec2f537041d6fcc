// Stand-in for Crashlytics (no registry serves it; crash reporting is a service): a kit that reports nowhere.
package com.crashlytics.android

class Crashlytics
