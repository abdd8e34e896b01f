package kr.co.ixvetor.coredocs.pdf.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * HTTP, HTTPS 요청 처리 도우미 클래스 <br>
 * URL 스킴(http, https)에 따라 HttpURLConnection, HttpsURLConnection 을 선택하는 일을 URL 자체가 알아서 하므로 별도 분기가 필요없고, <br>
 * 리다이렉트, 타임아웃, 응답 크기 상한은 이 클래스에서 일관되게 적용한다.
 */
@Slf4j
public class HTTPHelper {
	/** 연결 및 읽기 타임아웃 기본값. 10초 */
	public static final int DEFAULT_TIMEOUT_MS = 10000;
	/** 응답 본문 상한. 10MB */
	public static final int MAX_RESPONSE_BYTES = 10 * 1024 * 1024;
	/** 리다이렉트 최대 횟수 */
	private static final int MAX_REDIRECT_COUNT = 5;

	/**
	 * Uses the default 10-second connect and read timeout.
	 */
	public static byte[] get(URI uri) throws IOException {
		return HTTPHelper.get(uri, DEFAULT_TIMEOUT_MS);
	}

	public static byte[] get(URI uri, int timeoutMs) throws IOException {
		return request(uri, "GET", null, null, timeoutMs, null);
	}

	public static byte[] post(URI uri, byte[] requestByteArray, String contentType) throws IOException {
		return post(uri, requestByteArray, contentType, DEFAULT_TIMEOUT_MS);
	}

	public static byte[] post(URI uri, byte[] requestByteArray, String contentType, int timeoutMs) throws IOException {
		if (requestByteArray == null) {
			throw new IOException("보낼 본문이 없습니다.");
		}

		return post(uri, requestByteArray, contentType, timeoutMs, null);
	}

	public static byte[] post(URI uri, byte[] requestByteArray, String contentType, int timeoutMs, Map<String, String> requestHeaderMap) throws IOException {
		// Checked again here because request treats a null body as no body and would send a POST
		// without one.
		if (requestByteArray == null) {
			throw new IOException("보낼 본문이 없습니다.");
		}

		return request(uri, "POST", requestByteArray, contentType, timeoutMs, requestHeaderMap);
	}

	/**
	 * 요청을 처리한다. <br>
	 * 4XX, 5XX 응답처럼 성공이 아닌 응답은 예외로 본다. 리다이렉트는 따라간다. 303은 GET으로 바꾸고 본문을 비운다. <br>
	 *
	 * @param uri              요청 대상
	 * @param method           HTTP 메소드
	 * @param requestByteArray 전송할 본문. null이면 본문 없음
	 * @param contentType      전송본문의 Content-Type. requestByteArray가 있을 때만 쓰인다. 없으면 Content-Type을 보내지 않는다
	 * @param timeoutMs        연결과 읽기 타임아웃
	 * @param requestHeaderMap 추가 요청 헤더. 출처가 달라지면 Authorization 은 보내지 않는다
	 * @return 응답 본문
	 *
	 * @throws IOException 요청 실패, 비-2XX 응답, 크기 초과, 스킴 불일치 등
	 */
	private static byte[] request(URI uri, String method, byte[] requestByteArray, String contentType, int timeoutMs, Map<String, String> requestHeaderMap) throws IOException {
		if (uri == null) {
			throw new IOException("요청 주소가 없습니다.");
		}

		URI currentUri = uri;
		String currentMethod = method;
		byte[] currentRequestByteArray = requestByteArray;

		// At most MAX_REDIRECT_COUNT + 1 requests run, the first plus 5 redirects. Leaving the
		// loop means the sixth response was still a redirect.
		for (int redirectCount = 0; redirectCount <= MAX_REDIRECT_COUNT; redirectCount++) {
			// Checked on every hop, including the first, so each request goes only to http or
			// https with a host.
			validateScheme(currentUri);

			HttpURLConnection connection = null;

			try {
				connection = (HttpURLConnection) currentUri.toURL().openConnection();

				connection.setRequestMethod(currentMethod);
				connection.setInstanceFollowRedirects(false); // 리다이렉트는 직접 처리한다.
				connection.setConnectTimeout(timeoutMs);
				connection.setReadTimeout(timeoutMs);
				connection.setRequestProperty("Accept", "*/*");
				// Compared with the original uri, not the previous hop, so Authorization comes
				// back only when a later hop returns to the first origin. It runs after Accept, so
				// a caller's Accept replaces the default.
				applyRequestHeaders(connection, requestHeaderMap, isSameOrigin(uri, currentUri));

				if (currentRequestByteArray != null) {
					if (contentType != null) {
						// Set after the caller headers, so it overrides any Content-Type in
						// requestHeaderMap when a body is sent.
						connection.setRequestProperty("Content-Type", contentType);
					}

					connection.setDoOutput(true);
					// Sends an exact Content-Length and streams the body rather than buffering it
					// in the connection.
					connection.setFixedLengthStreamingMode(currentRequestByteArray.length);

					try (OutputStream outputStream = connection.getOutputStream()) {
						outputStream.write(currentRequestByteArray);
					}
				}

				int responseCode = connection.getResponseCode();

				if (isRedirect(responseCode)) {
					String location = connection.getHeaderField("Location");
					// Resolved before draining, so a missing or rejected Location throws without
					// reading the body. The finally block still disconnects.
					URI redirectUri = toRedirectTarget(currentUri, location);

					drain(connection.getInputStream());

					log.debug("HTTPHelper.request - {} 리다이렉트: {} -> {}", responseCode, currentUri, redirectUri);

					// Only 303 switches to GET. 301, 302, 307 and 308 resend the same method and
					// body.
					if (responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
						// 303 응답(see other)은 GET 으로 바꾸라는 의미이다.
						currentMethod = "GET";
						currentRequestByteArray = null;
					}

					currentUri = redirectUri;
					continue;
				}

				if (responseCode < 200 || responseCode > 299) {
					// 4XX, 5XX 같은 비-2XX 응답은 예외로 본다.
					drain(connection.getErrorStream());

					throw new IOException("응답 코드가 " + responseCode + " 입니다. " + currentUri);
				}

				// This is -1 when no length is declared. Then only the read limit below applies.
				int contentLength = connection.getContentLength();

				if (contentLength > MAX_RESPONSE_BYTES) {
					drain(connection.getInputStream());

					throw new IOException("응답 본문이 " + contentLength + " 바이트로 상한(" + MAX_RESPONSE_BYTES + ")을 넘습니다. " + currentUri);
				}

				try (InputStream inputStream = connection.getInputStream()) {
					// The limit also catches bodies with no length or a wrong declared length.
					return IOHelper.readAllBytes(inputStream, MAX_RESPONSE_BYTES);
				}
			} finally {
				if (connection != null) {
					// Runs on every exit, including continue after a redirect and thrown
					// exceptions.
					connection.disconnect();
				}
			}
		}

		throw new IOException("리다이렉트가 " + MAX_REDIRECT_COUNT + "회를 넘었습니다. " + uri);
	}

	private static void applyRequestHeaders(HttpURLConnection connection, Map<String, String> requestHeaderMap, boolean sameOrigin) {
		if (requestHeaderMap == null) {
			return;
		}

		for (Map.Entry<String, String> entry : requestHeaderMap.entrySet()) {
			String name = entry.getKey();

			// Entries with a null name or value are skipped, not sent.
			if (name == null || entry.getValue() == null) {
				continue;
			}

			// Locale.ROOT keeps the case-insensitive match the same under any default locale.
			if (!sameOrigin && "authorization".equals(name.toLowerCase(Locale.ROOT))) {
				log.debug("HTTPHelper.applyRequestHeaders - 출처가 달라져 Authorization 을 떼고 보낸다");
				continue;
			}

			connection.setRequestProperty(name, entry.getValue());
		}
	}

	private static boolean isSameOrigin(URI left, URI right) {
		// The same reference counts as the same origin, including both null.
		if (left == right) {
			return true;
		}

		if (left == null || right == null) {
			return false;
		}

		return equalsIgnoreCase(left.getScheme(), right.getScheme())
				&& equalsIgnoreCase(left.getHost(), right.getHost())
				&& toPort(left) == toPort(right);
	}

	private static int toPort(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}

		return "https".equals(uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT)) ? 443 : 80;
	}

	private static boolean equalsIgnoreCase(String left, String right) {
		return left == null ? right == null : left.equalsIgnoreCase(right);
	}

	private static boolean isRedirect(int responseCode) {
		return responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER
				|| responseCode == 307
				|| responseCode == 308;
	}

	private static void drain(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}

		try {
			byte[] buffer = new byte[4096];

			// The content is thrown away. Read or close failures are only logged, so the caller's
			// result or exception stands.
			while (inputStream.read(buffer) != -1) {
				// drain
			}
		} catch (IOException e) {
			log.debug("HTTPHelper.drain - {}", e.toString());
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.debug("HTTPHelper.drain - close {}", e.toString());
			}
		}
	}

	private static void validateScheme(URI uri) throws IOException {
		String scheme = uri.getScheme();

		if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
			throw new IOException("http, https 스킴이 아닙니다. " + uri);
		}

		// A URI like http:/path parses without a host and is rejected here.
		if (uri.getHost() == null) {
			throw new IOException("호스트가 없습니다. " + uri);
		}
	}

	static URI toRedirectTarget(URI currentUri, String location) throws IOException {
		if (location == null || location.trim().isEmpty()) {
			throw new IOException("리다이렉트 응답에 Location 이 없습니다. " + currentUri);
		}

		URI redirectUri;

		try {
			redirectUri = currentUri.resolve(location.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Location 을 주소로 해석할 수 없습니다. " + location, e);
		}

		validateScheme(redirectUri);

		if ("https".equalsIgnoreCase(currentUri.getScheme()) && "http".equalsIgnoreCase(redirectUri.getScheme())) {
			// https 에서 http 로 내려가는 다운그레이드 리다이렉트는 받지 않는다.
			throw new IOException("https 에서 http 로 내려가는 리다이렉트는 따라가지 않습니다. " + redirectUri);
		}

		return redirectUri;
	}

	/**
	 * 주소 문자열을 스킴까지 검증된 URI 로 만든다. <br>
	 * 형식 오류는 IOException 으로 바꿔 던진다.
	 */
	public static URI toURI(String url) throws IOException {
		if (url == null || url.trim().isEmpty()) {
			throw new IOException("주소가 비어 있습니다.");
		}

		URI uri;

		try {
			uri = new URI(url.trim());
		} catch (URISyntaxException e) {
			throw new IOException("주소 형식이 올바르지 않습니다. " + url, e);
		}

		// Requires http or https and a host, so relative paths and other schemes fail here.
		validateScheme(uri);
		return uri;
	}
}
