/*
 * Adapter that implements each OnRemoteOperationListener callback with an empty body, so a
 * subclass needs to override only the results it uses.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.UsersRequest;

import java.util.Map;

public class OnRemoteOperationListenerImpl implements  OnRemoteOperationListener{

	/**
	 * Like every method here, drops the result unless a subclass overrides it.
	 */
	@Override
	public void onGetProfile(Map<?, ?> result){

	}

	@Override
	public void onGetPublicProfile(Map<?, ?> result) {

	}

	@Override
	public void onPullComments(Map<?, ?> result) {

	}

	@Override
	public void onPullTopics(Map<?, ?> result) {

	}

	@Override
	public void onFindUsersProfile(UsersRequest data) {

	}


	@Override
	public void onCommentsResponse(MessagesResponse data) {

	}

	@Override
	public void onGetMostView(MostViewData data) {

	}

}
