/*
 * Decodes a DER-encoded X.509 certificate with a tag-driven state machine and exposes its subject
 * text and RSA public key parts. load_x509 resets the certificate record, logs the input through
 * myssh.savedata, then runs parse over the certificate and, if a key bit string was found,
 * parse_rsa_key over those key bytes. Both parsers read one TLV header at a time and let
 * process_object decide whether to step into the content or skip it. Both share x509_state and
 * x509_last_tag_length. get_x509_subject, get_modulos and the size getters only read what an
 * earlier load_x509 stored.
 */
package dk.zalnonia.telnet;

public class x509 {
	private final boolean DEBUG = false;
	/**
	 * Step of the current parser's state machine; parse and parse_rsa_key each reset it to 0 on
	 * entry.
	 */
	int x509_state;
	final int TAG_UNIVERSAL = 0;
	final int TAG_APPLICATION = 1;
	final int TAG_CONTEXT = 2;
	final int TAG_PRIVATE = 3;
	final int TAG_PRIMITIVE = 0;
	final int TAG_CONSTRUCTED = 1;
	final int TAG_SEQUENCE = 16;
	final int TAG_BITSTRING = 3;
	final int TAG_INTEGER = 2;
	final int TAG_OBJECT_ID = 6;
	int x509_subject_len = 0;
	/**
	 * Raw content bytes of the fourth SEQUENCE after the serial number; load_sub searches it for
	 * attribute OIDs.
	 */
	byte[] x509_subject = new byte[1024];
	/**
	 * Output of get_x509_subject: labelled lines ended by a '\0' byte, rebuilt in place on each
	 * call without clearing older bytes.
	 */
	byte[] x509_info = new byte[1024];
	/**
	 * Content length of the last header seen, set by process_object so parse can skip a whole
	 * SEQUENCE instead of entering it.
	 */
	int x509_last_tag_length = 0;
	byte[] rsa_key = new byte[3000];
	ssh myssh;
	x509_t x509;
	x509_2_t x509_2;

	public x509(ssh mssh) {
		myssh = mssh;
		x509 = new x509_t();
		x509_2 = new x509_2_t();
	}

	/**
	 * Only equality is used by callers; bytes compare as signed values.
	 */
	private int memcmp(byte[] cmp1, int pos1, byte[] cmp2, int pos2, int len) {
		for (int indx = 0; indx < len; indx++) {
			if (cmp1[pos1 + indx] < cmp2[pos2 + indx])
				return (-1);
			if (cmp1[pos1 + indx] > cmp2[pos2 + indx])
				return (1);
		}
		return (0);
	}

	/**
	 * Finds oid_len bytes of oid in x509_subject and expects the byte after them to be tag 0x13
	 * followed by a one-byte length. For example, a match followed by 0x13 0x05 and five value
	 * bytes appends txt, the five bytes and '\n' at position and returns position plus txt length
	 * plus 6. The '\0' is written at the returned position but not counted, so the next call
	 * overwrites it. With no match or a rejected length, only the terminator is written and
	 * position is returned unchanged.
	 */
	int load_sub(byte[] oid, int oid_len, int position, String txt) {
		byte[] txt2;
		txt2 = new byte[txt.length()];
		// Each char is narrowed to one byte, so labels must stay within single-byte characters.
		for (int i = 0; i < txt.length(); i++)
			txt2[i] = (byte) txt.charAt(i);

		int indx = 0;
		// The scan stops five bytes short of the end so the tag and length bytes after a match
		// stay inside the copied subject.
		while (indx < (x509_subject_len - 5)) {
			if (memcmp(oid, 0, x509_subject, indx, oid_len) == 0)
				break;
			indx++;
		}
		if (indx < (x509_subject_len - 5)) {
			if (x509_subject[indx + oid_len] == 0x13) {
				byte len = x509_subject[indx + oid_len + 1];
				if ((len > 0) & (len < 80)
						& (indx + oid_len + 2 + len <= x509_subject_len)) {
					for (int i = 0; i < txt2.length; i++) {
						x509_info[i + position] = txt2[i];
					}
					position += txt2.length;

					for (int i = 0; i < len; i++) {
						x509_info[position + i] = x509_subject[indx + oid_len
								+ 2 + i];
					}
					position += len;
					x509_info[position] = '\n';
					position += 1;
				}
			}
		}
		x509_info[position] = '\0';
		return (position);
	}

	public byte[] get_x509_subject() {
		byte[] organisation = new byte[] { 0x55, 0x04, 0x0A };
		byte[] organisationUnit = new byte[] { 0x55, 0x04, 0x0B };
		byte[] commonName = new byte[] { 0x55, 0x04, 0x03 };
		byte[] locality = new byte[] { 0x55, 0x04, 0x07 };
		byte[] state = new byte[] { 0x55, 0x04, 0x08 };
		byte[] countryName = new byte[] { 0x55, 0x04, 0x06 };
		int position;
		position = 0;
		// Each call starts where the previous one ended, so attributes that are found appear in
		// this order and missing ones leave no line.
		position = load_sub(organisation, 3, position, "Organisation: ");
		position = load_sub(organisationUnit, 3, position, "Unit : ");
		position = load_sub(commonName, 3, position, "Name : ");
		position = load_sub(locality, 3, position, "Locality : ");
		position = load_sub(state, 3, position, "State : ");
		position = load_sub(countryName, 3, position, "Country : ");
		return (x509_info);
	}

	int process_object(int nType, // 0 == TAG_UNIVERSAL
			int nForm, // 0 == TAG_PRIMITIVE
			int nTag, // 16 = SEQUENCE
			int nLengthValue) {
		// Recorded for every header, so parse's states can read it after this call returns.
		x509_last_tag_length = nLengthValue;
		// Objects whose content is entered instead of skipped
		if (nType == TAG_UNIVERSAL) {
			switch (nTag) {
			case TAG_SEQUENCE:
			case 17:
			case TAG_OBJECT_ID:
				return (0);
			}
		} else if (nType == TAG_CONTEXT) {
			return (0);
		}
		// Any other object is skipped whole by advancing the index past its content.
		return (nLengthValue);
	}

	boolean parse(byte[] fullBuffer, int fullBufferSize) {
		byte middle;
		int middle2;
		int nType = 0; // 0 == TAG_UNIVERSAL
		int nForm; // 0 == TAG_PRIMITIVE
		int nLengthBytes; // Number of bytes to encode the length (Bit 8==1)
		int nLengthValue = 0; // Length of the data object (value!)
		int total; // Bytes to skip after the header
		int indx = 0;
		int nTag;

		x509_state = 0;

		while (indx < fullBufferSize) {
			if (indx >= fullBuffer.length)
				return (false);
			// Identifier octet: class, form and tag
			middle = fullBuffer[indx];

			// The mask already yields 0..255, so the class bits are tested on the unsigned
			// identifier.
			middle2 = middle & 0xFF;
			if (middle2 < 0)
				middle2 += 256;

			switch (middle2 & 0xC0) {
			case 0x00:
				nType = TAG_UNIVERSAL;
				break;

			case 0x40:
				nType = TAG_APPLICATION;
				break;

			case 0x80:
				nType = TAG_CONTEXT;
				break;

			case 0xC0:
				nType = TAG_PRIVATE;
				break;
			}
			if ((middle & 0x20) == 0x20) {
				nForm = TAG_PRIMITIVE;
			} else {
				nForm = TAG_CONSTRUCTED;
			}
			nTag = middle & 0x1F; /* SEQUENCE=16 */
			if (nTag == 31) {
				// High tag number form, base-128 digits follow
				int tj;
				int k = 0;
				indx += 1;
				if (indx >= fullBuffer.length)
					return (false);
				tj = fullBuffer[indx];
				while ((tj & 0x80) == 0x80) {
					if (tj < 0)
						tj += 256;
					k = ((k << 7) + tj & (0x7F));
					indx += 1;
					if (indx >= fullBuffer.length)
						return (false);
					tj = fullBuffer[indx];
				}
				if (tj < 0)
					tj += 256;
				k = ((k << 7) + tj & (0x7F));
				indx += 1;
				nTag = k;
			} else {
				indx += 1;
			}

			if (indx >= fullBuffer.length)
				return (false);
			middle2 = fullBuffer[indx];
			if ((middle2 & 0x80) == 0x80) {
				// # of bytes to encode object length
				if (middle2 < 0)
					middle2 += 256;
				// Long form: the low seven bits count the following length bytes. For example,
				// 0x82 0x01 0x0A gives 2 bytes and a length of 0x010A = 266.
				nLengthBytes = (middle2 & 0x7F);
				nLengthValue = 0;
				indx += 1;
				// More than four length bytes could overflow an int, and length bytes past the
				// buffer end cannot be read.
				if (nLengthBytes > 4
						|| nLengthBytes > fullBuffer.length - indx)
					return (false);

				// Add up all the bytes to get total
				for (int j = 0; j < nLengthBytes; j++) {
					int lengthByte = fullBuffer[indx];
					if (lengthByte < 0)
						lengthByte += 256;
					nLengthValue = (nLengthValue << 8) + lengthByte;
					indx += 1;
				}
			} else {
				// short form of length, only one byte used
				nLengthValue = (middle2 & 0x7F);
				indx += 1;
			}
			// The declared content must fit in what remains of the buffer before any state reads
			// it.
			if (nLengthValue < 0 || nLengthValue > fullBuffer.length - indx)
				return (false);
			total = process_object(nType, nForm, nTag, nLengthValue);
			switch (x509_state) {
			case 0:
				if (nTag == TAG_INTEGER) {
					if (indx >= fullBuffer.length)
						return (false);
					// Only the first content byte is kept as the version.
					x509.version = fullBuffer[indx];
					x509_state = 1;
				}
				break;

			case 1:
				if (nTag == TAG_SEQUENCE) {
					// In states 1 to 4 a SEQUENCE is skipped whole rather than entered, so four
					// SEQUENCE headers in a row advance the state from 2 to 6.
					total = x509_last_tag_length;
					x509_state = 3;
					break;
				}
				if (nTag == TAG_INTEGER) {
					x509.serialnumber_length = nLengthValue;
					// The copy runs to the end of the buffer, not just the INTEGER's value;
					// serialnumber_length marks how many bytes belong to it.
					x509.serialnumber = new byte[fullBuffer.length - indx];
					for (int i = 0; i < (fullBuffer.length - indx); i++)
						x509.serialnumber[i] = fullBuffer[indx + i];
					x509_state = 2;
				}
				break;

			case 2:
				if (nTag == TAG_SEQUENCE) {
					total = x509_last_tag_length;
					x509_state = 3;
				}
				break;

			case 3:
				if (nTag == TAG_SEQUENCE) {
					total = x509_last_tag_length;
					x509_state = 4;
				}
				break;

			case 4:
				if (nTag == TAG_SEQUENCE) {
					total = x509_last_tag_length;
					x509_state = 5;
				}
				break;

			case 5:
				if (nTag == TAG_SEQUENCE) {
					// SEQUENCE
					total = x509_last_tag_length;
					// A subject of 1024 bytes or more is skipped without copying, leaving any
					// earlier subject and its length in place.
					if (total < 1024) {
						for (int j = 0; j < x509_last_tag_length; j++) {
							x509_subject[j] = fullBuffer[indx + j];
						}
						x509_subject_len = x509_last_tag_length;
					}
					x509_state = 6;
				}
				break;

			case 6:
				if (nTag == TAG_OBJECT_ID) { // 06 = OID
					x509.key_type_length = nLengthValue;
					// After the key-type OID is copied, the end of the loop still skips its
					// content because the OID length is added there.
					x509.key_type = new byte[fullBuffer.length - indx];
					for (int i = 0; i < (fullBuffer.length - indx); i++)
						x509.key_type[i] = fullBuffer[indx + i];
					x509_state = 7;
				}
				break;

			case 7:
				if (nTag == TAG_BITSTRING) { // 3
					if (indx >= fullBuffer.length)
						return (false);
					x509.key_data_length = nLengthValue;
					// Skip the unused-bits byte of the bit string
					x509.key_data = new byte[fullBuffer.length - (indx + 1)];
					for (int i = 0; i < (fullBuffer.length - (indx + 1)); i++)
						x509.key_data[i] = fullBuffer[(indx + 1) + i];
					return (true);
				}
				break;
			}
			// total is 0 for entered objects, so the next header read is the first one inside
			// them.
			indx = indx + total;
			if (nTag == TAG_OBJECT_ID)
				indx = indx + nLengthValue;

		}

		return (true);
	}

	/**
	 * Reads the public key bytes: after entering the outer SEQUENCE, the first INTEGER is taken as
	 * the modulus and the next as the exponent. Returning at the second INTEGER leaves any later
	 * bytes unread.
	 */
	boolean parse_rsa_key(byte[] fullBuffer, int fullBufferSize) {
		int middle;
		int nType = 0; // 0 == TAG_UNIVERSAL
		int nForm; // 0 == TAG_PRIMITIVE
		int nLengthBytes; // Number of bytes to encode the length (Bit 8==1)
		int nLengthValue = 0; // Length of the data object (value!)
		int total; // Bytes to skip after the header
		int indx = 0;
		int nTag;

		x509_state = 0;

		while (indx < fullBufferSize) {
			if (indx >= fullBuffer.length)
				return (false);
			// Identifier octet: class, form and tag
			middle = fullBuffer[indx];
			// middle is a sign-extended byte, but masking with 0xC0 still yields only the two
			// class bits.
			switch (middle & 0xC0) {

			case 0x00:
				nType = TAG_UNIVERSAL;
				break;

			case 0x40:
				nType = TAG_APPLICATION;
				break;

			case 0x80:
				nType = TAG_CONTEXT;
				break;

			case 0xC0:
				nType = TAG_PRIVATE;
				break;
			}
			if ((middle & 0x20) == 0x20) {
				nForm = TAG_PRIMITIVE;
			} else {
				nForm = TAG_CONSTRUCTED;
			}
			nTag = middle & 0x1F;
			if (nTag == 0x1F) {
				int tj;
				int k = 0;
				indx += 1;
				if (indx >= fullBuffer.length)
					return (false);
				tj = fullBuffer[indx];
				while ((tj & 0x80) == 0x80) {
					k = ((k << 7) + tj & (0x7F));
					indx += 1;
					if (indx >= fullBuffer.length)
						return (false);
					tj = fullBuffer[indx];
				}
				k = ((k << 7) + tj & (0x7F));
				indx += 1;
				nTag = k;
			} else {
				indx += 1;
			}

			if (indx >= fullBuffer.length)
				return (false);
			if ((fullBuffer[indx] & 0x80) == 0x80) {
				// # of bytes to encode object length
				nLengthBytes = (fullBuffer[indx] & 0x7F);
				nLengthValue = 0;
				indx += 1;
				if (nLengthBytes > 4
						|| nLengthBytes > fullBuffer.length - indx)
					return (false);
				// Add up all the bytes to get total
				for (int j = 0; j < nLengthBytes; j++) {
					middle = fullBuffer[indx];
					if (middle < 0)
						middle += 256;
					nLengthValue = (nLengthValue << 8) + middle;
					indx += 1;
				}
			} else {
				// short form of length, only one byte used
				middle = fullBuffer[indx];
				if (middle < 0)
					middle += 256;
				nLengthValue = (middle & 0x7F);
				indx += 1;
			}
			if (nLengthValue < 0 || nLengthValue > fullBuffer.length - indx)
				return (false);
			total = process_object(nType, nForm, nTag, nLengthValue);
			switch (x509_state) {
			case 0:
				if (nTag == TAG_INTEGER) {
					// As in parse, the copy holds everything from the value to the buffer end, and
					// modulus_length gives the real value length.
					x509_2.modulus = new byte[fullBuffer.length - indx];
					for (int i = 0; i < (fullBuffer.length - indx); i++)
						x509_2.modulus[i] = fullBuffer[indx + i];
					x509_2.modulus_length = nLengthValue;
					x509_state = 1;
				}
				break;

			case 1:
				if (nTag == TAG_INTEGER) {
					x509_2.exp = new byte[fullBuffer.length - indx];
					for (int i = 0; i < (fullBuffer.length - indx); i++)
						x509_2.exp[i] = fullBuffer[indx + i];
					x509_2.exp_length = nLengthValue;
					return (true);
				}
				break;
			}
			indx = indx + total;
			if (nTag == TAG_OBJECT_ID)
				indx = indx + nLengthValue;

		}
		return (true);
	}

	public void load_x509(byte[] buffer, int size) {
		x509.reset();
		// Logged before parsing, so the raw certificate is recorded even when parsing fails.
		myssh.savedata("load_x509 ", buffer, 0, size);
		// x509_2 is not cleared here, so an early return keeps the modulus and exponent from any
		// earlier load.
		if (!parse(buffer, size) || x509.key_data == null)
			return;
		myssh.savedata("load_x509 more ", x509.key_data, 0,
				x509.key_data_length);
		// key_data_length bounds the loop in parse_rsa_key even though the key_data array may be
		// longer.
		parse_rsa_key(x509.key_data, x509.key_data_length);
	}

	public byte[] get_modulos() {
		byte[] result;
		// An odd length is treated as a 0x00 sign byte in front of the value. For example, a
		// length of 257 yields 256 key bytes.
		if ((x509_2.modulus_length & 0x01) == 1) {
			// Drop the leading zero byte of the integer
			int offset = 0;
			// Everything after the first stored byte is returned, including any trailing bytes
			// copied from the rest of the buffer.
			result = new byte[x509_2.modulus.length - 1];
			for (int i = 0; i < result.length; i++) {
				offset = offset + 1;
				result[i] = x509_2.modulus[offset];
			}
		} else {
			result = x509_2.modulus;
		}
		return result;

	}

	public byte[] get_exp() {
		return x509_2.exp;
	}

	public int get_modulos_size() {

		// Same odd-length rule as get_modulos, so 257 reports 256 and 256 stays 256.
		int is_odd = x509_2.modulus_length & 0x01;

		if (is_odd == 1) {
			return x509_2.modulus_length - 1;
		} else {
			return x509_2.modulus_length;
		}
	}

	public int get_exp_size() {
		return x509_2.exp_length;
	}

	/**
	 * Holds the certificate fields found by parse; each array pairs with a length field giving its
	 * value size.
	 */
	static class x509_t {
		public int version;
		public byte[] serialnumber;
		public int serialnumber_length;
		public byte[] key_type;
		public int key_type_length;
		public byte[] key_data;
		public int key_data_length;

		public x509_t() {
		}

		public void reset() {
			version = 0;
			serialnumber = null;
			serialnumber_length = 0;
			key_type = null;
			key_type_length = 0;
			key_data = null;
			key_data_length = 0;
		}
	}

	/**
	 * Holds the modulus and exponent found by parse_rsa_key; it is never reset between loads.
	 */
	static class x509_2_t {
		public byte[] modulus;
		public int modulus_length;
		public byte[] exp;
		public int exp_length;

		public x509_2_t() {
		}

	}
}
