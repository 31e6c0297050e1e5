/*
 * Peeks at up to three leading bytes through a pushback stream and picks the encoding from a UTF-8
 * or UTF-16 byte order mark. It then pushes back every byte that is not part of the mark and wraps
 * the stream in an InputStreamReader, to which read and close delegate.
 */
package com.obnovia.likekids.grammar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the encoding that its byte order mark names, skipping the mark;
 * without one in the given encoding, or UTF-8 when that is null
 */
public class UnicodeReader extends Reader
{
	private static final int BOM_SIZE = 3;

	private final Reader mReader;

	public UnicodeReader(final InputStream in, final String defaultEncoding) throws IOException
	{
		final PushbackInputStream pushback = new PushbackInputStream(in, BOM_SIZE);
		final byte[] bom = new byte[BOM_SIZE];
		// At end of stream read returns -1, and clamping it to 0 makes an empty stream push
		// nothing back; fewer than three bytes simply fail the longer checks.
		final int read = Math.max(pushback.read(bom, 0, BOM_SIZE), 0);

		String encoding = defaultEncoding == null ? "UTF-8" : defaultEncoding;
		int bomLength = 0;
		if (read >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF)
		{
			encoding = "UTF-8";
			bomLength = 3;
		}
		else if (read >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF)
		{
			encoding = "UTF-16BE";
			bomLength = 2;
		}
		else if (read >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE)
		{
			encoding = "UTF-16LE";
			bomLength = 2;
		}
		// Returns the bytes that follow the mark: the third byte after a UTF-16 mark, or all bytes
		// read when there is no mark.
		pushback.unread(bom, bomLength, read - bomLength);
		mReader = new InputStreamReader(pushback, encoding);
	}

	@Override
	public int read(final char[] buffer, final int offset, final int length) throws IOException
	{
		return mReader.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException
	{
		mReader.close();
	}
}
