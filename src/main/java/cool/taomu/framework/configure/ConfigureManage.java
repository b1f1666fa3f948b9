/*
 * Parses the JSON settings into a ConfigureEntity with Gson. It reads the file named by the
 * taomu.config system property when that is set, and the classpath resource otherwise. Each call
 * opens and parses the settings anew.
 */
package cool.taomu.framework.configure;

import com.google.gson.Gson;

import cool.taomu.framework.configure.entity.ConfigureEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * 读取配置文件：系统属性 taomu.config 指定的文件，未指定时使用 classpath 中的 config.json。
 */
public class ConfigureManage {

	public static final String CONFIG_PROPERTY = "taomu.config";

	public static ConfigureEntity loadConfig() {
		final String path = System.getProperty(CONFIG_PROPERTY);
		try (InputStream input = (path != null) ? Files.newInputStream(Paths.get(path))
				: ConfigureManage.class.getResourceAsStream("/config.json");
				Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, ConfigureEntity.class);
		} catch (Throwable e) {
			// I/O and parse failures are rethrown unchanged without being declared, so the caller
			// gets an exception rather than a ConfigureEntity.
			throw Exceptions.sneakyThrow(e);
		}
	}
}
