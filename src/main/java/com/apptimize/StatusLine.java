package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {
    private static final String[] stringTable = new String[] { "\u0010\u001c}P\u0000?\u0001", "'4.<\u001d!%qrlHs", "553", "#-3 \f-\u0012 ", "\u0004:.s`8\u001c#", "\u001e!(}U\u001a0\u001d!\u0014!0return null;[-46\u00064\u001f$,#$6", ",67`Ql5>:6\u0004y4'4-\u0005" };

    public final int statusCode;
    public final String reasonPhrase;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses from the status line, or throws an exception if it is malformed.
     */
    public static StatusLine parse(String statusLine) {
        try {
            int mode = ControlFlags.mode;

            if (statusLine == null) {
                return null;
            }

            int codeStart;
            if (statusLine.startsWith(stringTable[2])) {
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException(stringTable[1] + statusLine);
                }
                codeStart = 9;
            } else if (statusLine.startsWith(stringTable[5])) {
                codeStart = 4;
            } else {
                throw new ProtocolException(stringTable[4] + statusLine);
            }
            if (mode != 0) {
                throw new ProtocolException(stringTable[4] + statusLine);
            }

            if (statusLine.length() < codeStart + 3) {
                throw new ProtocolException(stringTable[3] + statusLine);
            }
            int code;
            try {
                code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
            } catch (NumberFormatException e) {
                throw new ProtocolException(stringTable[6] + statusLine);
            }

            String message = "";
            if (statusLine.length() > codeStart + 3) {
                if (statusLine.charAt(codeStart + 3) != ' ') {
                    throw new ProtocolException(stringTable[0] + statusLine);
                }
                message = statusLine.substring(codeStart + 4);
            }

            return new StatusLine(code, message);
        } catch (ProtocolException e) {
            throw StatusLine.<RuntimeException>sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }
        return result.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
