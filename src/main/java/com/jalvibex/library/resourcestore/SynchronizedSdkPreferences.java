/*
 * Wraps SdkPreferences so that each overridden setter and clear operation runs while holding this
 * object's monitor, and so two threads writing preferences through one instance take turns. Every
 * override only takes the lock and delegates to the same method in SdkPreferences, adding no logic
 * of its own. Methods not overridden here, including any getters, go straight to SdkPreferences
 * without taking this lock.
 */
package com.jalvibex.library.resourcestore;

import android.content.Context;

import com.jalvibex.library.crash.CrashBlacklist;
import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Works as a drop-in SdkPreferences, built from the same Context, wherever writes may come from
 * more than one thread.
 */
public class SynchronizedSdkPreferences extends SdkPreferences{
	public SynchronizedSdkPreferences(Context context){
		super(context);
	}

	@Override
	public synchronized void setInternalLogFileMap(Map<String,Integer> value){
		super.setInternalLogFileMap(value);
	}

	@Override
	public synchronized void setLastVersion(String value){
		super.setLastVersion(value);
	}

	@Override
	public synchronized void setFeedbackNoMessages(boolean value){
		super.setFeedbackNoMessages(value);
	}

	@Override
	public synchronized void setLastAppToken(String value){
		super.setLastAppToken(value);
	}

	@Override
	public synchronized void setFeedbackGreeting(String value) {
		super.setFeedbackGreeting(value);
	}

	@Override
	public synchronized void setFeedbackMessageIdsToMarkRead(ArrayList<String> value) {
		super.setFeedbackMessageIdsToMarkRead(value);
	}

	@Override
	public synchronized void setEmailForFeedbackRequested(boolean value) {
		super.setEmailForFeedbackRequested(value);
	}

	@Override
	public synchronized void setAppInfoFileWritten(boolean value) {
		super.setAppInfoFileWritten(value);
	}

	@Override
	public synchronized void setCrashSignatureBlackList(CrashBlacklist value) {
		super.setCrashSignatureBlackList(value);
	}

	@Override
	public synchronized void setScreenshotIndependent(boolean value) {
		super.setScreenshotIndependent(value);
	}

	@Override
	public synchronized void setFeedbackInitialMessages(
			ArrayList<InitialMessage> value) {
		super.setFeedbackInitialMessages(value);
	}

	@Override
	public synchronized void setUserAttributes(JSONObject value) {
		super.setUserAttributes(value);
	}

	@Override
	public synchronized void clearUserAttributes() {
		super.clearUserAttributes();
	}

	@Override
	public synchronized void setTouchCounter(int value) {
		super.setTouchCounter(value);
	}

	@Override
	public synchronized void setHaveScreenshot(boolean value) {
		super.setHaveScreenshot(value);
	}

	@Override
	public synchronized void setScreenshotOrientation(int value) {
		super.setScreenshotOrientation(value);
	}

	@Override
	public synchronized void clean(){
		super.clean();
	}

	@Override
	public synchronized void setAppId(String appId){
		super.setAppId(appId);
	}

	@Override
	public synchronized void setReporterEmail(String reporterEmail){
		super.setReporterEmail(reporterEmail);
	}

	@Override
	public synchronized void setDeviceIdentity(DeviceIdentity value) {
		super.setDeviceIdentity(value);
	}

	@Override
	public synchronized void setSendBundleDialogShown(boolean value) {
		super.setSendBundleDialogShown(value);
	}

	@Override
	public synchronized void setGoToBackgroundTimestamp(long value) {
		super.setGoToBackgroundTimestamp(value);
	}

	@Override
	public synchronized void clearGoToBackgroundTimestamp() {
		super.clearGoToBackgroundTimestamp();
	}

	@Override
	public synchronized void setSession(CreateSessionResponse value) {
		super.setSession(value);
	}

	@Override
	public synchronized void setCurrentVideoInfo(CompositeVideoInfo value) {
		super.setCurrentVideoInfo(value);
	}

	@Override
	public synchronized void setCurrentGeneration(int currentGeneration) {
		super.setCurrentGeneration(currentGeneration);
	}

	@Override
	public synchronized void setGenerationsToSend(ArrayList<GenerationInfo> generations) {
		super.setGenerationsToSend(generations);
	}
}
