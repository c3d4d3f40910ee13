package com.nortetix.fmkit.types;

import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.io.FileType;
import com.nortetix.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pairs a readable stream with its name, length and content type, and remembers a backing file
 * once one exists.
 */
public final class InputStreamInfo
{
	private InputStream stream;
	private String name;
	private long length;
	private String contentType;
	private File file;

	public InputStreamInfo(File file) throws FileNotFoundException
	{
		// A directory gets a null stream but keeps its name and length.
		this(file.isDirectory() ? null : new FileInputStream(file), file.getName(), file.length());
		this.file = file;
	}

	public InputStreamInfo(InputStream stream, String name, long length)
	{
		this(stream, name, length, null);
	}

	public InputStreamInfo(InputStream stream, String name, long length, String optionalContentType)
	{
		this.stream = stream;
		this.name = name;
		this.length = length;

		// Content type comes first from an explicit argument, then from FileType by name, then
		// from the JDK's name-based guess; it may still be null.
		if (optionalContentType == null)
		{
			FileType fileType = FileType.fileTypeForFileName(name);

			if (fileType != null)
			{
				optionalContentType = fileType.getMimeType();
			}
		}

		if (optionalContentType == null)
		{
			optionalContentType = URLConnection.guessContentTypeFromName(name);
		}
		contentType = optionalContentType;
	}

	public InputStream getStream()
	{
		return stream;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getLength()
	{
		return length;
	}

	public String getContentType()
	{
		return contentType;
	}

	@Nullable
	public File getFile()
	{
		return file;
	}

	/**
	 * Returns the known file, or spools the stream once into a new folder of its own in the temp
	 * directory and caches that file for later calls.
	 */
	@NotNull
	public File getFileNonNull()
	{
		File cachedFile = getFile();

		if (cachedFile != null)
		{
			return cachedFile;
		}

		BufferedOutputStream out = null;

		try
		{
			// A new folder for each spool, so two streams of the same name never share a file.
			File tmpDir = Files.createTempDirectory("stream").toFile();
			tmpDir.deleteOnExit();
			// Only the last path segment of the name is kept, so a name like "a/b.jar" lands as
			// "b.jar" in that folder.
			File tmpFile = new File(tmpDir, new File(getName()).getName());
			File parent = tmpFile.getCanonicalFile().getParentFile();
			// Canonical paths also resolve links and names such as "..", so the write is refused
			// unless the file sits directly inside that folder.
			if (parent == null || !parent.equals(tmpDir.getCanonicalFile()))
			{
				throw new IOException("Invalid file name: " + getName());
			}
			// Registered before the write (and after its folder's) so the file is removed at JVM exit,
			// before its folder, even if copying fails partway.
			tmpFile.deleteOnExit();
			out = new BufferedOutputStream(new FileOutputStream(tmpFile));
			// This consumes the stream; after this call getStream() should not be read again.
			IOUtils.writeInputToOutput(getStream(), out, 4096);
			// Cached only after a full copy, so a failed copy leaves the file unset and a later
			// call tries again.
			this.file = tmpFile;
			return tmpFile;
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			IOUtils.closeQuietly(out);
		}
	}

	private static final class InputStreamInfoConverter implements Converter
	{
		@Override
		public boolean canConvertTo(Class targetClass)
		{
			// Only exact InputStreamInfo targets are accepted, not subclasses or supertypes.
			return targetClass == InputStreamInfo.class;
		}

		@Override
		public Object convertData(FMData data, Class targetClass, PluginContext context)
		{
			try
			{
				return PluginUtils.getInputStreamInfo(data, context);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	public static void registerConverters()
	{
		FMType.addConverter(new InputStreamInfoConverter());
	}
}
