package jp.norsavia.util.unicode;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import jp.norsavia.firecat.nsp.generator.ANodeSrcGenerator;

/**
 * Unicode helpers.
 */
public class UnicodeUtils
{
	/** Escapes into a JavaScript string body using unicode escape sequences. */
	public static StringBuffer encodeToJsUnicodeEscapeSequence(StringBuffer strBuffer)
	{
		return ANodeSrcGenerator.encodeStrBufferToJsUnicodeEscapeSequence(strBuffer);
	}

	/** Also throws for null or an illegal charset name. */
	public static void throwUnsupportedEncodingExceptionIfUnsupportedEncoding(String encoding) throws UnsupportedEncodingException
	{
		try
		{
			// For a null name isSupported throws IllegalArgumentException, and for a malformed
			// name IllegalCharsetNameException, a subclass. Both end as
			// UnsupportedEncodingException below.
			if (Charset.isSupported(encoding))
			{
				return;
			}
		}
		catch (IllegalArgumentException iae)
		{
		}
		throw new UnsupportedEncodingException(encoding);
	}
}
