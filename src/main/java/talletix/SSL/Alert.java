package talletix.SSL;

import talletix.Streamable;
import talletix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An alert: a level (1 warning, 2 fatal) and a description.
 */
class Alert implements Streamable {
	public int level;
	public int description;

	public Alert() { }

	public Alert(int level, int description) {
		this.level = level;
		this.description = description;
	}

	public void output(OutputStream stream) throws IOException {
		stream.write(level);
		stream.write(description);
	}

	public void input(InputStream stream) throws IOException {
		level = Utils.inputByte(stream) & 0xFF;
		description = Utils.inputByte(stream) & 0xFF;
	}

	public int length() { return 2; }

	public String toString() {
		String name;
		switch (description) {
			case 0: name = "close_notify"; break;
			case 10: name = "unexpected_message"; break;
			case 20: name = "bad_record_mac"; break;
			case 30: name = "decompression_failure"; break;
			case 40: name = "handshake_failure"; break;
			case 41: name = "no_certificate"; break;
			case 42: name = "bad_certificate"; break;
			case 43: name = "unsupported_certificate"; break;
			case 44: name = "certificate_revoked"; break;
			case 45: name = "certificate_expired"; break;
			case 46: name = "certificate_unknown"; break;
			case 47: name = "illegal_parameter"; break;
			default: name = "unknown";
		}
		return (level == 2 ? "fatal " : "warning ") + name + "(" + description + ")";
	}
}
