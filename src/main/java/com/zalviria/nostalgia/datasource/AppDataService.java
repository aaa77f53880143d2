package com.zalviria.nostalgia.datasource;

import android.os.Environment;

import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * The app store as a data source: its list of apps, and each app's details and tile image.
 */
public class AppDataService extends DataSource {

	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("AppDataService", false);

	/** Fetches pages over HTTP, as it does for the game data site. */
	private final ZalviriaService web = new ZalviriaService();

	/**
	 * The store's app list address: the system property nostalgia.appstore, else the store itself.
	 * An app's details are at this address followed by "/" and the app's package name.
	 */
	public static String appListAddress() {
		return System.getProperty("nostalgia.appstore", "https://devs.ouya.tv/api/v1/apps");
	}

	public String getHtmlData(String url) {
		return web.getHtmlData(url);
	}

	@Override
	public boolean isSourceAvailable() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(appListAddress()).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setRequestMethod("HEAD");
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception ex) {
			LOGGER.error("Failed to connect to: " + appListAddress());
			LOGGER.error(ex);
			return false;
		}
	}

	/**
	 * @return the store's details document of the app with this package name, or an empty string
	 */
	@Override
	public String findGame(String packageName, String system) {
		return getHtmlData(appListAddress() + "/" + packageName);
	}

	/**
	 * Fills the app's store details (summary, developer, publisher, release date, rating) and
	 * fetches its tile. The installed app's title is kept, since tiles and hidden apps are named by
	 * it. An app the store can't describe is returned as it came.
	 */
	@Override
	public GameDetails populateGameDetails(GameDetails app) {
		try {
			JSONObject details = new JSONObject(findGame(app.getPackageName(), "android")).getJSONObject("app");
			app.setSummary(details.optString("description"));
			app.setDeveloper(details.optString("developer"));
			app.setPublisher(details.optString("publisher"));
			app.setReleaseDate(details.optString("releaseDate"));
			app.setEsrbRating(details.optString("rating"));
			if (details.has("image")) {
				app.setBoxArt(new URL(new URL(appListAddress() + "/" + app.getPackageName()), details.getString("image")).toString());
				getGameCover(app);
			}
		} catch (Exception ex) {
			LOGGER.info("No store details for " + app.getPackageName());
			LOGGER.error(ex);
		}
		return app;
	}

	/**
	 * Saves the image at the app's box art address as its tile, Nostalgia/Android/[title].png.
	 */
	@Override
	public GameDetails getGameCover(GameDetails app) {
		File tile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/Android/" + app.getTitle() + ".png");
		try (InputStream in = new URL(app.getBoxArt()).openStream()) {
			Files.copy(in, tile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception ex) {
			LOGGER.error(ex);
		}
		return app;
	}

	@Override
	public void close() {
	}
}
