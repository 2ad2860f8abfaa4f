package mc.chronantivpn.hu.fetcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

/**
 * Reports whether any configured port on an address accepts a TCP connection, and caches that
 * boolean per address.
 */
public class SocketFetcher
{
	/**
	 * Initializing class
	 *
	 */
	private final PlatformUtils PlatformUtils;

	private final ConcurrentHashMap<String, CacheUtils<Boolean>> cacheSocket;

	public SocketFetcher(PlatformUtils PlatformUtils)
	{
		this.PlatformUtils = PlatformUtils;
		if (PlatformUtils == null)
		{
			ShutdownUtils.shutdown();
			throw new NullPointerException("SocketFetcher class failed to load!");
		}
		cacheSocket = new ConcurrentHashMap<>();
	}

	/*
	 * Fetcher
	 */

	public boolean checkSocket(String address, Consumer<Boolean> consumer, boolean checkSynchronously)
	{
		if (address == null) return false;
		return PlatformUtils.runTaskAsynchronously(() -> PlatformUtils.callback(consumer, checkSocket(address), checkSynchronously));
	}

	public boolean checkSocket(String address)
	{
		var checkSocket = cacheSocket.get(address);
		if (checkSocket != null && !checkSocket.isExpiration())
			return checkSocket.getValue();
		var checkBlacklist = checkBlacklist(address);
		// Both true and false are cached, so an address is not probed again until its entry
		// expires.
		cacheSocket.put(address, new CacheUtils<>(checkBlacklist));
		return checkBlacklist;
	}

	private boolean checkBlacklist(String address)
	{
		// Ports are tried in order and the loop stops at the first open one. The worst case waits
		// the full timeout for each port: 3 ports at 2 seconds is 6 seconds.
		for (int number : CacheConf.SOCKETS)
			if (checkSocket(address, number))
				return true;
		return false;
	}

	public boolean checkSocket(String address, int number)
	{
		try (var socket = new Socket())
		{
			socket.connect(new InetSocketAddress(address, number), getMilliseconds(CacheConf.SET_SOCKET_TIMEOUT));
			return true;
		} catch (IOException ex)
		{
			return false;
		}
	}

	/*
	 * Mathematics
	 */

	private int getMilliseconds(int seconds)
	{
		return seconds * 1000;
	}
}
