/*
 * Checks that outside events stop, pause or mute the stream started by play. play turns Wi-Fi on,
 * registers on its first call, taps Play and waits for the playing status and for steady audio.
 * send broadcasts an intent and pumps 200 ms so receivers run. Stopping is read from
 * StreamingService.canStop turning false, pausing from the status label, and muting from the
 * AudioManager music stream.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Messages, alarms, calls, another player's stop command and the notification interrupt playback. */
public class InterruptionsTest extends AppTest {
	/**
	 * Set by the first play call and reused, so later calls in one test press Play on the same
	 * screen without registering again.
	 */
	private MainActivity main;

	private String status() {
		return ((TextView) main.findViewById(R.id.streamingStatus)).getText().toString();
	}

	private boolean shows(String id, long timeoutMillis) {
		return phone.await(() -> Localization.getString(id).equals(status()), timeoutMillis);
	}

	private boolean stops() {
		return phone.await(() -> !StreamingService.canStop(), 3000);
	}

	private void play() {
		wifi();
		if (main == null)
			main = register("calls@example.com");
		main.findViewById(R.id.play).performClick();
		assertTrue(shows("PLAY_STATE_PLAYING", 10000));
		steady();
	}

	/** Waits until audio flows steadily, as a listener hears it before a call or a message comes. */
	private void steady() {
		// The count is taken first, then more than 100000 further PCM bytes are required within 5
		// s, so a stream that started but stalled fails.
		long pcm = phone.pcmBytes();
		assertTrue("audio flows", phone.await(() -> phone.pcmBytes() > pcm + 100000, 5000));
	}

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		phone.pump(200);
	}

	@Test
	public void playerCommandNotificationTapAndAlarmStop() throws Exception {
		play();
		send(new Intent("com.android.music.musicservicecommand").putExtra("command", "stop"));
		assertTrue("other player's stop", stops());

		play();
		// Sends the PendingIntent of the service's last foreground notification, as a tap on it
		// would.
		shadowOf(phone.service()).getLastForegroundNotification().contentIntent.send();
		assertTrue("notification tap", stops());

		play();
		send(new Intent("com.android.deskclock.ALARM_ALERT"));
		assertTrue("alarm", stops());
		assertEquals(Localization.getString("BUTTON_PLAY"), ((TextView) main.findViewById(R.id.play)).getText().toString());
	}

	@Test
	public void callsPauseAndIdleResumes() {
		play();
		TelephonyManager telephony = (TelephonyManager) phone.service().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue("ringing pauses", shows("PLAY_STATE_PAUSED", 3000));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// After 1 s to settle, fewer than 20000 PCM bytes are allowed over the next second,
		// showing no audio flows while off-hook.
		phone.pump(1000);
		long pcm = phone.pcmBytes();
		phone.pump(1000);
		assertTrue("silent during the call", phone.pcmBytes() - pcm < 20000);
		assertEquals(Localization.getString("PLAY_STATE_PAUSED"), status());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue("idle resumes", shows("PLAY_STATE_PLAYING", 10000));
		assertTrue(phone.await(() -> phone.pcmBytes() > pcm + 100000, 5000));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(shows("PLAY_STATE_PAUSED", 3000));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue("missed call: resumes", shows("PLAY_STATE_PLAYING", 10000));
		steady();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue("outgoing call: off-hook pauses", shows("PLAY_STATE_PAUSED", 3000));
		// Pressing the button while a call has paused playback stops it, and the later idle state
		// must not restart it.
		main.findViewById(R.id.play).performClick();
		assertTrue(stops());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		phone.pump(1000);
		assertFalse("a stop during the call is kept", StreamingService.canStop());
	}

	@Test
	public void messagesMuteMusicBriefly() throws Exception {
		play();
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertTrue("SMS mutes", phone.await(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC), 1000));
		// Still muted 2 s later and unmuted within the following 2 s, which brackets the roughly 3
		// s mute.
		phone.pump(2000);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue("for about 3 s", phone.await(() -> !audio.isStreamMute(AudioManager.STREAM_MUSIC), 2000));

		// A transaction completion with no MMS push before it must leave the music audible.
		send(new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
		assertFalse("not an MMS", audio.isStreamMute(AudioManager.STREAM_MUSIC));
		// Robolectric registers manifest receivers by action only, so a typed broadcast is resolved
		// against the manifest's filters (with their <data> type) and delivered here.
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.wap.mms-message");
		// Each receiver class the manifest matches for the typed push is created by name and
		// called directly, with the main activity as context.
		for (ResolveInfo receiver : main.getPackageManager().queryBroadcastReceivers(push, 0))
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(main, push);
		// Only after that push does the completion mute the music, and the mute ends within 4 s.
		send(new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION"));
		assertTrue("downloaded MMS mutes", phone.await(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC), 1000));
		assertTrue(phone.await(() -> !audio.isStreamMute(AudioManager.STREAM_MUSIC), 4000));

		send(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertTrue(phone.await(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC), 1000));
		// Closing the app while an SMS mute is active ends the service, and the music stream must
		// still be unmuted within 4 s.
		phone.closeApp();
		assertTrue("unmuted after the service ended", phone.await(() -> !audio.isStreamMute(AudioManager.STREAM_MUSIC), 4000));
	}
}
