package kr.co.ixvetor.coredocs.pdf.license.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

import org.bouncycastle.util.IPAddress;

/**
 * 라이선스 IP 검증 유틸리티
 */
public final class NetworkUtil {

  private NetworkUtil() {
  }

  /**
   * 활성화된 네트워크 인터페이스의 첫 번째 루프백이 아닌 IPv4 주소를 반환합니다. 없으면 로컬 호스트 주소를 반환합니다.
   */
  public static String getCurrentIpAddress() throws SocketException, UnknownHostException {
    for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      if (!networkInterface.isUp() || networkInterface.isLoopback()) {
        continue;
      }
      for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
          return inetAddress.getHostAddress();
        }
      }
    }
    return InetAddress.getLocalHost().getHostAddress();
  }

  /**
   * IPv4 또는 IPv6 주소 형식인지 확인합니다. 이름 조회는 하지 않습니다.
   */
  public static boolean isValidIpAddress(String ip) {
    return ip != null && IPAddress.isValid(ip);
  }
}
