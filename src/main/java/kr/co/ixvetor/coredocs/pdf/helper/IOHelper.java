/*
 * Reads an input stream fully into a byte array, optionally capped at a byte limit, and encodes a
 * BufferedImage into bytes in a named image format, PNG by default. Both readers and encoders log
 * any IOException and rethrow it.
 */
package kr.co.ixvetor.coredocs.pdf.helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IOHelper {
	public static byte[] readAllBytes(InputStream inputStream) throws IOException {
		// A limit of -1 means no cap.
		return IOHelper.readAllBytes(inputStream, -1);
	}

	/**
	 * 입력 스트림의 내용을 바이트 배열로 읽는다. <br>
	 * maxByteCount 로 읽는 양에 상한을 걸 수 있다. <br>
	 *
	 * @param maxByteCount 허용할 최대 바이트 수. 0 이상이면 그 값을 넘는 순간 IOException을 던진다. 음수이면 상한을 두지 않는다
	 */
	public static byte[] readAllBytes(InputStream inputStream, int maxByteCount) throws IOException {
		byte[] result = null;

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			int readNumber = -1;
			int totalNumber = 0;

			byte[] buffer = new byte[4096];

			// The caller keeps ownership of inputStream, so it is read to the end but not closed
			// here.
			while ((readNumber = inputStream.read(buffer, 0, buffer.length)) != -1) {
				totalNumber += readNumber;

				// The check runs after each chunk is counted, so with a limit of 10, reads of 8
				// then 4 bytes reach 12 and throw before the second chunk is written, while
				// exactly 10 bytes passes.
				if (maxByteCount >= 0 && totalNumber > maxByteCount) {
					throw new IOException("읽은 양이 상한(" + maxByteCount + " 바이트)을 넘었습니다.");
				}

				outputStream.write(buffer, 0, readNumber);
			}

			outputStream.flush();
			result = outputStream.toByteArray();
		} catch (IOException e) {
			log.error("IOHelper.readAllBytes", e);
			throw e;
		}

		return result;
	}

	public static byte[] toBytes(BufferedImage bufferedImage) throws IOException {
		return IOHelper.toBytes(bufferedImage, "png");
	}

	public static byte[] toBytes(BufferedImage bufferedImage, String formatName) throws IOException {
		byte[] result = null;

		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			// ImageIO.write returns false when no writer exists for formatName, so that case
			// becomes an IOException instead of an empty array.
			if (!ImageIO.write(bufferedImage, formatName, outputStream))
				throw new IOException(String.format("%s 형식으로 이미지를 변환할 수 없습니다.", formatName));
			result = outputStream.toByteArray();
		} catch (IOException e) {
			log.error("IOHelper.toBytes", e);
			throw e;
		}

		return result;
	}
}
