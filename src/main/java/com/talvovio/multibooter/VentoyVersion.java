/*
 * Compares Ventoy version strings by their first three runs of digits, reading missing parts as 0.
 * It also checks whether a string starts like such a version.
 */
package com.talvovio.multibooter;

/** Ventoy のバージョン文字列（"1.1.05"・"1.1.10"・"1.1.07" など）の比較。 */
public final class VentoyVersion {

    private VentoyVersion() {
    }

    /** &lt;0 なら a が旧い・0 なら同じ・&gt;0 なら a が新しい。数値として不正な要素は 0 扱い。 */
    public static int compare(String a, String b) {
        int[] va = parse(a);
        int[] vb = parse(b);
        for (int i = 0; i < 3; i++) {
            if (va[i] != vb[i]) {
                return va[i] < vb[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /** 文字列が Ventoy のバージョンらしい形かどうか。 */
    public static boolean isValid(String s) {
        // The string needs two or three dot-separated numbers at its start and may have any
        // suffix, e.g. "1.1.05" or "1.0-beta".
        return s != null && s.trim().matches("\\d+(\\.\\d+){1,2}.*");
    }

    private static int[] parse(String s) {
        int[] out = new int[3];
        if (s == null) {
            return out;
        }
        int i = 0;
        // A leading non-digit, as in "v1.1", leaves an empty first part, which is skipped.
        // "1.1.10" parses to [1,1,10] and so compares above "1.1.07".
        for (String part : s.trim().split("[^0-9]+")) {
            if (part.length() == 0) {
                continue;
            }
            if (i >= 3) {
                break;
            }
            try {
                out[i] = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                // This case is reached when a digit run overflows int.
                out[i] = 0;
            }
            i++;
        }
        return out;
    }
}
