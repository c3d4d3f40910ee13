/*
 * Holds container data as streams keyed by four-letter code in a LinkedHashMap, so the order of
 * addition is kept both when the first data stream is picked and when all streams are written to
 * FileMaker. Streams come from the plug-in through setFileName, addImageData and fmBinaryForData,
 * or from FMData.getFMBinary through addStream; writeToData sends them all for a FileMaker token.
 */
package com.nortetix.fmkit.types;

import com.nortetix.fmkit.CodeToParent;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.QuadChar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Container data made by the plug-in, or read from FileMaker: its streams by type, in the order they were added. */
public class FMBinary extends FMType implements FMBinaryInterface {
	private final Map<QuadChar, byte[]> streams = new LinkedHashMap<>();

	public void setFileName(String fileName) {
		streams.put(QuadChar.FileName, fileName.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds an encoded image of a type, with its size. */
	public void addImageData(BufferedImage image, byte[] data, short width, short height, QuadChar type) {
		// Height goes before width, each as a big-endian short, in four bytes. Putting a key that
		// is already present replaces its bytes but keeps its first position in the order.
		streams.put(QuadChar.ImageSize, ByteBuffer.allocate(4).putShort(height).putShort(width).array());
		streams.put(type, data);
	}

	void addStream(QuadChar type, byte[] data) {
		streams.put(type, data);
	}

	public List<QuadChar> getStreamTypes(PluginContext context) {
		return new ArrayList<>(streams.keySet());
	}

	public InputStream getBestInputStream(PluginContext context) {
		// The file name and size streams are skipped, so for data from fmBinaryForData (name, then
		// FILE) the FILE stream is returned.
		for (Map.Entry<QuadChar, byte[]> each : streams.entrySet()) {
			if (!each.getKey().equals(QuadChar.FileName) && !each.getKey().equals(QuadChar.ImageSize)) {
				return new ByteArrayInputStream(each.getValue());
			}
		}
		return null;
	}

	public InputStream getStreamForType(QuadChar type, PluginContext context) {
		byte[] data = streams.get(type);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	/** Container data holding bytes as a file of a name; the type is FileData when null. */
	public static FMBinary fmBinaryForData(byte[] data, String fileName, QuadChar type, PluginContext context) {
		FMBinary result = new FMBinary();
		result.setFileName(fileName);
		result.addStream(type == null ? QuadChar.FileData : type, data);
		return result;
	}

	/** Binary values (byte arrays, blobs, streams) become container data; character large objects and everything else text. */
	public static FMType bestTypeForJavaObject(PluginContext context, Object value) throws IOException {
		try {
			if (value instanceof byte[]) {
				return fmBinaryForData((byte[]) value, "BinaryData", null, context);
			}
			if (value instanceof Blob) {
				// The blob's stream, like any InputStream value, is read to its end and then
				// closed by readAll.
				return fmBinaryForData(readAll(((Blob) value).getBinaryStream()), "BinaryData", null, context);
			}
			if (value instanceof InputStream) {
				return fmBinaryForData(readAll((InputStream) value), "BinaryData", null, context);
			}
			if (value instanceof Clob) {
				StringBuilder text = new StringBuilder();
				try (Reader reader = ((Clob) value).getCharacterStream()) {
					char[] buffer = new char[8192];
					// Appends each block of up to 8192 characters until read reports no more.
					for (int n; (n = reader.read(buffer)) > 0; ) {
						text.append(buffer, 0, n);
					}
				}
				return new FMText(context, text.toString());
			}
			// Any other value becomes text through String.valueOf, so null becomes the text "null"
			// and a number its toString.
			return new FMText(context, String.valueOf(value));
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			stream.transferTo(out);
			return out.toByteArray();
		}
	}

	@Override
	public void writeToData(PluginContext context, FMData data) {
		FMData.callback(context, CodeToParent.setBinary, out -> {
			// The message is the target token, the stream count, then for each stream its code as
			// UTF-16 text and its bytes, in insertion order; no reply is read.
			out.writeLong(data.getCToken());
			out.writeInt(streams.size());
			for (Map.Entry<QuadChar, byte[]> each : streams.entrySet()) {
				out.writeUTF16String(each.getKey().toString());
				out.writeByteArray(each.getValue());
			}
		}, null);
	}

	@Override
	public String toString() {
		return "FMBinary" + streams.keySet();
	}
}
