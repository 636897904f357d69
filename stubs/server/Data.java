/*
 * Stand-in for the app's backend: the seed data (data.json beside this file, or -Dstub.data=...)
 * and small helpers the stand-in server shares.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class Data {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	final JsonObject root;

	private Data(JsonObject root) {
		this.root = root;
	}

	static Data load() {
		String file = System.getProperty("stub.data", "stubs/server/data.json");
		try {
			String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
			return new Data(JsonParser.parseString(text).getAsJsonObject());
		} catch (IOException e) {
			throw new IllegalStateException("backend stand-in: cannot read " + file + " (run from the project folder or give -Dstub.data)", e);
		}
	}

	List<JsonObject> countries() {
		return objects(root.getAsJsonArray("countries"));
	}

	static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> list = new ArrayList<>();
		if (a != null) {
			for (JsonElement e : a) {
				list.add(e.getAsJsonObject());
			}
		}
		return list;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = (o == null) ? null : o.get(key);
		return (e == null || e.isJsonNull()) ? "" : e.getAsString();
	}

	static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** "yyyy-MM-dd HH:mm:ss" in UTC, the form the comment adapters parse. */
	static String utc(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
