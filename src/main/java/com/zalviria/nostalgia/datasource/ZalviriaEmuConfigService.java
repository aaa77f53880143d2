package com.zalviria.nostalgia.datasource;

import android.os.Environment;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileWriter;

/**
 * Fetches the data site's current emulator configs: the site lists their file names in
 * emu_conf/list, one a line, and serves each beside it.
 */
public class ZalviriaEmuConfigService {

	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("ZalviriaEmuConfigService", false);

	/**
	 * Writes each listed '.emu.conf' file into Nostalgia/emu_conf/, over a bundled one of the same
	 * name. Nothing is written when the site can't be reached.
	 */
	public void getNewEmulatorConfigs() {
		ZalviriaService site = new ZalviriaService();
		if (!site.isReachable(1)) {
			LOGGER.info("Data site unreachable, keeping the bundled emulator configs");
			return;
		}
		File configDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/emu_conf/");
		configDirectory.mkdirs();
		for (String name : site.getHtmlData(ZalviriaService.siteAddress() + "/emu_conf/list").split("\n")) {
			name = name.trim();
			if (!name.endsWith(".emu.conf") || name.contains("/")) {
				continue;
			}
			String config = site.getHtmlData(ZalviriaService.siteAddress() + "/emu_conf/" + name.replaceAll(" ", "%20"));
			if (!config.isEmpty()) {
				try (FileWriter out = new FileWriter(new File(configDirectory, name))) {
					out.write(config);
				} catch (Exception ex) {
					LOGGER.error(ex);
				}
			}
		}
	}
}
