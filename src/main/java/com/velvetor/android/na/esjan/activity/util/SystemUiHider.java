package com.velvetor.android.na.esjan.activity.util;

/**
 * Named by OutgoingCallChooser as the type of a field that nothing sets or calls.
 */
public class SystemUiHider {
}
