/*
 * Builds a Messenger generic-template share from strings passed in by Unity and shows it through a
 * MessageDialog owned by a lazily created singleton. ShareToMessengerNormal returns at once
 * whether the dialog could be shown. The user's actual outcome arrives later through a callback
 * that sends "true" or "false" to OnShareResult on the _FacebookMessengerMessageReceiver game
 * object. The static page id is read into every share as it is built.
 */
package com.obdaren.libmessage;

import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareMessengerGenericTemplateContent;
import com.facebook.share.model.ShareMessengerGenericTemplateElement;
import com.facebook.share.model.ShareMessengerURLActionButton;
import com.facebook.share.widget.MessageDialog;
import com.unity3d.player.UnityPlayer;

public class FacebookMessengerHelper {
	
	public static final String RECEIVER_OBJECT_NAME = "_FacebookMessengerMessageReceiver";
	public static final String RECEIVER_METHOD_NAME = "OnShareResult";
	
	public static final String RESULT_FALSE = "false";
	public static final String RESULT_TRUE = "true";
	
	/**
	 * Read each time share content is built, so a change affects only shares started afterwards.
	 */
	public static String _fbMessengerPageId = "107166187872952";
	
	public static void setFacebookMessengerPageId(String pageId){
		_fbMessengerPageId = pageId;
	}
	public static String getFacebookMessengerPageId(){
		return _fbMessengerPageId;
	}
	
	
	/**
	 * Maps each outcome to one string for Unity: success sends true, while cancel and error both
	 * send false, so Unity cannot tell them apart.
	 */
	public class ShareToMessengerNormalCallback implements FacebookCallback<Sharer.Result> {

		@Override
		public void onSuccess(Sharer.Result result) {
			UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_TRUE);
			Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onSuccess : postId=" + result.getPostId());
		}

		@Override
		public void onCancel() {
			Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onCancel");
			UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_FALSE);
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onError:" + error.toString());
			UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_FALSE);
		}
	}

	private static FacebookMessengerHelper _instance;	
	/**
	 * The first call constructs the instance, which runs the field initializers below, and then
	 * registers the shared callback under request code 1001.
	 */
	public static FacebookMessengerHelper instance(){
		if(_instance == null) {
			_instance = new FacebookMessengerHelper();

			_instance.  dialog.registerCallback(
					_instance.  callbackManager, 
					_instance.  shareToMessengerCallback, 
					1001);			
		}
		
		return _instance;
	}
	
	public CallbackManager callbackManager = CallbackManager.Factory.create();
	/**
	 * Bound to whichever activity UnityPlayer reports when the singleton is first built, so
	 * instance() needs that activity to exist already.
	 */
	public MessageDialog dialog = new MessageDialog(UnityPlayer.currentActivity);
	
	public ShareToMessengerNormalCallback shareToMessengerCallback = 
	new ShareToMessengerNormalCallback();	
	
	/**
	 * A "true" return means only that canShow passed and show was called, not that the user sent
	 * the message.
	 */
	public static String ShareToMessengerNormal(String title, String subtitle, String previewImageUrl, 
			String openGraphTitle, String openGraphLink) {
		Log.d("MessengerUnity","ShareToMessengerNormal: Start");
		// The same button is both the visible button and the default tap action, so both open
		// openGraphLink.
		ShareMessengerURLActionButton shareMessengerURLActionButton = 
				new ShareMessengerURLActionButton.Builder()
			    .setTitle(openGraphTitle)
			    .setUrl(Uri.parse(openGraphLink)).build();

		ShareMessengerGenericTemplateElement genericTemplateElement = 
				new ShareMessengerGenericTemplateElement.Builder()
			    .setTitle(title)
			    .setSubtitle(subtitle)
			    .setImageUrl(Uri.parse(previewImageUrl))
			    .setButton(shareMessengerURLActionButton)
			    .setDefaultAction(shareMessengerURLActionButton).build();

		ShareMessengerGenericTemplateContent messengerGenericTemplateContent = 
				new ShareMessengerGenericTemplateContent.Builder().setPageId(_fbMessengerPageId)
			    .setIsSharable(true)
			    .setGenericTemplateElement(genericTemplateElement).build();		
		
		if(MessageDialog.canShow(messengerGenericTemplateContent.getClass())){
			Log.d("MessengerUnity","ShareToMessengerNormal: MessageDialog.canShow = true");
			Log.d("MessengerUnity","instance().callbackManager = " + instance().callbackManager);	
			Log.d("MessengerUnity","instance().shareToMessengerCallback = " + 
		instance().shareToMessengerCallback);
			
			
			// Registers an anonymous callback with the same reporting to Unity right before each
			// show.
			instance().dialog.registerCallback(instance().callbackManager, new FacebookCallback<Sharer.Result>() {

				@Override
				public void onSuccess(Sharer.Result result) {
					UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_TRUE);
					Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onSuccess : postId=" + result.getPostId());
				}

				@Override
				public void onCancel() {
					Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onCancel");
					UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_FALSE);
				}

				@Override
				public void onError(FacebookException error) {
					Log.d("MessengerUnity", "ShareToMessengerNormalCallback: onError:" + error.toString());
					UnityPlayer.UnitySendMessage(RECEIVER_OBJECT_NAME, RECEIVER_METHOD_NAME, RESULT_FALSE);
				}
			});
					
			instance().dialog.show(messengerGenericTemplateContent);
			return RESULT_TRUE;
		}
		else{
			// Even when canShow is false, show is still attempted; any exception is only logged,
			// and the method returns false.
			Log.e("MessengerUnity","ShareToMessengerNormal: MessageDialog.canShow = false");
			try
			{
				instance().dialog.show(messengerGenericTemplateContent);
				
			} catch(Exception e){
				Log.e("MessengerUnity",e.getMessage() + e.getStackTrace().toString());
			}			
			
			return RESULT_FALSE;
		}
	}
}
