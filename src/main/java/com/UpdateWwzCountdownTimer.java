package com;

import android.content.Context;

import com.dravolor.core.ProtocolHelper;
import com.dravolor.utils.LogUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Sends the watch the release time to count down to. The release schedule,
 * {"releases":[{"country":"US","release":"2013-06-21 00:00:00"}, ...]} with times in UTC, comes
 * from the schedule URL, or from the asset shipped with the app when the URL can't be read.
 */
public class UpdateWwzCountdownTimer implements Runnable {
	private static final String TAG = LogUtils.makeLogTag(UpdateWwzCountdownTimer.class);

	private final Context mContext;
	private final String mAssetName;
	private final String mUrl;

	public UpdateWwzCountdownTimer(Context context, String assetName, String url) {
		mContext = context;
		mAssetName = assetName;
		mUrl = url;
	}

	private JsonNode readSchedule() throws IOException {
		final ObjectMapper mapper = new ObjectMapper();
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			try {
				final InputStream in = connection.getInputStream();
				try {
					return mapper.readTree(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			LogUtils.LOGW(TAG, "Schedule not available online, using " + mAssetName + ": " + e);
			final InputStream in = mContext.getAssets().open(mAssetName);
			try {
				return mapper.readTree(in);
			} finally {
				in.close();
			}
		}
	}

	/**
	 * The release of the phone's country, or the first one listed.
	 */
	static Date getReleaseDate(JsonNode schedule, String country) throws ParseException {
		JsonNode release = null;
		for (final JsonNode entry : schedule.path("releases")) {
			if (country.equalsIgnoreCase(entry.path("country").asText())) {
				release = entry;
				break;
			}
			if (release == null) {
				release = entry;
			}
		}
		if (release == null) {
			return null;
		}
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.parse(release.path("release").asText());
	}

	@Override
	public void run() {
		try {
			final Date release = getReleaseDate(readSchedule(), Locale.getDefault().getCountry());
			if (release != null) {
				ProtocolHelper.setWWZDoneTime(release);
			}
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Failed to read the schedule: " + e);
		} catch (ParseException e) {
			LogUtils.LOGE(TAG, "Bad release time: " + e);
		}
	}
}
