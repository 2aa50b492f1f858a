/*
 * Loads one ApiRequest through a Loader, using an HttpURLConnection built by
 * HttpConnectionManager. Only a response with an OK status is parsed, and the parsed object goes
 * into its result field. Failures are turned into new ApiResponse objects that carry a status
 * code. onStartLoading delivers the last response and reloads when content changed or nothing is
 * loaded yet.
 */
package com.galnovio.gfan.common.network;

import android.content.Context;
import android.os.Debug;
import android.support.v4.content.AsyncTaskLoader;

import com.galnovio.gfan.common.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ApiAsyncTaskLoader extends AsyncTaskLoader<ApiResponse> {
	private ApiRequest mRequest;
	private ApiResponse mResponse;

	@SuppressWarnings("unused")
	private ResponseCacheManager mResponseCache;

	public ApiAsyncTaskLoader(Context context, ApiRequest request) {
		super(context);
		
		mRequest = request;
	}

	@Override
	public ApiResponse loadInBackground() {
		HttpConnectionManager manager = HttpConnectionManager.get(getContext()); 
		HttpURLConnection connection = null;
		
		try {
			connection = manager.buildConnection(mRequest);
			
			Utils.D("request body > " + mRequest.requestBody);
			// A non-OK response is returned unparsed, keeping its own status.
			mResponse = manager.execute(connection, mRequest);
			Utils.D("requestUrl > " + mRequest.url + " statusCode > " + mResponse.status);

			if (ApiResponse.STATUS_OK == mResponse.status) {

			} else {
				Utils.D("status code > " + mResponse.status);
				return mResponse;
			}

			Object obj = ApiResponseFactory.parse(getContext(), mResponse);
			if (obj == null) {
				// A null parse and an IO failure both yield status 65280, and any other exception
				// yields 65281.
				mResponse = new ApiResponse(mRequest.actionId, 65280);
			} else {
				mResponse.result = obj;
			}
		} catch (IOException e) {
			Utils.D("Market API encounter the IO exception[mostly is timeout exception]", e);
			Utils.trackEvent(getContext(), "API访问", "连接超时->" + mRequest.url);
			mResponse = new ApiResponse(mRequest.actionId, 65280);
		} catch (Exception e) {
			Utils.D("Market API encounter the other exception", e);
			mResponse = new ApiResponse(mRequest.actionId, 65281);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}

			Utils.D("2 cost cpu time is >>>> " + Debug.threadCpuTimeNanos());
		}
		
		return mResponse;
	}
	
	@Override
	protected void onStartLoading() {
		// The kept response is delivered first, then a fresh load is forced only if content
		// changed or nothing is loaded yet.
		if (mResponse != null) {
			deliverResult(mResponse);
		}
		if (takeContentChanged() || mResponse == null) {
			forceLoad();
		}
	}
}
