package platform;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.agora.utils.crypto.CryptoSslEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's side of CryptoSslEngine's two natives. nativeTransportWrite
 * writes the bytes to the transport registered for the handle, and nativeNotifyHandshakeStatus
 * records each result for the handle. Registered for every Robolectric run in
 * robolectric.properties.
 */
@Implements(value = CryptoSslEngine.class, isInAndroidSdk = false)
public class ShadowCryptoSslEngine {
	private static final Map<Long, OutputStream> transports_ = new ConcurrentHashMap<>();
	private static final Map<Long, List<Boolean>> statuses_ = new ConcurrentHashMap<>();

	public static void RegisterTransport(long handle, OutputStream transport) {
		transports_.put(handle, transport);
		statuses_.put(handle, new ArrayList<Boolean>());
	}

	/**
	 * Every handshake result notified for the handle, oldest first.
	 */
	public static List<Boolean> HandshakeStatuses(long handle) {
		return statuses_.get(handle);
	}

	@Implementation
	protected static long nativeTransportWrite(long handle, ByteBuffer data, long len) {
		byte[] bytes = new byte[(int) len];
		data.duplicate().get(bytes);
		try {
			transports_.get(handle).write(bytes);
			transports_.get(handle).flush();
			return len;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static void nativeNotifyHandshakeStatus(long handle, boolean success) {
		statuses_.get(handle).add(success);
	}
}
