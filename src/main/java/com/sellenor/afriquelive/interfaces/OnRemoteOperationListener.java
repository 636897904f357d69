/*
 * Callback contract for remote request results: some results arrive as typed model objects, others
 * as raw wildcard maps whose keys and values receivers must cast themselves.
 */
package com.sellenor.afriquelive.interfaces;

import com.sellenor.afriquelive.models.MessagesResponse;
import com.sellenor.afriquelive.models.MostViewData;
import com.sellenor.afriquelive.models.UsersRequest;

import java.util.Map;

public interface OnRemoteOperationListener  {

	void onFindUsersProfile(UsersRequest data);

	void onGetMostView(MostViewData data);

	void onGetProfile(Map<?, ?> result);
	void onGetPublicProfile(Map<?, ?> result);
	void onPullComments(Map<?, ?> result);

	void onCommentsResponse(MessagesResponse data);

	void onPullTopics(Map<?, ?> result);


}
