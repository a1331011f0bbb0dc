/*
 * Receives only the BalanceInfo taken from GetBalanceInfoTask's response; errors arrive through
 * onTaskError.
 */
package com.velvetor.android.common.commlib.actionlistener;

import com.velvetor.android.common.utils.commonlib.domain.BalanceInfo;

public interface IOnGetBalanceInfo extends IOnTaskCompletedListener{
	public void onGetBalanceInfo(BalanceInfo result); 
}
