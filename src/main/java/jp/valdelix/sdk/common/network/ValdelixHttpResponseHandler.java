package jp.valdelix.sdk.common.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import jp.valdelix.sdk.common.ValdelixException;

import org.apache.http.HttpResponse;

/**
 * Handles the responses of HTTP requests and dispatches them to onSuccess / onFailure.
 *
 * When created on a thread with a Looper, the callbacks are delivered through a Handler on that thread.
 */
public abstract class ValdelixHttpResponseHandler {

	/**
	 * Message.what codes used by handleMessage in this class and its subclasses.
	 */
	protected static final int SUCCESS = 0;
	protected static final int FAILURE = 1;
	protected static final int SUCCESS_BIN = 2;

	private Handler handler;

	/**
	 * Creates a new ValdelixHttpResponseHandler
	 */
	public ValdelixHttpResponseHandler(){
		// new Handler() binds to the constructing thread's Looper, so callbacks run on that
		// thread. Without a Looper there is no handler and dispatch is synchronous.
		if( Looper.myLooper() != null ){
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg){
					ValdelixHttpResponseHandler.this.handleMessage(msg);
				}
			};
		}
	}

	/**
	 * rewrite this on your class before instantiation
	 * @param content
	 */
	protected abstract void onSuccess(final String content);

	protected void onSuccessBin(byte[] imageBin){
	}

	/**
	 * rewrite this on your class before instantiation
	 * @param error
	 * @param content
	 */
	protected abstract void onFailure(final Throwable error, final String content);

	protected void handleMessage(Message msg){
		final Object[] response;
		switch(msg.what){
		case SUCCESS:
			onSuccess((String)msg.obj);
			break;
		case SUCCESS_BIN:
			onSuccessBin((byte[])msg.obj);
			break;
		case FAILURE:
			response = (Object[]) msg.obj;
			// A null second element is passed on as null content.
			onFailure((Throwable)response[0], (response[1] != null) ? (String)response[1] : null);
			break;
		default:
			onFailure(new ValdelixException("unknown message code"), null);
			break;
		}
	}

	/**
	 * Without a handler, the callback runs right away on the sending thread.
	 */
	protected void sendMessage(Message msg){
		if(handler != null){
			handler.sendMessage(msg);
		}else{
			handleMessage(msg);
		}
	}

	/**
	 * Without a handler the message comes from the pool with no target. That works because
	 * sendMessage then handles it directly.
	 */
	protected Message obtainMessage(int responseMessage, Object response) {
		Message msg = null;
		if(handler != null){
			msg = this.handler.obtainMessage(responseMessage, response);
		}else{
			msg = Message.obtain();
			msg.what = responseMessage;
			msg.obj = response;
		}
		return msg;
	}

	protected void sendSuccessMessage(String responseBody) {
		sendMessage(obtainMessage(SUCCESS, responseBody));
	}

	protected void sendSuccessMessage(byte[] imageBin) {
		sendMessage(obtainMessage(SUCCESS_BIN, imageBin));
	}

	protected void sendFailureMessage(Throwable e, HttpResponse response) {
		sendMessage(obtainMessage(FAILURE, new Object[] { e, (response != null) ? response.getStatusLine().toString() : null }));
	}
}
