/*
 * Reads the bundled da.json resource, parses it with Api.getTreeFromString, and prints to standard
 * output the lowercase tokens of each non-numeric entry in the tree's "v" list, one per line. main
 * drives the flow, toString loads the resource bytes and tokenize splits each entry; any exception
 * or error ends in Shutdown.now.
 */
package pt.sapo.wa.ua.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.mtld.da.Api;

import org.apache.commons.lang3.StringUtils;
import org.caudexorigo.Shutdown;

/*
 Prints, one per line, the tokens of every non-numeric entry in the "v" list of the bundled da.json tree.
 */

public class GetDeviceAtlasTokens
{
	public static void main(String[] args)
	{
		try
		{
			Charset UTF8 = Charset.forName("utf-8");
			String json = toString(GetDeviceAtlasTokens.class.getResourceAsStream("/da.json"), UTF8);

			HashMap tree = Api.getTreeFromString(json);
			Writer w = new OutputStreamWriter(System.out);

			// If "v" is missing or is not an ArrayList, nothing is written, but the writer is
			// still flushed and closed.
			if (tree.get("v") instanceof ArrayList<?>)
			{
				ArrayList lst = (ArrayList) tree.get("v");

				for (Object o : lst)
				{
					String s = o.toString();

					// Entries made only of digits are skipped; "abc1" still passes.
					if (!s.matches("\\d+"))
					{
						List<String> da_tokens = tokenize(s);
						for (String da_token : da_tokens)
						{
							w.write(da_token);
							w.write("\n");
						}
					}
				}
			}

			w.flush();
			w.close();
		}
		catch (Throwable t)
		{
			Shutdown.now(t);
		}
	}

	private static String toString(InputStream in, Charset cs) throws IOException
	{
		// Collect all bytes first so multi-byte characters split across reads decode correctly
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;

		while ((count = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, count);
		}

		return new String(out.toByteArray(), cs);
	}

	private static List<String> tokenize(String userAgent)
	{
		List<String> tokens = new ArrayList<String>();
		char[] chars = userAgent.toLowerCase().toCharArray();

		StringBuilder sb = new StringBuilder();

		for (char c : chars)
		{
			// Letters, digits, '.' and '_' build a token and anything else ends it, so
			// "Mozilla/5.0 (X11)" yields "mozilla", "5.0", "x11".
			if (Character.isLetterOrDigit(c) || c == '.' || c == '_')
			{
				sb.append(c);
			}
			else
			{
				String part = sb.toString();
				// Consecutive separators leave an empty part, which is dropped here.
				if (StringUtils.isNotBlank(part))
				{
					tokens.add(part);
				}
				sb = new StringBuilder();
			}
		}

		// Keeps the last token when the string does not end in a separator.
		String part = sb.toString();
		if (StringUtils.isNotBlank(part))
		{
			tokens.add(part);
		}

		return tokens;
	}
}
