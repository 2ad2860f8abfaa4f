package mc.chronantivpn.hu.fetcher;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

/**
 * Fetches JSON over HTTP GET, caches parsed objects per identifier and index, and reads nested
 * string values out of them.
 */
public class JsonFetcher
{
	/**
	 * Initializing class
	 *
	 */
	private final PlatformUtils PlatformUtils;

	private final ConcurrentHashMap<String, CacheUtils<JsonObject>> cacheJson;
	private Gson Gson;

	public JsonFetcher(PlatformUtils PlatformUtils)
	{
		this.PlatformUtils = PlatformUtils;
		// The field is assigned before this check, but the constructor shuts down and throws on
		// null, so no method runs with a null PlatformUtils.
		if (PlatformUtils == null)
		{
			ShutdownUtils.shutdown();
			throw new NullPointerException("JsonFetcher class failed to load!");
		}
		cacheJson = new ConcurrentHashMap<>();
		Gson = new Gson();
	}

	/*
	 * Fetcher
	 */

	public String getCode()
	{
		return CacheConf.CODE;
	}

	public String getWebsiteUrl(String address)
	{
		var code = getCode();
		if (!code.trim().isEmpty() && !code.equals("none"))
			return "https://proxycheck.io/v2/" + address + "?key=" + code + "&asn=1&cur=0";
		else
			return "https://proxycheck.io/v2/" + address + "?asn=1&cur=0";
	}

	public boolean getJson(String identifier, int index, String url, Consumer<JsonObject> consumer, boolean checkSynchronously)
	{
		// Bad input is rejected before scheduling and returns false without calling the consumer.
		// The index must be at least 1.
		if (identifier == null || url == null || index <= 0) return false;
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, getJson(identifier, index, url), checkSynchronously));
	}

	public JsonObject getJson(String identifier, int index, String url)
	{
		// The cache key is plain concatenation, so identifier "a1" with index 1 and identifier "a"
		// with index 11 both map to "a11".
		var identifierIndex = identifier + index;
		var saveJson = cacheJson.get(identifierIndex);
		// Expired entries are not removed. They are replaced only when a new fetch succeeds.
		if (saveJson != null && !saveJson.isExpiration())
			return saveJson.getValue();
		var fetch = fetchJson(url);
		// Only non-null results are cached, so a failed fetch is retried on the next call.
		if (fetch != null)
		{
			PlatformUtils.sendError("&8[&3»&8] &fJSON for value &b'" + identifier + "' &8(&5" + index + "&8) &fretrieved and cached successfully!");
			cacheJson.put(identifierIndex, new CacheUtils<>(fetch));
		}
		return fetch;
	}

	public boolean fetchJson(String url, Consumer<JsonObject> consumer, boolean checkSynchronously)
	{
		if (url == null) return false;
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, fetchJson(url), checkSynchronously));
	}

	public JsonObject fetchJson(String url)
	{
		var Url = getUrl(url);
		if (Url == null) return null;
		var connection = openConnection(Url);
		if (connection == null) return null;
		try
		{
			if (!isValidResponse(connection)) return null;
			return readJsonResponse(connection);
		} finally
		{
			closeConnection(connection);
		}
	}

	public URL getUrl(String url)
	{
		if (url == null || url.trim().isEmpty())
		{
			PlatformUtils.sendError("&cError! &cURL cannot be null or empty!");
			return null;
		} else
			try
			{
				return new URL(url);
			} catch (MalformedURLException ex)
			{
				PlatformUtils.sendError("&cError! &cInvalid URL format!", ex);
				return null;
			}
	}

	public HttpURLConnection openConnection(URL url)
	{
		try
		{
			var connection = (HttpURLConnection) url.openConnection();
			if (connection == null)
				PlatformUtils.sendError("&cError! &cURLConnection cannot be null!");
			if (setUrlConnection(connection))
				return connection;
			else
				return null;
		} catch (IOException ex)
		{
			PlatformUtils.sendError("&cError! &cFailed to open connection!", ex);
			return null;
		}
	}

	private boolean isValidResponse(HttpURLConnection connection)
	{
		try
		{
			var code = connection.getResponseCode();
			// getResponseCode returns -1 when the reply is not valid HTTP.
			if (code <= -1)
			{
				PlatformUtils.sendError("&cError! &cInvalid HTTP response code!");
				return false;
			} else if (code != HttpURLConnection.HTTP_OK)
			{
				PlatformUtils.sendError("&cError! &cUnexpected HTTP response code: &5" + code);
				return false;
			}
			var content = connection.getContentType();
			// A substring match, so "application/json; charset=utf-8" is accepted.
			if (content != null && content.contains("application/json"))
				return true;
			else
			{
				PlatformUtils.sendError("&cError! &cThe response is not JSON!");
				return false;
			}
		} catch (IOException ex)
		{
			PlatformUtils.sendError("&cError! &cFailed to retrieve HTTP response!", ex);
			return false;
		}
	}

	private JsonObject readJsonResponse(HttpURLConnection connection)
	{
		try (InputStream stream = connection.getInputStream())
		{
			if (stream == null)
			{
				PlatformUtils.sendError("&cError! &cInput stream cannot be null!");
				return null;
			}
			// No charset is given, so the platform default charset decodes the body.
			try (var reader = new BufferedReader(new InputStreamReader(stream)))
			{
				if (Gson == null)
				{
					PlatformUtils.sendError("&cError! &cGson cannot be null!");
					Gson = new Gson();
				}
				var Json = Gson.fromJson(reader, JsonObject.class);
				// Gson returns null for an empty body, and null is passed back to the caller.
				if (Json == null)
					PlatformUtils.sendError("&cError! &cJSON cannot be null!");
				return Json;
			} catch (JsonSyntaxException | JsonIOException | IOException ex)
			{
				PlatformUtils.sendError("&cError! &cFailed to read the JSON response!", ex);
				return null;
			}
		} catch (IOException ex)
		{
			PlatformUtils.sendError("&cError! &cFailed to read the JSON response!", ex);
			return null;
		}
	}

	/**
	 * Steps run in order: method, timeouts, then caching. Any failure logs and returns false, so
	 * openConnection returns null.
	 */
	public boolean setUrlConnection(HttpURLConnection connection) throws IOException
	{
		try
		{
			connection.setRequestMethod("GET");
		} catch (ProtocolException | SecurityException ex)
		{
			PlatformUtils.sendError("&cError! &cGET calls are allowed from the website!", ex);
			return false;
		}
		try
		{
			// Config values are seconds: 5 becomes 5000 ms. Zero means no timeout, and a negative
			// value throws, which is caught below.
			connection.setReadTimeout(getMilliseconds(CacheConf.SET_READ_TIMEOUT));
			connection.setConnectTimeout(getMilliseconds(CacheConf.SET_CONNECT_TIMEOUT));
		} catch (IllegalArgumentException ex)
		{
			PlatformUtils.sendError("&cError! &cThe timeout value must be positive!", ex);
			return false;
		}
		try
		{
			connection.setUseCaches(CacheConf.SET_USE_CACHES);
			return true;
		} catch (IllegalStateException ex)
		{
			PlatformUtils.sendError("&cError! &cThe connection is established already!", ex);
			return false;
		}
	}

	public void closeConnection(HttpURLConnection connection)
	{
		if (connection != null)
			connection.disconnect();
		else
			PlatformUtils.sendError("&cError! &cURLConnection cannot be null!");
	}

	/*
	 * Result check
	 */

	public String getResult(JsonObject Json, String... values)
	{
		// Every key except the last must name a nested object, and the last key is read as a
		// string. For example, ("a", "b") reads Json.a.b. Any missing step returns
		// CacheConf.UNKNOWN.
		if (Json == null || values == null || values.length == 0)
		{
			PlatformUtils.sendError("&cError! &cJSON cannot be null, and values cannot be null or empty!");
			return CacheConf.UNKNOWN;
		} else
		{
			var currentJson = Json;
			for (int i = 0; i < values.length - 1; i++)
			{
				String value = values[i];
				if (!currentJson.has(value) || !currentJson.get(value).isJsonObject())
				{
					PlatformUtils.sendError("&cError! &cJSON does not contain the value &5'" + value + "' &cat index! &8(&5" + (i + 1) + "&8)");
					return CacheConf.UNKNOWN;
				}
				currentJson = currentJson.getAsJsonObject(value);
			}
			var finalValue = values[values.length - 1];
			if (currentJson.has(finalValue))
				return currentJson.get(finalValue).getAsString();
			else
			{
				PlatformUtils.sendError("&cError! &cFinal value &5'" + finalValue + "' &cis not found!");
				return CacheConf.UNKNOWN;
			}
		}
	}

	public boolean checkResult(String initialValue, String secondValue, boolean defaultValue)
	{
		if (PlatformUtils.checkUnknown(initialValue, defaultValue))
			return defaultValue;
		return PlatformUtils.equals(initialValue, secondValue, defaultValue);
	}

	/**
	 * Returns false when the value equals any entry in JsonChecks and true when none match, so an
	 * empty JsonChecks gives true. A null Json or an unresolved path gives defaultValue.
	 */
	public boolean checkJson(JsonObject Json, String[] JsonPath, String[] JsonChecks, boolean defaultValue)
	{
		if (Json == null)
			return defaultValue;
		var JsonValue = getResult(Json, JsonPath);
		if (PlatformUtils.checkUnknown(JsonValue, true))
			return defaultValue;
		for (String JsonCheck : JsonChecks)
		{
			if (PlatformUtils.equals(JsonValue, JsonCheck, false))
				return false;
		}
		return true;
	}

	public boolean checkStatus(JsonObject Json)
	{
		// Only a status of "ok" passes. A null Json or a missing status logs and returns false.
		if (Json != null && checkResult(getResult(Json, "status"), "ok", false))
			return true;
		PlatformUtils.sendError("&cError! &cJSON cannot be null, or the API status is not &5'ok'&c!");
		return false;
	}

	/*
	 * Mathematics
	 */

	private int getMilliseconds(int seconds)
	{
		// Converts config seconds to milliseconds for the connection timeouts: 5 becomes 5000.
		return seconds * 1000;
	}
}
