/*
 * Base callback through which the tasks that catch failures deliver the AmiError they build.
 */
package com.velvetor.android.common.commlib.actionlistener;

import com.velvetor.android.common.commlib.http.AmiError;

public interface IOnTaskCompletedListener {
 void onTaskError(AmiError amiError);
}
