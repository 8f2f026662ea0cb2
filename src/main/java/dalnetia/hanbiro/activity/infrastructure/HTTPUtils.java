/*
 * Drains an InputStream into a String, decoding the bytes with the platform default charset.
 */
package dalnetia.hanbiro.activity.infrastructure;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

public class HTTPUtils {

	public static String stringFromInputStream(InputStream input) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(input);
			try {
				// read until the end of the stream
				for (;;)
					baos.write(stream.readByte());
			} catch (EOFException e) {
			}
		} catch (Exception ex) {
			// Read errors other than EOF are only logged; the bytes read so far are still
			// returned.
			Log.e(ex.getMessage());
		}
		return baos.toString();
	}

}
