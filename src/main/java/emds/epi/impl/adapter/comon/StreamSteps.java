package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * The filter steps of the stream chains, by step type name: "gzip", "deflate" and "base64"
 * encode the data written (outbound) and decode the data read (inbound). A step of another type
 * passes the data unchanged (logged when the chain is built).
 */
final class StreamSteps {

	private static final Logger LOG = Logger.getLogger("emds.runtime");

	/**
	 * kinds of steps
	 */
	enum Kind {
		GZIP, DEFLATE, BASE64, PASS
	}

	private StreamSteps() {
	}

	/**
	 * @return the step kinds of the configured steps, in configured order (null: none)
	 */
	static List<Kind> resolve(List<StreamStepConfig> steps, Channel channel) throws EpiBaseException {
		if (steps == null || steps.isEmpty()) {
			return Collections.emptyList();
		}
		List<Kind> kinds = new ArrayList<>(steps.size());
		for (StreamStepConfig step : steps) {
			if (step == null) {
				throw new TechnicalException("Empty stream step configured for channel " + name(channel), false);
			}
			String type = step.getStepTypeName();
			Kind kind = Kind.PASS;
			if (type != null) {
				switch (type.trim().toLowerCase(Locale.ROOT)) {
				case "gzip":
					kind = Kind.GZIP;
					break;
				case "deflate":
					kind = Kind.DEFLATE;
					break;
				case "base64":
					kind = Kind.BASE64;
					break;
				default:
					break;
				}
			}
			if (kind == Kind.PASS) {
				LOG.log(Level.WARNING, "channel {0}: stream step type {1} is not supported, data passes unchanged",
						new Object[] { name(channel), type });
			}
			kinds.add(kind);
		}
		return Collections.unmodifiableList(kinds);
	}

	/**
	 * @return the stream that reads {@code in} decoded by the steps, the first step applied first
	 */
	static InputStream wrapInput(InputStream in, List<Kind> kinds) throws IOException {
		InputStream result = in;
		for (Kind kind : kinds) {
			switch (kind) {
			case GZIP:
				result = new GZIPInputStream(result);
				break;
			case DEFLATE:
				result = new InflaterInputStream(result);
				break;
			case BASE64:
				result = Base64.getMimeDecoder().wrap(result);
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * @return the stream that writes into {@code out} encoded by the steps, the first step applied
	 *         first; closing it finishes the encodings but leaves {@code out} open
	 */
	static OutputStream wrapOutput(OutputStream out, List<Kind> kinds) throws IOException {
		OutputStream result = new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
		for (int i = kinds.size() - 1; i >= 0; i--) {
			switch (kinds.get(i)) {
			case GZIP:
				result = new GZIPOutputStream(result);
				break;
			case DEFLATE:
				result = new DeflaterOutputStream(result);
				break;
			case BASE64:
				result = Base64.getEncoder().wrap(result);
				break;
			default:
				break;
			}
		}
		return result;
	}

	static String name(Channel channel) {
		return channel != null ? String.valueOf(channel.getQualifiedName()) : "?";
	}
}
