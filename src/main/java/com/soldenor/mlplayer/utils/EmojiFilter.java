package com.soldenor.mlplayer.utils;

/**
 * Tells whether a text holds emoji, which group names and descriptions may not contain.
 */
public class EmojiFilter {

    public static boolean containsEmoji(String source) {
        for (int i = 0; source != null && i < source.length(); ) {
            int cp = source.codePointAt(i);
            if ((cp >= 0x1F000 && cp <= 0x1FFFF) // pictographs, emoticons, transport, flags
                    || cp >= 0xE0000 // tags (subdivision flags), variation selectors, private use
                    || (cp >= 0x2300 && cp <= 0x23FF) // technical symbols such as the watch
                    || (cp >= 0x2600 && cp <= 0x27BF) // miscellaneous symbols and dingbats
                    || (cp >= 0x2B00 && cp <= 0x2BFF) // arrows and stars
                    || cp == 0x200D || cp == 0xFE0F || cp == 0x20E3) { // joiner, emoji style, keycap
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
