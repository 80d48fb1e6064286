/*
 * Turns HTTP response text into JSON before delivery: a successful body is parsed and posted as
 * SUCCESS, and a parse error or any other failure is posted as FAILURE with the error and either
 * the parsed body or null. handleMessage then calls the JSON onSuccess and onFailure that
 * subclasses implement, while the string callbacks are left empty.
 */
package jp.valdelix.sdk.common.network;

import android.os.Message;

import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ValdelixHttpResponseHandlerをjsonResponse向けに拡張したもの
 *
 */
public abstract class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {

	protected abstract void onSuccess(JSONObject json);
	protected abstract void onFailure(Throwable error, JSONObject json);

	private JSONObject getJsonObject(String responseText) throws JSONException{

		try {
			return new JSONObject(responseText);
		} catch (final JSONException e) {
			LogUtils.printStackTrace(e);
			LogUtils.debug("### json parse error. response=" + responseText + "###");
			throw(e);
		}
	}

	@Override
	protected void sendSuccessMessage(String responseText) {
		try {
			sendMessage(obtainMessage(SUCCESS, getJsonObject(responseText)));
		} catch (Exception e) {
			// A body that is not JSON fails again in sendFailureMessage, so the FAILURE carries
			// the JSONException with a null JSON.
			sendFailureMessage(e, responseText);
		}
	}

	/**
	 * An error with a non-JSON body is passed on with a null JSON.
	 */
	protected void sendFailureMessage(Throwable e, String responseText) {
		try {
			sendMessage(obtainMessage(FAILURE, new Object[]{e, getJsonObject(responseText)}));
		} catch (Exception je) {
			sendMessage(obtainMessage(FAILURE, new Object[]{e, null}));
		}
	}

	@Override
	protected void onSuccess(String responseText) {
	}

	@Override
	protected void onFailure(Throwable e, String responseText) {
	}

	/**
	 * メッセージをJSON用のコールバックへ振り分ける
	 */
	@Override
	protected void handleMessage(Message msg) {
		switch(msg.what){
			case SUCCESS:
				try{
					JSONObject jo = (JSONObject) msg.obj;
					onSuccess(jo);
				}catch(Exception e){
					// An exception thrown by the subclass's onSuccess is turned into a failure
					// callback with null JSON.
					onFailure(e, (JSONObject) null);
				}
				break;
			case FAILURE:
				try{
					Object[] r = (Object[]) msg.obj;
					Throwable x = (Throwable)r[0];
					JSONObject jo = null;
					if( r[1] instanceof JSONObject){
						jo = (JSONObject)r[1];
					}
					onFailure(x, jo);
				}catch(Exception e){
					// Reached when the FAILURE payload is not the expected array, or when
					// onFailure itself throws, in which case onFailure runs a second time.
					onFailure(new ValdelixException("unknown message code"), (JSONObject) null);
				}
				break;
			default:
				onFailure(new ValdelixException("unknown message code"), (JSONObject) null);
		}
	}
}
