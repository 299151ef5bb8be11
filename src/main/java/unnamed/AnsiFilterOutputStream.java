/*
 * Parses ANSI escape sequences out of a byte stream and turns them into calls on an AnsiSink,
 * passing plain text through as bytes. A three-state machine in write(int) buffers ordinary bytes
 * in pending, switches state on ESC, and collects CSI bytes until a final byte arrives. handleCsi
 * then sends SGR ('m') to applySgr and cursor-back ('D') to the sink, and writes any other command
 * back as raw text. Pending text is handed to the sink before any escape-driven call, so text and
 * style changes reach the sink in stream order. flush() drains pending, emits any unfinished
 * sequence raw, then flushes the sink and the wrapped stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class AnsiFilterOutputStream extends FilterOutputStream {
    // FilterOutputStream keeps the wrapped stream in its protected field 'out'
    private final AnsiSink sink;

    // --- parser state ---
    private enum State { NORMAL, SAW_ESC, IN_CSI }
    private State state = State.NORMAL;
    /**
     * Holds the CSI bytes that follow "ESC [", including the final byte but not the prefix; e.g.
     * ESC [ 3 1 m leaves "31m".
     */
    private final StringBuilder csi = new StringBuilder();
    /**
     * Plain-text bytes are batched here and reach the sink only when an ESC arrives or on flush,
     * so a run of text is delivered as one chunk.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream(256);

    public AnsiFilterOutputStream(OutputStream out, AnsiSink ansiSink) {
        super(out);
        this.sink = ansiSink;
    }

    @Override
    public void write(int b0) throws IOException {
        // Masking maps the argument to 0..255, so a negative byte from write(byte[]) compares
        // correctly against 0x1B and the CSI range.
        int b = b0 & 0xFF;

        switch (state) {
            case NORMAL:
                if (b == 0x1B) { // ESC
                    flushPending();
                    state = State.SAW_ESC;
                } else {
                    pending.write(b);
                }
                break;

            case SAW_ESC:
                if (b == '[') {
                    state = State.IN_CSI;
                    csi.setLength(0);
                } else {
                    // Not CSI; emit raw ESC + char
                    flushPending();
                    sink.writeBytes(new byte[]{(byte)0x1B, (byte)b}, 0, 2);
                    state = State.NORMAL;
                }
                break;

            case IN_CSI:
                csi.append((char) b);
                // Parameter and intermediate bytes are below 0x40, so the first byte in 0x40..0x7E
                // ends the sequence and selects its command.
                if (b >= 0x40 && b <= 0x7E) { // CSI final byte
                    handleCsi(csi.toString());
                    state = State.NORMAL;
                }
                break;
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // Feeding every byte through write(int) keeps the parser state right when a sequence is
        // split across separate write calls.
        for (int i = 0; i < len; i++) write(buf[off + i]);
    }

    @Override
    public void flush() throws IOException {
        // Pending text goes out first, so text written before an unfinished escape still precedes
        // it.
        flushPending();
        // If we ended inside an escape, emit it raw
        if (state == State.SAW_ESC) {
            // A flush in the middle of a sequence emits the part received so far raw and resets
            // the parser, so the rest of that sequence is then treated as plain text.
            sink.writeRaw("\u001B");
            state = State.NORMAL;
        } else if (state == State.IN_CSI) {
            sink.writeRaw("\u001B[" + csi);
            state = State.NORMAL;
            csi.setLength(0);
        }
        sink.flush();
        super.flush();
    }

    private void flushPending() throws IOException {
        if (pending.size() == 0) return;
        byte[] chunk = pending.toByteArray();
        pending.reset();
        sink.writeBytes(chunk, 0, chunk.length);
    }

    private void handleCsi(String seq) throws IOException {
        // seq ends with final byte char (e.g., 'm', 'D')
        char type = seq.charAt(seq.length() - 1);
        // params is everything before the final byte: "3" for "3D", empty for "m".
        String params = seq.substring(0, seq.length() - 1);

        switch (type) {
            case 'm' -> applySgr(params);
            case 'D' -> { // cursor back N (default 1)
                // Empty or non-numeric parameters give the default of 1, so ESC[D moves back one
                // and ESC[3D moves back three.
                int n = parseIntOr(params, 1);
                sink.moveCursorBack(n);
            }
            // The "ESC [" prefix is added back because csi never held it.
            default -> sink.writeRaw("\u001B[" + seq); // unknown CSI: pass through
        }
    }

    private void applySgr(String params) throws IOException {
        if (params.isEmpty()) { // ESC[m
            // A bare ESC[m resets both attributes and colours, the same as code 0.
            sink.applyAttribute(0);
            sink.applyColor(0);
            return;
        }
        String[] parts = params.split(";");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            int code;
            try {
                // Only the part before any ':' is read as the code, so "38:5:3" yields 38 and
                // keeps its sub-parameters in p.
                code = Integer.parseInt(p.split(":", -1)[0]);
            } catch (NumberFormatException e) {
                // malformed parameters: pass the whole sequence through
                sink.writeRaw("\u001B[" + params + "m");
                // Codes earlier in the same sequence have already been applied before this raw
                // copy is written; an empty part, as in "1;;31", also ends up here.
                return;
            }
            // Codes outside every handled set are written back raw as ESC[<code>m, so any ':'
            // sub-parameters of that part are dropped.
            if (code == 0) {
                sink.applyAttribute(0);
                sink.applyColor(0);
            } else if (code == 1 || code == 2 || code == 22) {
                sink.applyAttribute(code);
            } else if ((code >= 30 && code <= 37) ||
                       (code >= 90 && code <= 97) ||
                       (code >= 40 && code <= 47) ||
                       (code >= 100 && code <= 107) ||
                       code == 39 || code == 49) {
                sink.applyColor(code);
            } else if (code == 38 || code == 48) {
                // extended colour: 5;n (256 colours) or 2;r;g;b, as sub-parameters after ':' or as the next parameters
                String[] sub = p.split(":");
                if (sub.length == 1) {
                    // Without ':' the colour arguments are the following parameters: 38;2;r;g;b
                    // takes five entries, anything else takes three (38;5;n). The slice is clipped
                    // at the array's end, and i skips the entries it consumed.
                    int count = i + 1 < parts.length && parts[i + 1].equals("2") ? 5 : 3;
                    sub = Arrays.copyOfRange(parts, i, Math.min(parts.length, i + count));
                    i += sub.length - 1;
                }
                // Only the 5;n form with exactly three parts yields an index; otherwise n is -1,
                // so truecolour and short forms go to the raw branch.
                int n = sub.length == 3 && sub[1].equals("5") ? parseIntOr(sub[2], -1) : -1;
                // In the raw branch, ':'-separated sub-parameters are re-joined with ';'.
                if (n >= 0 && n < 16) {
                    // Maps indices 0-7 to 30-37/40-47 and 8-15 to 90-97/100-107: 38;5;3 gives
                    // 38-8+3 = 33, and 48;5;12 gives 48-8+12+52 = 104.
                    sink.applyColor(code - 8 + (n < 8 ? n : n + 52)); // one of the 16 basic colours
                } else {
                    // other extended colours are not supported: pass through
                    sink.writeRaw("\u001B[" + String.join(";", sub) + "m");
                }
            } else {
                // unsupported SGR code: pass through
                sink.writeRaw("\u001B[" + code + "m");
            }
        }
    }

    private static int parseIntOr(String s, int def) {
        // Returns def for null, empty or unparsable input instead of throwing.
        if (s == null || s.isEmpty()) return def;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return def; }
    }
}
