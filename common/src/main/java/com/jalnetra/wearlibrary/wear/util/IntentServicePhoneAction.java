/*
 * Runs a phone action from a service by posting the work to the main looper, so the toasts are
 * created on the main thread rather than the IntentService worker thread. A long progress toast is
 * shown first. The listener's onExecute then receives a wrapping callback. Each outcome cancels
 * that progress toast before forwarding to the listener, and timeout and failure also show a short
 * toast.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.IntentService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;

/**
 * Runs a phone action from an IntentService on the main thread, showing a progress toast and a toast for timeouts and failures.
 */
@UserClass
public class IntentServicePhoneAction {
	public static void execute(final IntentService service, final int text, final int processingText, final OnPhoneActionListener listener) {
		final Context context = service.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			@MethodMetadata(method = 1172845426449333351L)
			public void run() {
			    Toast toast = Toast.makeText(context, processingText, Toast.LENGTH_LONG);
			    toast.show();
			    
			    // now perform the action
			    listener.onExecute(new PhoneActions.PhoneActionCallback() {
			        @Override
			        @MethodMetadata(method = -1959900828712267023L)
			        public void onSuccess() {
			            toast.cancel();
			            listener.onSuccess();
			        }
			        @Override
			        @MethodMetadata(method = -2017757379637445971L)
			        public void onTimeout() {
			            toast.cancel();
			            Toast.makeText(context, R.string.action_timeout, Toast.LENGTH_SHORT).show();
			            listener.onTimeout();        
			        }
			        @Override
			        @MethodMetadata(method = -217213474108986928L)
			        public void onFail(String errorMessage) {
			            toast.cancel();
			            // Only the toast falls back to R.string.failed, formatted with the text
			            // resource's string, when errorMessage is null. The listener still gets
			            // the original errorMessage, which may be null.
			            String message = errorMessage;
			            if (message == null) {
                            message = context.getResources().getString(R.string.failed, context.getResources().getString(text));
                        }
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			            listener.onFail(errorMessage);
			        }
			    });
			}
		});	
	}

	/**
	 * One object both starts the action through onExecute and receives the result that the wrapper
	 * forwards.
	 */
	public interface OnPhoneActionListener extends PhoneActions.PhoneActionCallback {
		void onExecute(PhoneActions.PhoneActionCallback callback);
	}
}
